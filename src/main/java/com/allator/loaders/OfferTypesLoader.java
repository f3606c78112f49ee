/*
 * Downloads the full list of offer types and replaces the local copy. The request parameters,
 * holding only the api key, are prepared once in the constructor and sent by each load. The queued
 * call's response goes through BaseHandler to OfferTypesResponseHandler. That handler parses a
 * JSON array, writes it through DaoUtils and then broadcasts a bare LoadOfferTypes action.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.OfferType;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import java.io.StringReader;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OfferTypesLoader {

    private ParamsBuilder paramsBuilder;

    private OkHttpClient client = ConnectionManager.getClient();

    public OfferTypesLoader() {
        // No user or guest id is needed, so the parameters never change after construction.
        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
    }

    public void load(Context context) {
        String params = paramsBuilder.build();

        Request request = new Request.Builder()
                .url("https://api.mall.example/offer/type/list")
                .post(RequestBody.create(Constants.FORM, params)).build();
        // The call runs asynchronously, and load returns before any data arrives.
        client.newCall(request).enqueue(new BaseHandler<>(context, new OfferTypesResponseHandler()));
    }

    private class OfferTypesResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(true);
            // The TypeToken keeps the element type, so Gson builds OfferType objects rather than
            // generic maps.
            List<OfferType> offerTypes = gson.fromJson(reader, new TypeToken<List<OfferType>>() {
            }.getType());
            DaoUtils.writeOfferTypes(offerTypes);

            // The intent carries no data; receivers are expected to read the stored offer types.
            Intent intent = new Intent(ActionsEnum.LoadOfferTypes.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

}

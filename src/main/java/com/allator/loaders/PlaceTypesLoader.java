/*
 * Fetches all place types and replaces the stored list. The Context given to the constructor is
 * kept and used both for the response handler and for the broadcast, so load takes no arguments.
 * The queued call's response goes through BaseHandler to PlaceTypesResponseHandler, which parses a
 * JSON array, writes it through DaoUtils and broadcasts LoadPlaceTypes.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.PlaceType;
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

public class PlaceTypesLoader {

    private ParamsBuilder paramsBuilder;
    /**
     * Held for the loader's whole life, because load and the inner handler both need it and load
     * takes no Context.
     */
    private Context context;

    private OkHttpClient client = ConnectionManager.getClient();

    public PlaceTypesLoader(Context context) {
        this.context = context;
        // Only the api key is sent, so the parameters are fixed here and reused by every load.
        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
    }

    public void load() {
        String params = paramsBuilder.build();
        Request request = new Request.Builder()
                .url("https://api.mall.example/place/type/list")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new PlaceTypesResponseHandler()));
    }

    private class PlaceTypesResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(true);
            // The TypeToken keeps the element type, so Gson builds PlaceType objects.
            List<PlaceType> placeTypes = gson.fromJson(reader, new TypeToken<List<PlaceType>>() {
            }.getType());
            DaoUtils.writePlaceTypes(placeTypes);

            // The broadcast carries no payload; receivers are expected to read the types that were
            // just stored.
            Intent intent = new Intent(ActionsEnum.LoadPlaceTypes.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

}

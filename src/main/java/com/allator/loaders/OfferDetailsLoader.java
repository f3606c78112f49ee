/*
 * Fetches the details of one offer by id and stores them. load builds a form-encoded POST and
 * queues it on the shared OkHttp client. BaseHandler routes the response to OfferResponseHandler,
 * which parses the JSON into an OfferDetails, saves it through DaoUtils and broadcasts it locally.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.OfferDetails;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import java.io.StringReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OfferDetailsLoader {

    private ParamsBuilder paramsBuilder;

    private OkHttpClient client;

    private int id;

    /**
     * The builder made here is replaced on every load call, so the constructor only fixes the id
     * for later requests.
     */
    public OfferDetailsLoader(int id) {
        this.id = id;
        client = ConnectionManager.getClient();
        paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("id").addVal(id)
        ;

    }

    public void load(Context context) {
        // Rebuilt on each call so that a guest_id added by an earlier call is not sent again with
        // a changed login state.
        paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("id").addVal(id);
        // A guest id is sent only while there is no auth key; a logged-in request carries just the
        // api key and the id.
        if (UserInfo.AUTH_KEY == null) {
            paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
        }
        String params = paramsBuilder.build();

        Request request = new Request.Builder()
                .url("https://api.mall.example/offer/get")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new OfferResponseHandler()));
    }

    private class OfferResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            // The body can be read only once, so it is first copied into a string.
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(json));
            // Lenient mode lets Gson accept JSON that strict parsing would reject.
            reader.setLenient(true);
            OfferDetails offerDetails = gson.fromJson(reader, new TypeToken<OfferDetails>() {
            }.getType());
            // The offer is stored before the broadcast, so it is already saved when receivers are
            // notified.
            DaoUtils.createOrUpdateOfferDetails(offerDetails);

            Intent intent = new Intent(ActionsEnum.LoadOfferDetails.name());
            // Receivers must read the parsed OfferDetails under the extra key "cinema".
            intent.putExtra("cinema", offerDetails);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

}

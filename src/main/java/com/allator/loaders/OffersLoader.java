/*
 * Loads the offer list and the geo messages (beacon data) from the server into local storage. load
 * and loadMessages each rebuild the shared parameter builder and queue a POST. Their handlers
 * parse the JSON, write it through DaoUtils and mark a Status tag as updated. For offers,
 * completion is reported either to the optional LoadListener or through a local broadcast, never
 * both.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.BeaconInfo;
import com.allator.beans.Offer;
import com.allator.beans.Status;
import com.allator.beans.UserInfo;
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

public class OffersLoader {

    private static final String TAG = OffersLoader.class.getName();
    private ParamsBuilder paramsBuilder;

    private OkHttpClient client = ConnectionManager.getClient();

    /**
     * Null when the no-argument constructor is used, which switches completion reporting to a
     * broadcast.
     */
    private LoadListener listener;

    public OffersLoader() {
        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
    }

    public OffersLoader(LoadListener listener) {
        this();
        this.listener = listener;
    }

    public void load(Context context) {
        // Both load methods share this field, so each one rebuilds it to avoid sending ids added
        // by the other.
        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
        // The limit of 10000 asks for up to that many offers in a single response instead of
        // paging.
        paramsBuilder.addName("limit").addVal(10000);
        // Guest status is judged here by a missing auth key, while loadMessages judges it by a
        // user id of 0.
        if (UserInfo.AUTH_KEY == null) {
            paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
        }

        String params = paramsBuilder.build();

        Request request = new Request.Builder()
                .url("https://api.mall.example/offer/list")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new OffersResponseHandler()));
    }

    public void loadMessages(Context context) {

        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
        // Exactly one identity field is sent: guest_id when USER_ID is 0, otherwise user_id.
        if (UserInfo.USER_ID == 0) {
            paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
        } else {
            paramsBuilder.addName("user_id").addVal(UserInfo.USER_ID);
        }

        String params = paramsBuilder.build();

        Request request = new Request.Builder()
                .url("https://api.mall.example/offer/messages")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new OfferMessResponseHandler()));
    }

    private class OffersResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(true);
            List<Offer> offers = gson.fromJson(reader, new TypeToken<List<Offer>>() {
            }.getType());
            // The offers are written before the OFFERS status is updated, so the status changes
            // only after a successful parse and write.
            DaoUtils.writeOffers(offers);
            DaoUtils.updateStatus(Status.TAG.OFFERS);

            // With a listener set, no broadcast is sent, so broadcast receivers see nothing in
            // that mode.
            if (listener != null) {
                Log.i(TAG, "offers listener calls loaded with ActionsEnum.LoadOffers");
                listener.loaded(ActionsEnum.LoadOffers.name());
            } else {
                Intent intent = new Intent(ActionsEnum.LoadOffers.name());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            Log.i(TAG, "offers is loaded");
        }
    }

    private class OfferMessResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            // Only a body that begins with "[" is parsed as a beacon list; any other body skips
            // the write.
            if (json.startsWith("[")) {
                Gson gson = createGson();
                JsonReader reader = new JsonReader(new StringReader(json));
                reader.setLenient(true);
                List<BeaconInfo> beans = gson.fromJson(reader, new TypeToken<List<BeaconInfo>>() {
                }.getType());
                DaoUtils.writeBeaconInfo(beans);
            }

            // The GEOMES status is updated even when the body was not an array and nothing was
            // written.
            DaoUtils.updateStatus(Status.TAG.GEOMES);

            Log.i(TAG, "beacons is loaded");

        }
    }

}

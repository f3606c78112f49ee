/*
 * Fetches the list of place categories, stores it and announces completion. The parameters,
 * holding only the api key, are built once in the constructor. The queued call's response reaches
 * PlaceCategoriesResponseHandler through BaseHandler. The handler parses and writes the list,
 * updates the PLACE_CATEGORY status, then both calls the listener and sends a local broadcast.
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
import com.allator.beans.PlaceCategory;
import com.allator.beans.Status;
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

public class PlaceCategoriesLoader {

    private final static String TAG = PlaceCategoriesLoader.class.getName();
    private ParamsBuilder paramsBuilder;

    private OkHttpClient client = ConnectionManager.getClient();

    /**
     * Set only by the constructor. The handler calls it without a null check, so a listener must
     * be passed in.
     */
    private LoadListener listener;

    public PlaceCategoriesLoader(LoadListener listener) {
        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
        this.listener = listener;
    }

    public void load(Context context) {
        // The same builder is built again on each load; no per-call fields are added.
        String params = paramsBuilder.build();
        Request request = new Request.Builder()
                .url("https://api.mall.example/place/category/list")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new PlaceCategoriesResponseHandler()));
    }

    private class PlaceCategoriesResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(true);
            List<PlaceCategory> placeCategories = gson.fromJson(reader, new TypeToken<List<PlaceCategory>>() {
            }.getType());

            // This is logged as soon as parsing succeeds, before the list has been written.
            Log.i(TAG, "place categories are loaded");
            DaoUtils.writePlaceCategories(placeCategories);

            // The status tag is updated only after the categories are written, so it marks
            // completed storage.
            DaoUtils.updateStatus(Status.TAG.PLACE_CATEGORY);

            Log.i(TAG, "send broadcast to allow showing place categories fragment");
            // Unlike OffersLoader, the listener and the broadcast both fire here, in that order.
            listener.loaded(ActionsEnum.LoadPlaceCategories.name());

            Intent intent = new Intent(ActionsEnum.LoadPlaceCategories.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

/*
 * Fetches the list of places from the server, stores it through DaoUtils and announces completion
 * with a local broadcast. load() builds a form-encoded POST and enqueues it on the shared OkHttp
 * client; the reply comes back through BaseHandler, which hands it to PlacesResponseHandler. The
 * handler parses the body as a JSON array of Place, writes the list, marks the PLACES status and
 * only then sends LoadPlaces, so receivers of that broadcast run after the data has been written.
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
import com.allator.beans.Place;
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

public class PlacesLoader {

    private static final String TAG = PlacesLoader.class.getCanonicalName();

    private OkHttpClient client = ConnectionManager.getClient();
    private Context context;
    /**
     * Replaced at the start of each load(), so the builder made in the constructor is not the one
     * that gets sent.
     */
    private ParamsBuilder paramsBuilder;

    public PlacesLoader(Context context) {
        this.context = context;
        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
    }

    public void load() {
        // Each load starts a new builder with api_key, so its pairs do not repeat.
        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
        paramsBuilder.addName("limit").addVal(10000).addName("with_cat").addVal(1);
        String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall-service.example/place/list").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new PlacesResponseHandler()));
    }

    private class PlacesResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(json));
            // Lenient mode lets Gson accept JSON that strict parsing would reject, such as
            // unquoted names or single-quoted strings.
            reader.setLenient(true);
            List<Place> list = gson.fromJson(reader, new TypeToken<List<Place>>(){}.getType());
            Log.i(TAG, "places are loaded");
            DaoUtils.writePlaces(list);
            DaoUtils.updateStatus(Status.TAG.PLACES);
            Intent intent = new Intent(ActionsEnum.LoadPlaces.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

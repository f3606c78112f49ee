/*
 * Loads the details of one place and sends ratings for places. The constructor fixes the place id
 * and the caller's identity into the parameters that load sends. The response is parsed into a
 * PlaceDetails, stored through DaoUtils and announced by a local broadcast. setRating is
 * independent of these stored parameters and uses its own anonymous handler.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.PlaceDetails;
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

public class PlaceDetailsLoader {

    private final String TAG = PlaceDetailsLoader.class.getName();

    private ParamsBuilder paramsBuilder;

    private OkHttpClient client = ConnectionManager.getClient();

    /**
     * The identity is captured when the loader is built: user_id when it is non-zero, otherwise
     * guest_id when that is non-zero, and neither when both are 0. A login after construction is
     * not reflected.
     */
    public PlaceDetailsLoader(int id) {
        paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("id").addVal(id)
        ;
        if (UserInfo.USER_ID != 0) {
            paramsBuilder.addName("user_id").addVal(UserInfo.USER_ID);
        } else if (UserInfo.GUEST_ID != 0) {
            paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
        }
    }

    public void load(Context context) {
        // Each load sends the parameters chosen in the constructor.
        String params = paramsBuilder.build();
        Request request = new Request.Builder()
                .url("https://api.mall.example/place/get")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new PlaceDetailsResponseHandler()));
    }

    /**
     * Builds its own parameter set with auth key and user id, so load still sends the id; no
     * guest id is sent for a rating.
     */
    public void setRating(final Context context, int rating, int id) {
        String params = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("place_id").addVal(id)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID)
                .addName("rate").addVal(rating).build();

        Request request = new Request.Builder()
                .url("https://api.mall.example/place/rate")
                .post(RequestBody.create(Constants.FORM, params)).build();
        // The rating response body is never read; any response handed to handle produces a
        // RatingSet broadcast.
        client.newCall(request).enqueue(new BaseHandler<>(context, new HandleRouter() {
            @Override
            protected void handle(Response response) throws Exception {
                Intent intent = new Intent(ActionsEnum.RatingSet.name());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }));
    }

    private class PlaceDetailsResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {

            String json = response.body().string();
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(true);
            // The response is one JSON object, parsed into a single PlaceDetails.
            PlaceDetails placeDetails = gson.fromJson(reader, new TypeToken<PlaceDetails>() {
            }.getType());
            // The details are saved first, so receivers of LoadPlaceDetails can read them from
            // storage.
            DaoUtils.createOrUpdatePlaceDetails(placeDetails);

            Intent intent = new Intent(ActionsEnum.LoadPlaceDetails.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

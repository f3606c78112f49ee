/*
 * Sends favorites and dislike requests for places as form-encoded POSTs through the shared OkHttp
 * client, each queued to run asynchronously with a BaseHandler wrapped around a handler for the
 * reply. Each request that depends on the caller sends a guest id when no auth key is held;
 * otherwise it sends the auth key plus the user id. List replies are parsed leniently with Gson,
 * written through DaoUtils, and then announced by a local broadcast whose action is an ActionsEnum
 * name. Replies to add and remove go to a handler whose body is empty, so they change no stored
 * data and send no broadcast.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.AvailableFavorite;
import com.allator.beans.Favorite;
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

public class FavoritesLoader {

    private final static String TAG = FavoritesLoader.class.getName();
    private OkHttpClient client = ConnectionManager.getClient();

    /**
     * Replaced at the start of every request method, so it only ever holds the most recent
     * request's parameters; the built string is copied into a local before the call is queued.
     */
    private ParamsBuilder paramsBuilder;
    /**
     * Handed to every BaseHandler and used by the inner handlers to reach the
     * LocalBroadcastManager that announces results.
     */
    private Context context;

    public FavoritesLoader(Context context){
        this.context = context;
    }

    /**
     * Sends only the API key, so the list does not depend on who is signed in; the reply reaches
     * AvailabledResponseHandler after this method has returned.
     */
    public void loadAvailabled() {
        paramsBuilder = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY);

        final String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall.example/place/fav/list").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new AvailabledResponseHandler()));
    }

    /**
     * The handler is built with true, so every parsed entry is marked liked before it is stored
     * and the LoadUserFavorites action is broadcast.
     */
    public void loadUserFavorites() {
        paramsBuilder = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY);
        // A null auth key means no user is signed in, so the guest id identifies the caller;
        // otherwise the auth key and user id are both sent.
        if (UserInfo.AUTH_KEY == null) {
            paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
        } else {
            paramsBuilder.addName("auth_key").addVal(UserInfo.AUTH_KEY).addName("user_id").addVal(UserInfo.USER_ID);
        }
        final String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall.example/place/fav/user").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new UserFavoritesResponseHandler(true)));
    }

    /**
     * Same shape as loadUserFavorites but with the dislike endpoint and a false flag, so entries
     * are stored as not liked and LoadUserDisliked is broadcast.
     */
    public void loadUserDisliked() {
        paramsBuilder = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY);
        if (UserInfo.AUTH_KEY == null) {
            paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
        } else {
            paramsBuilder.addName("auth_key").addVal(UserInfo.AUTH_KEY).addName("user_id").addVal(UserInfo.USER_ID);
        }
        final String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall.example/place/dislike/user").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new UserFavoritesResponseHandler(false)));
    }

    /**
     * The id is wrapped in brackets as a one-element array in the places field, e.g. id 42 is sent
     * as "[42]".
     */
    public void addUserFavorite(int id)  {
        paramsBuilder = new ParamsBuilder();
        String places = "["+id+"]";
        paramsBuilder.
                addName("api_key").addVal(Constants.API_KEY).
                addName("places").addVal(places);
        if (UserInfo.AUTH_KEY == null)
            paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
        else {
            paramsBuilder.addName("auth_key").addVal(UserInfo.AUTH_KEY).addName("user_id").addVal(UserInfo.USER_ID);
        }
        final String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall.example/place/fav/add").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new FavResponseHandler()));
    }

    /**
     * Builds the same bracketed places value as addUserFavorite but posts it to the dislike
     * endpoint.
     */
    public void addUserDisliked(int id)  {
        paramsBuilder = new ParamsBuilder();
        String places = "["+id+"]";
        paramsBuilder.
                addName("api_key").addVal(Constants.API_KEY).
                addName("places").addVal(places);
        if (UserInfo.AUTH_KEY == null)
            paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
        else {
            paramsBuilder.addName("auth_key").addVal(UserInfo.AUTH_KEY).addName("user_id").addVal(UserInfo.USER_ID);
        }
        final String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall.example/place/dislike/add").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new FavResponseHandler()));
    }

    /**
     * Unlike the two add methods, the place goes as a bare id field, not wrapped in brackets.
     */
    public void removeUserFavorite(int id) {
        paramsBuilder = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY).
                addName("id").addVal(id);
        if (UserInfo.AUTH_KEY == null)
            paramsBuilder.addName("guest_id").addVal(UserInfo.GUEST_ID);
        else {
            paramsBuilder.addName("auth_key").addVal(UserInfo.AUTH_KEY).addName("user_id").addVal(UserInfo.USER_ID);
        }
        final String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall.example/place/fav/remove").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new FavResponseHandler()));
    }

    /**
     * Shared by the favorites and dislike loads; isLiked sets the like flag written on each item
     * and chooses which broadcast action is sent.
     */
    private class UserFavoritesResponseHandler extends HandleRouter {
        boolean isLiked;

        public UserFavoritesResponseHandler(boolean isLiked){
            this.isLiked = isLiked;
        }
        protected void handle(Response response) throws Exception {
            // An OkHttp response body can be read only once, so it is read in full into a string
            // first.
            final String respBody = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(respBody));
            // Lenient mode lets the reader accept JSON that strict parsing rejects, such as
            // unquoted names or single-quoted strings.
            jsonReader.setLenient(true);
            // The anonymous TypeToken subclass keeps the generic type List of Favorite at runtime,
            // which a plain class literal cannot express.
            List<Favorite> list = gson.fromJson(jsonReader, new TypeToken<List<Favorite>>(){}.getType());

            // The flag is set on each item before writing, so the stored rows record whether they
            // came from the favorites or the dislike request.
            for (Favorite favorite : list){
                favorite.setLike(isLiked);
            }
            DaoUtils.writeUserFavorites(list);

            // true gives the LoadUserFavorites action name and false gives LoadUserDisliked; the
            // broadcast is sent only after the write above has finished.
            Intent intent = new Intent(isLiked? ActionsEnum.LoadUserFavorites.name() : ActionsEnum.LoadUserDisliked.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }

    }

    private class FavResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
        }

    }

    /**
     * Parses the offered favorites, writes them through DaoUtils, and only then broadcasts
     * LoadAvailabledFavorites, so receivers that read storage find the new list.
     */
    private class AvailabledResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            final String respBody = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(respBody));
            jsonReader.setLenient(true);
            List<AvailableFavorite> availableFavorites = gson.fromJson(jsonReader, new TypeToken<List<AvailableFavorite>>(){}.getType());
            DaoUtils.writeAvailabledFavorites(availableFavorites);

            Intent intent = new Intent(ActionsEnum.LoadAvailabledFavorites.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

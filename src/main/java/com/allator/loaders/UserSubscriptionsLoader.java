/*
 * Posts form-encoded requests that read and update a user's email, SMS and push subscription
 * flags. Each request carries the API key and the current UserInfo auth key and user id. Both
 * calls run asynchronously on the shared OkHttp client, and the response goes through BaseHandler,
 * which deals with HTTP errors and passes successful responses to a private router class here.
 * Results are not returned to the caller but broadcast locally: load sends a LoadUserSubscriptions
 * intent with three boolean extras, and save sends UpdateUserSubscriptions with a success flag.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import java.io.StringReader;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UserSubscriptionsLoader {

    /**
     * Taken from ConnectionManager at construction; every request this loader makes goes through
     * it.
     */
    private OkHttpClient client;

    public UserSubscriptionsLoader() {
        client = ConnectionManager.getClient();
    }

    public void load(Context context) {
        ParamsBuilder paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY);
        paramsBuilder
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID);
        String params = paramsBuilder.build();
        Request request = new Request.Builder()
                .url("https://api.mall-service.example/user/subscription/get")
                .post(RequestBody.create(Constants.FORM, params))
                .build();

        // The handler is the call's Callback, and enqueue returns at once, so the caller learns
        // the outcome only from the broadcast the router sends later.
        BaseHandler<LoadResponseHandler> handler = new BaseHandler<>(context, new LoadResponseHandler());
        client.newCall(request).enqueue(handler);
    }

    public void save(Context context, boolean email, boolean sms, boolean push) {
        ParamsBuilder paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY);
        // Each flag goes as 1 or 0; for example email=true, sms=false, push=true sends
        // subscr_11=1, subscr_13=0, subscr_17=1.
        paramsBuilder
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID)
                .addName("subscr_11").addVal(email? 1 :0)
                .addName("subscr_13").addVal(sms? 1 :0)
                .addName("subscr_17").addVal(push? 1 :0);
        String params = paramsBuilder.build();
        Request request = new Request.Builder()
                .url("https://api.mall-service.example/user/subscription/update")
                .post(RequestBody.create(Constants.FORM, params))
                .build();

        BaseHandler<SaveResponseHandler> handler = new BaseHandler<>(context, new SaveResponseHandler());
        client.newCall(request).enqueue(handler);
    }

    private class LoadResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            String responseString = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(responseString));
            // Lenient mode lets Gson accept input that strict JSON parsing would reject.
            jsonReader.setLenient(true);
            // The body is expected to be an object of objects with integer values; the flags come
            // from the inner map under key "1", where keys "1", "3" and "7" give email, sms and
            // push.
            Map<String, Map<String, Integer>> subscriptions = gson.fromJson(jsonReader, new TypeToken<Map<String, Map<String, Integer>>>(){}.getType());
            Map<String, Integer> info = subscriptions.get("1");
            Intent intent = new Intent(ActionsEnum.LoadUserSubscriptions.name());

            // A flag is true only for the value 1; for {"1":{"1":1,"3":0,"7":2}} this gives email
            // true, sms false, push false.
            intent.putExtra("email", info.get("1")==1);
            intent.putExtra("sms", info.get("3")==1);
            intent.putExtra("push", info.get("7")==1);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class SaveResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            String responseString = response.body().string();
            JsonObject jsonObject = (JsonObject) new JsonParser().parse(responseString);
            // Success means the top-level "result" field equals 1; any other number is reported as
            // failure.
            boolean success = jsonObject.get("result").getAsInt() == 1;
            Intent intent = new Intent(ActionsEnum.UpdateUserSubscriptions.name());
            intent.putExtra("success", success);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

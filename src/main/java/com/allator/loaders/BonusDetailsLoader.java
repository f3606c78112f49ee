/*
 * Fetches, requests and activates a single bonus through form-encoded POSTs to the bonus API, each
 * enqueued on OkHttp and answered on its callback by a private HandleRouter subclass wrapped in a
 * BaseHandler. load() sends the parameters fixed by the id constructor, while request() and
 * activate() build theirs from their arguments and the static UserInfo values at call time. Every
 * handler reads the body as a string, parses it leniently with Gson and reports through a
 * LocalBroadcastManager broadcast named after an ActionsEnum constant. Fetched details travel only
 * through DaoUtils storage, because the LoadBonusDetails broadcast carries no extras.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.BonusDetails;
import com.allator.beans.ServerResult;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;
import com.allator.ui.utils.Utils;

import java.io.StringReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BonusDetailsLoader {

    private static final String TAG = BonusDetailsLoader.class.getName();
    private OkHttpClient client = ConnectionManager.getClient();
    /**
     * Set only by the id constructor and read only by load(), so it is null after the no-argument
     * constructor.
     */
    private ParamsBuilder paramsBuilder;

    public BonusDetailsLoader() {
    }

    public BonusDetailsLoader(int id) {
        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY)
                .addName("id").addVal(id);
    }

    /**
     * The try covers only building and enqueuing. With a null paramsBuilder, build() throws and
     * the message goes to Utils.sendError instead of a request being sent; network and parse
     * failures come later, on the callback.
     */
    public void load(Context context){
        try {
            String params = paramsBuilder.build();

            Request.Builder request = new Request.Builder().url("https://api.mallservice.example/bonus/get")
                    .post(RequestBody.create(Constants.FORM, params));

            client.newCall(request.build())
                    .enqueue(new BaseHandler(context, new BonusDetailsLoader.BonusResponseHandler()));
        } catch (Exception e) {
            Utils.sendError(context, e.getMessage());
        }
    }

    /**
     * Sends the id with the current UserInfo auth_key and user_id. Unlike load(), nothing here
     * catches an exception thrown while building, so it reaches the caller.
     */
    public void request(Context context, int id) {
        String params = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID)
                .addName("id").addVal(id).build();

        Request.Builder request = new Request.Builder().url("https://api.mallservice.example/bonus/request")
                .post(RequestBody.create(Constants.FORM, params));

        client.newCall(request.build())
                .enqueue(new BaseHandler(context, new BonusReqResponseHandler()));
    }

    /**
     * Identifies the caller by UserInfo.MSISDN rather than by the auth key, and sends the code
     * with the bonus id.
     */
    public void activate(Context context,String code, int bonusId) {
        // Its own parameters, so a later load() on this instance still sends the id.
        String params = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY)
                .addName("msisdn").addVal(UserInfo.MSISDN)
                .addName("bonus_id").addVal(bonusId)
                .addName("code").addVal(code).build();

        Request.Builder request = new Request.Builder().url("https://api.mallservice.example/bonus/activate")
                .post(RequestBody.create(Constants.FORM, params));

        client.newCall(request.build())
                .enqueue(new BaseHandler(context, new BonusActivateResponseHandler()));
    }

    private class BonusResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {

            // string() reads the whole body into memory and can be consumed only once per
            // response.
            String jsonBody = response.body().string();

            // Underscore naming maps keys like bonus_id to camel-case fields. Gson's default date
            // adapter reads the ISO 8601 times, the Z as UTC.
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();

            JsonReader reader = new JsonReader(new StringReader(jsonBody));

            // Lenient mode lets the reader accept JSON that strict parsing rejects, such as
            // unquoted names or single-quoted strings.
            reader.setLenient(true);
            BonusDetails details = gson.fromJson(reader, new TypeToken<BonusDetails>() {
            }.getType());
            // Stored before the broadcast, so a receiver that reads the details from storage sees
            // the new data.
            DaoUtils.createOrUpdateBonusDetails(details);
            Intent intent = new Intent(ActionsEnum.LoadBonusDetails.name());

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class BonusReqResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {

            String body = response.body().string();

            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setLenient(true);
            // Parsed with HandleRouter's createGson() rather than the underscore-naming Gson built
            // for BonusDetails, so ServerResult fields follow that instance's name mapping.
            ServerResult result = gson.fromJson(reader, ServerResult.class);

            Intent intent = new Intent(ActionsEnum.BonusRequest.name());
            // The whole ServerResult, as BonusDetailsActivity's BonusRequest receiver reads it.
            intent.putExtra("result", result);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class BonusActivateResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {

            String body = response.body().string();

            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setLenient(true);
            ServerResult result = gson.fromJson(reader, ServerResult.class);

            Intent intent = new Intent(ActionsEnum.BonusActivate.name());
            // Only a result code of exactly 1 becomes true; 0 or any other code is sent as false.
            intent.putExtra("result", result.getResult() == 1 ? true : false);
            intent.putExtra("transactionNum", result.getTransactionNum());
            // the server's reason when it refused the code, which the receivers show
            intent.putExtra("message", result.getMessage());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        protected void onError(){

            // The failure path sends the same action with result false and no transactionNum or
            // message, so receivers handle success, refusal and failure under one action.
            Intent intent = new Intent(ActionsEnum.BonusActivate.name());
            intent.putExtra("result", false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

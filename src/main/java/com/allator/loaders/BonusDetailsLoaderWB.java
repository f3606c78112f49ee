/*
 * Fetches one bonus's details, files a bonus request and activates a code, each as a form POST
 * enqueued on OkHttp. Each response is handled on the callback by a private HandleRouter subclass
 * inside a BaseHandler. The id constructor fixes the parameters that load() sends, while request()
 * and activate() assemble their own from their arguments and the static UserInfo fields. Handlers
 * parse the body leniently with Gson, store bonus details through DaoUtils and announce each
 * outcome with a LocalBroadcastManager broadcast. The activation broadcast here carries the
 * success flag and transaction number but no server message.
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

public class BonusDetailsLoaderWB {

    private static final String TAG = BonusDetailsLoaderWB.class.getName();
    private OkHttpClient client = ConnectionManager.getClient();
    /**
     * Null unless the id constructor ran; only load() reads it.
     */
    private ParamsBuilder paramsBuilder;

    public BonusDetailsLoaderWB() {
    }

    public BonusDetailsLoaderWB(int id) {
        paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY)
                .addName("id").addVal(id);
    }

    /**
     * A null paramsBuilder makes build() throw inside the try, so the exception message reaches
     * Utils.sendError and no call is enqueued. Later network or parsing failures are not caught
     * here.
     */
    public void load(Context context){
        try {
            String params = paramsBuilder.build();

            Request.Builder request = new Request.Builder().url("https://api.mallservice.example/bonus/get")
                    .post(RequestBody.create(Constants.FORM, params));

            client.newCall(request.build())
                    .enqueue(new BaseHandler(context, new BonusDetailsLoaderWB.BonusResponseHandler()));
        } catch (Exception e) {
            Utils.sendError(context, e.getMessage());
        }
    }

    /**
     * Reads UserInfo.AUTH_KEY and USER_ID when called, so it sends the values current at that
     * moment. There is no try/catch around building the request.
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
     * Identifies the caller by MSISDN and sends the code together with bonus_id.
     */
    public void activate(Context context,String code, int bonusId) {
        // Its own parameters, so a later load() on the same instance still posts the id.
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

            // The whole body is read into one string; OkHttp allows this only once per response.
            String jsonBody = response.body().string();

            // Keys such as bonus_id map to camel-case fields. Gson's default date adapter reads
            // the ISO 8601 timestamps, the Z as UTC.
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();

            JsonReader reader = new JsonReader(new StringReader(jsonBody));
            // Lenient parsing tolerates input that strict JSON would reject, such as unquoted
            // keys.
            reader.setLenient(true);

            BonusDetails details = gson.fromJson(reader, new TypeToken<BonusDetails>() {
            }.getType());

            // Saved before broadcasting because the LoadBonusDetails intent carries no data of its
            // own.
            DaoUtils.createOrUpdateBonusDetails(details);

            Intent intent = new Intent(ActionsEnum.LoadBonusDetails.name());

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class BonusReqResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {

            String body = response.body().string();

            // The ServerResult parsers use HandleRouter's createGson(), not the underscore naming
            // policy of the details handler.
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setLenient(true);
            ServerResult result = gson.fromJson(reader, ServerResult.class);

            Intent intent = new Intent(ActionsEnum.BonusRequest.name());
            // Sends the parsed ServerResult object itself as the extra.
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
            // A result of 1 maps to true; every other code, including 0, maps to false.
            intent.putExtra("result", result.getResult() == 1 ? true : false);
            intent.putExtra("transactionNum", result.getTransactionNum());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        protected void onError(){

            // On failure, receivers get the same action with result false and no transactionNum
            // extra.
            Intent intent = new Intent(ActionsEnum.BonusActivate.name());
            intent.putExtra("result", false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

/*
 * Checks a phone number and sends it an invite message; each request posts a form body with the
 * API key, auth key, user id and the number. Replies are read as JSON objects and turned into
 * local broadcasts: the check passes the server's message text on, while the send reports whether
 * result equals 1. The no-argument constructor leaves context unset, while both request methods
 * hand context to BaseHandler and the handlers use it to broadcast.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.allator.Constants;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class InviteLoader {

    /**
     * Replaced by each request method; it holds only the latest call's parameters.
     */
    private ParamsBuilder paramsBuilder;
    private Context context;
    private OkHttpClient client = ConnectionManager.getClient();

    public InviteLoader(Context context){
        this.context = context;
    }

    public InviteLoader(){
    }

    /**
     * The number is sent as a long in the msisdn field; the reply becomes a CheckInvite broadcast
     * with a message extra.
     */
    public void check(long msisdn) {

        paramsBuilder = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY).addName("auth_key").addVal(UserInfo.AUTH_KEY).
                addName("user_id").addVal(UserInfo.USER_ID).addName("msisdn").addVal(msisdn);

        final String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall.example/friend/invite/check").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new CheckResponseHandler()));
    }

    /**
     * Sends the same fields as check plus the message text; the reply becomes a SendInvite
     * broadcast.
     */
    public void invite(long msisdn, String text)  {

        paramsBuilder = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY).addName("auth_key").addVal(UserInfo.AUTH_KEY).
                addName("user_id").addVal(UserInfo.USER_ID).addName("msisdn").addVal(msisdn).addName("message").addVal(text);

        final String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall.example/friend/invite/send").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new InviteResponseHandler()));
    }

    private class InviteResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            String respBody = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject =  (JsonObject)parser.parse(respBody);

            JsonElement element= jsonObject.get("result");
            Intent intent = new Intent( ActionsEnum.SendInvite.name());
            // success is true only when result is exactly 1; any other number gives false.
            intent.putExtra("success", element.getAsInt() == 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class CheckResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            String respBody = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject =  (JsonObject)parser.parse(respBody);
            // The reply must contain a message member, since its value is read as a string and put
            // on the CheckInvite broadcast.
            JsonElement message= jsonObject.get("message");
            Intent intent = new Intent( ActionsEnum.CheckInvite.name());
            intent.putExtra("message", message.getAsString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


}

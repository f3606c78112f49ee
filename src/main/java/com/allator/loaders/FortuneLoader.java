/*
 * Asks the server for a lucky-button bonus for the signed-in user and reports the outcome as a
 * Fortune local broadcast. The reply is read as a JSON object: a result of 1 means it holds a gift
 * object, which is mapped onto Gift and given the transaction number from the top level of the
 * reply. Once the reply has been parsed, the broadcast is sent whatever the result; it carries the
 * gift only when that gift has a positive transaction number or transaction id.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.allator.Constants;
import com.allator.beans.Gift;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;
import com.allator.ui.utils.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FortuneLoader {
    /**
     * Replaced on every call; only the latest request's parameters are held.
     */
    private ParamsBuilder paramsBuilder;
    private OkHttpClient client = ConnectionManager.getClient();
    /**
     * Taken from the runtime class name and used as the tag for the warning-level logs below.
     */
    private final String TAG = getClass().getName();

    /**
     * The context is passed on each call rather than stored; it serves the BaseHandler, the
     * broadcast and error reporting. Auth key and user id are sent as they are, with no guest
     * fallback.
     */
    public void loadFortuneGift(final Context context) {
        try {
            Log.w(TAG, "load gift");
            paramsBuilder = new ParamsBuilder().
                    addName("api_key").addVal(Constants.API_KEY).
                    addName("auth_key").addVal(UserInfo.AUTH_KEY).
                    addName("user_id").addVal(UserInfo.USER_ID);

            final String params = paramsBuilder.build();
            Request request = new Request.Builder().url("https://api.mall.example/bonus/luckybutton").post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), params)).build();
            client.newCall(request).enqueue(new BaseHandler(context, new HandleRouter() {

                @Override
                protected void handle(Response response) throws Exception {
                    final String respBody = response.body().string();
                    // Maps snake_case keys in the gift object to camelCase fields when the gift is
                    // parsed below.
                    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

                    JsonParser parser = new JsonParser();
                    JsonObject object = (JsonObject)parser.parse(respBody);

                    int result = object.get("result").getAsInt();
                    // When result is not 1, this fresh Gift is kept, and the check below then
                    // depends on the transaction fields that the new object holds.
                    Gift gift = new Gift();
                    if (result == 1) {
                        JsonElement giftObject = object.get("gift");
                        gift = gson.fromJson(giftObject, Gift.class);
                        // transaction_num is read from the top level of the reply, not from inside
                        // the gift object.
                        gift.setTransactionNum(object.get("transaction_num").getAsInt());
                    }
                    Intent intent = new Intent(ActionsEnum.Fortune.name());
                    // Receivers tell a win from no win by whether the gift extra is present.
                    if (gift.getTransactionNum() > 0 || gift.getTransactionId() > 0) {
                        Log.w(TAG, "gift= " + respBody);
                        intent.putExtra("gift", gift);
                    }
                    Log.w(TAG, "send gift broadcast");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }));
        }catch (Exception e){
            Utils.sendError(context, e.getMessage());
        }
    }



}

/*
 * Wraps two poll calls to the server, each a form-encoded POST carrying api_key plus the UserInfo
 * credentials, enqueued on the shared client and answered through a BaseHandler. Results are not
 * returned but posted on the default EventBus: pollGet sends a POLL_GET event holding the poll's
 * fields or a null bundle, and pollRate sends a POLL_RATE event whose payload tells success from
 * failure. UserInfo.AUTH_KEY and USER_ID are read when the method is called, so whatever values
 * they hold then are what the server receives.
 */
package com.allator.loaders;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.allator.Constants;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.events.Event;
import com.allator.events.EventEnum;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class QuestionsLoader {

    private static final String TAG = QuestionsLoader.class.getCanonicalName();

    public static void pollGet(Context context, String receiptId) {
        String params = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID)
                .addName("receipt_id").addVal(receiptId)
                .build();
        Request request = new Request.Builder()
                .url("https://api.mall-service.example/poll/get")
                .post(RequestBody.create(Constants.FORM, params))
                .build();

        ConnectionManager.getClient().newCall(request).enqueue(new BaseHandler<>(context, new HandleRouter() {
            @Override
            protected void handle(Response response) throws Exception {
                String json = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject root = parser.parse(json).getAsJsonObject();
                // An empty JSON object yields a null bundle, which subscribers receive as the
                // POLL_GET payload. A non-empty object must contain id, title, shop and image,
                // because a missing key makes get() return null and the getAs call throw out of
                // handle.
                Bundle bundle = null;
                if (root.size() > 0) {
                    bundle = new Bundle();
                    bundle.putInt("id", root.get("id").getAsInt());
                    bundle.putString("title", root.get("title").getAsString());
                    bundle.putString("shop", root.get("shop").getAsString());
                    bundle.putString("image", root.get("image").getAsString());
                }
                EventBus.getDefault().post(new Event(bundle, EventEnum.POLL_GET));
            }
        }));
    }

    public static void pollRate(Context context, int pollId, int rating, String receiptId, String comment) {
        String params = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY).
                addName("auth_key").addVal(UserInfo.AUTH_KEY).
                addName("user_id").addVal(UserInfo.USER_ID).
                addName("poll_id").addVal(pollId).
                addName("rating").addVal(rating).
                addName("comment").addVal(comment).
                addName("receipt_id").addVal(receiptId).
                build();
        Request request = new Request.Builder()
                .url("https://api.mall-service.example/poll/rate")
                .post(RequestBody.create(Constants.FORM, params))
                .build();
        ConnectionManager.getClient().newCall(request).enqueue(new BaseHandler<>(context, new HandleRouter() {
            @Override
            protected void handle(Response response) throws Exception {
                // Success uses the Event constructor without a bundle.
                EventBus.getDefault().post(new Event(EventEnum.POLL_RATE));
            }

            // Failure posts an empty Bundle while success posts none, so POLL_RATE subscribers can
            // tell the two apart by the payload.
            @Override
            protected void onError() {
                EventBus.getDefault().post(new Event(new Bundle(), EventEnum.POLL_RATE));
            }
        }));
    }
}

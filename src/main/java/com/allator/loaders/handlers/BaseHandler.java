/*
 * Acts as the OkHttp callback for the loaders: it screens each response by HTTP status and passes
 * only those below 400 to the HandleRouter given at construction. Connection failures and error
 * statuses become user-visible errors through Utils.sendError. A 401 may clear the stored auth key
 * and broadcast ShowLogin, and exceptions thrown by the router are also shown as errors. The
 * failure timestamp lives on HandleRouter and is shared by all handlers, so the failure message is
 * throttled across the whole app.
 */
package com.allator.loaders.handlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.allator.R;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.ui.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class BaseHandler<T extends HandleRouter> implements Callback {
    private static final String TAG = BaseHandler.class.getName();
    protected Context context;
    protected T handleRouter;

    public BaseHandler(Context context, T handleRouter) {
        this.context = context;
        this.handleRouter = handleRouter;
        // Gives the router the context it broadcasts with from handle; doing it in the constructor
        // ensures it is set before the call can complete.
        handleRouter.setContext(this.context);
    }

    private void handleResponse(Response response) throws Exception {
        handleRouter.handle(response);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // report connection failures at most once per five minutes
        long now = System.currentTimeMillis();
        // The window is 300000 ms; with the last report at 1000, a failure at 200000 stays silent,
        // while one at 400000 is reported and becomes the new reference time.
        if ((now - (1000*60*5)) > HandleRouter.lastFailureTime.get()) {
            Utils.sendError(context, context.getString(R.string.something_wrong));
            HandleRouter.lastFailureTime.set(System.currentTimeMillis());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        int code = response.code();
        String errorText = "";
        // The body is read or closed only in the error branches, so the router still gets it
        // unread. A body can be consumed only once.
        if (code >= 400) {
            switch (code) {
                case HttpURLConnection.HTTP_NOT_FOUND: {
                    Log.e(TAG, String.format("http code 404. request %s", response.request().url()));
                    response.close();
                    return;
                }
                case HttpURLConnection.HTTP_UNAUTHORIZED: {
                    // With no auth key held, a 401 is shown as the wrong_pass message instead of
                    // forcing the login screen.
                    if (UserInfo.AUTH_KEY != null) {
                        try {
                            //it's forced logout, AUTH_KEY becomes invalid
                            UserInfo.AUTH_KEY = null;
                            // The key is cleared in memory before the database work, so later
                            // requests go without it even if the update throws; the ShowLogin
                            // broadcast follows either way.
                            UserInfo userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
                            userInfo.setAuthKey(null);
                            DaoUtils.getDbHelper().getUserDao().update(userInfo);
                            Log.e(TAG, "handle http code 401. set and store auth_key as null");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Intent intent = new Intent(ActionsEnum.ShowLogin.name());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Utils.sendError(context, context.getString(R.string.wrong_pass));
                    }
                    response.close();
                    return;
                }
                case HttpURLConnection.HTTP_BAD_GATEWAY: {
                    // For 502 the raw body text is shown to the user as it is, and nothing reaches
                    // the router.
                    Utils.sendError(context, response.body().string());
                    Log.e(TAG, "handle http code 502. send message to user");
                    return;
                }
                default: {
                    try {
                        String body = response.body().string();
                        Log.e(TAG, "error is received: " + body);
                        // The error body is expected to be a JSON object. A missing "error" field
                        // gives an empty message, while a body that does not parse or is not an
                        // object becomes the bad_connection text, and onError is then skipped.
                        JsonObject jsonObject = (JsonObject) new JsonParser().parse(body);
                        JsonElement error = jsonObject.get("error");
                        errorText = error != null ? error.getAsString() : "";
                        handleRouter.onError();
                    } catch (Exception ex) {
                        errorText = context.getString(R.string.bad_connection);
                    }
                    break;
                }
            }
            Utils.sendError(context, errorText);
            return;
        }
        try {
            // Every status below 400, 2xx and 3xx alike, reaches the router; any exception it
            // throws is shown to the user by its message.
            handleResponse(response);
        } catch (Exception ex) {
            Utils.sendError(context, ex.getMessage());
        }
    }
}

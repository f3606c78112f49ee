/*
 * Sends registration, login and password-restore requests, then turns each reply into a local
 * database write and a local broadcast named after an ActionsEnum value. The request methods copy
 * the name, phone number or password into instance fields, and the response handlers read them
 * back through UserRegLoginLoader.this. A second call made before the first reply arrives
 * therefore changes what the first handler stores. A successful login sets the static
 * UserInfo.AUTH_KEY and USER_ID, saves them in the device's stored row and saves msisdn in the
 * prefs SharedPreferences.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.allator.Constants;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;
import com.allator.ui.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UserRegLoginLoader {
    private OkHttpClient client;
    /**
     * Every handler broadcasts through this context.
     */
    private Context context;
    private ParamsBuilder paramsBuilder;
    /**
     * These three fields carry request values over to the response handlers. msisdn is set by
     * registration and by login, name only by registration, and password only by login.
     */
    private long msisdn;
    private String password;
    private String name;

    public UserRegLoginLoader(Context context) {
        client = ConnectionManager.getClient();
        this.context = context;
    }
/*  для регистрации пользователя  */
    public void register(String name, long msisdn) {
        // name is not sent to the server; it is kept only so the handler can write it to the
        // stored row after a successful registration.
        this.name = name;
        this.msisdn = msisdn;

        // confirm is always 1 and os_id is always 1 here.
        paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("msisdn").addVal(msisdn)       // номер телефона
                .addName("confirm").addVal("1")
                .addName("dev_id").addVal(UserInfo.DEVICE_ID)
                .addName("os_id").addVal(1);
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/user/registration")
                .post(body)
                .build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new RegistrationResponseHandler()));
    }

    /**
     * Same registration request with an added signature parameter, handled by the same
     * RegistrationResponseHandler.
     */
    public void appregister(String name, long msisdn, String signature) {
        this.name = name;
        this.msisdn = msisdn;

        paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("msisdn").addVal(msisdn)
                .addName("confirm").addVal("1")
                .addName("dev_id").addVal(UserInfo.DEVICE_ID)
                .addName("os_id").addVal(1)
                .addName("signature").addVal(signature);
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/user/registration")
                .post(body)
                .build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new RegistrationResponseHandler()));
    }
/* для входа зарегистрированного пользователя */
    public void login(long msisdn, String password) {
        this.password = password;
        this.msisdn = msisdn;
        try {
            // The device's stored row must exist. If it does not, the next call throws, the error
            // goes to Utils.sendError and no request is sent.
            UserInfo userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
            userInfo.setStaticFields();
            // app_id comes from the stored row, not from the caller.
            String appId = userInfo.getAppid();
            paramsBuilder = new ParamsBuilder()
                    .addName("api_key").addVal(Constants.API_KEY)
                    .addName("os_id").addVal(1)
                    .addName("msisdn").addVal(msisdn)
                    .addName("password").addVal(password)
                    .addName("dev_id").addVal(UserInfo.DEVICE_ID);
            paramsBuilder.addName("app_id").addVal(appId);
            String bodyString = paramsBuilder.build();
            RequestBody body = RequestBody.create(Constants.FORM, bodyString);
            Request request = new Request.Builder()
                    .url("https://api.mall-crm.example/user/login")
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new BaseHandler<>(context, new LoginResponseHandler()));
        } catch (Exception e) {
            Utils.sendError(context, e.getMessage());
        }
    }

    /**
     * email, fullname, gender and promocode are added whatever their values, while birthday is
     * added only when it is non-empty.
     */
    public void loginExtended(long msisdn, String password, String email, String fullname, int gender, String birthday, String promocode) {
        this.password = password;
        this.msisdn = msisdn;
        try {
            UserInfo userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
            userInfo.setStaticFields();
            String appId = userInfo.getAppid();
            paramsBuilder = new ParamsBuilder()
                    .addName("api_key").addVal(Constants.API_KEY)
                    .addName("os_id").addVal(1)
                    .addName("msisdn").addVal(msisdn)
                    .addName("password").addVal(password)
                    .addName("dev_id").addVal(UserInfo.DEVICE_ID)
                    .addName("email").addVal(email)
                    .addName("fullname").addVal(fullname)
                    .addName("gender").addVal(gender)
                    .addName("promocode").addVal(promocode)
                    .addName("app_id").addVal(appId);

            if (birthday != null && !birthday.isEmpty()) {
                paramsBuilder.addName("birthday").addVal(birthday);
            }
            String bodyString = paramsBuilder.build();
            RequestBody body = RequestBody.create(Constants.FORM, bodyString);
            Request request = new Request.Builder()
                    .url("https://api.mall-crm.example/user/login")
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new BaseHandler<>(context, new LoginResponseHandler()));
        } catch (Exception e) {
            Utils.sendError(context, e.getMessage());
        }
    }
/** для восстановлении пароля */
    public void restorePassword(long msisdn) {
        // Only the api key and phone number are sent. RestorePasswordResponseHandler reports the
        // outcome as a success extra.
        paramsBuilder = new ParamsBuilder();
        paramsBuilder
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("msisdn").addVal(msisdn);
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/user/password/restore")
                .post(body)
                .build();
        client.newCall(request)
                .enqueue(new BaseHandler<>(context, new RestorePasswordResponseHandler()));
    }
/** ответ на запрос восстановления пароля */
    private class RestorePasswordResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String jsonString = response.body().string();
            JsonObject obj = (JsonObject) new JsonParser().parse(jsonString);
            // Success means result equals 1, and a body without result makes the getAsInt call
            // throw.
            boolean success = obj.get("result").getAsInt() == 1;
            Intent i = new Intent(ActionsEnum.RestorePassword.name());
            i.putExtra("success", success);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }
/** когда завершена процедура регистрации  */
    private class RegistrationResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String jsonString = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject rootObj = (JsonObject) parser.parse(jsonString);
            JsonElement resultElement = rootObj.get("result");
            JsonElement registeredElement = rootObj.get("registered");
            // success is true only when result equals 1, and a missing result key makes getAsInt
            // throw.
            boolean success = resultElement.getAsInt() == 1;
            // When the reply has no registered key, registered is reported as true.
            boolean registered = true;
            if (registeredElement != null)
                registered = registeredElement.getAsBoolean();
            // The stored row is updated with the saved phone number and name only on success, and
            // the broadcast below is sent either way.
            if (success) {
                UserInfo userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
                userInfo.setMsisdn(UserRegLoginLoader.this.msisdn);
                userInfo.setFullname(UserRegLoginLoader.this.name);
                DaoUtils.createOrUpdateUserInfo(userInfo);
            }
            Intent intent = new Intent(ActionsEnum.Register.name());
            intent.putExtra("success", success);
            intent.putExtra("registered", registered);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
/** когда входишь в приложение */
    private class LoginResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String jsonString = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject rootObj = (JsonObject) parser.parse(jsonString);
            // Both keys must be present, because getAsString on a missing key throws before
            // anything is saved.
            JsonElement authKeyElement = rootObj.get("auth_key");
            JsonElement userIdElement = rootObj.get("user_id");
            Map<String, String> map = new HashMap<>();
            map.put("authKey", authKeyElement.getAsString());
            map.put("uid", userIdElement.getAsString());
            UserInfo userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
            // The static fields are set before the database write, so later loaders send the new
            // credentials even if that write fails.
            UserInfo.AUTH_KEY = map.get("authKey");
            // user_id is parsed from text, and a non-numeric value throws NumberFormatException.
            UserInfo.USER_ID = Integer.valueOf(map.get("uid"));
            // The password passed to login is saved on the stored row along with the phone number,
            // user id and auth key.
            userInfo.setPassword(UserRegLoginLoader.this.password);
            userInfo.setMsisdn(UserRegLoginLoader.this.msisdn);
            userInfo.setUserId(Integer.valueOf(map.get("uid")));
            userInfo.setAuthKey(map.get("authKey"));
            DaoUtils.createOrUpdateUserInfo(userInfo);
            SharedPreferences.Editor prefEditor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
            prefEditor.putLong("msisdn", UserRegLoginLoader.this.msisdn);
            // commit writes the preference synchronously before the Login broadcast.
            prefEditor.commit();
            // The Login broadcast carries no extras, so receivers read the new state from UserInfo
            // or the database.
            Intent i = new Intent(ActionsEnum.Login.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }
}

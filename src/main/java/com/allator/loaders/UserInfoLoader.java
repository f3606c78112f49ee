/*
 * Sends the current user's account, push-token, profile-update, discount-card, avatar and
 * bonus-conversion requests, and turns each reply into a local database write, a local broadcast
 * or an EventBus event. Every request takes its identity from static UserInfo fields (AUTH_KEY,
 * USER_ID, DEVICE_ID, GUEST_ID, MSISDN), so those must be filled before a call. Each request is
 * enqueued on the shared client inside a BaseHandler that wraps a HandleRouter whose handle method
 * parses the body. Callers learn results only from broadcasts named after ActionsEnum values or
 * from EventBus posts. GuestResponseHandler stores the guest id in UserInfo.GUEST_ID, and
 * sendToken later sends it.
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
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.DiscountCard;
import com.allator.beans.RkeeperInfo;
import com.allator.beans.Transaction;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;
import com.allator.ui.utils.Utils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class UserInfoLoader {
    /**
     * Shared client from ConnectionManager; each method enqueues one call on it and returns before
     * the reply arrives.
     */
    private OkHttpClient client;
    /**
     * The inner handlers send their broadcasts through this field, not through the Context a
     * method receives as an argument.
     */
    private Context context;
    /**
     * Replaced by every request method; only the most recently built parameter set is held.
     */
    private ParamsBuilder paramsBuilder;

    /**
     * Sets only the client, so context stays null with this constructor.
     */
    public UserInfoLoader() {
        client = ConnectionManager.getClient();
    }

    public UserInfoLoader(Context context) {
        client = ConnectionManager.getClient();
        this.context = context;
    }

    /**
     * Posts a form with api_key, auth_key and user_id. LoadResponseHandler then merges the reply
     * into the stored user row and broadcasts LoadUserAccount.
     */
    public void loadAccount(Context context) {
        paramsBuilder = new ParamsBuilder();
        paramsBuilder
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID);
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/user/account")
                .post(body)
                .build();
        // The method's own context goes to BaseHandler, while the handler's broadcast uses the
        // field.
        client.newCall(request).enqueue(new BaseHandler<>(context, new LoadResponseHandler()));
    }

/** загрузка аккаунта с сервера, результат дополнительно рассылается через EventBus */
    public void loadAccount2() {
        // Sends the same request as loadAccount but handles the reply inline, so the merged user
        // is both broadcast and posted.
        paramsBuilder = new ParamsBuilder();
        paramsBuilder
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID);
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/user/account")
                .post(body)
                .build();
        client.newCall(request)
                .enqueue(new BaseHandler<>(context, new HandleRouter() {
                    @Override
                    protected void handle(final Response response)
                            throws Exception {
                        // The body is read once into a string so that it can be parsed leniently
                        // below.
                        String jsonString = response.body().string();
                        // LOWER_CASE_WITH_UNDERSCORES maps camel-case Java field names to
                        // underscore-separated JSON keys, and dates are read as yyyy-MM-dd with no
                        // time part.
                        Gson gson = new GsonBuilder()
                                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                .setDateFormat("yyyy-MM-dd").create();
                        JsonReader reader = new JsonReader(
                                new StringReader(jsonString));
                        // Lenient mode lets Gson accept JSON that strict parsing would reject.
                        // Errors thrown here lie outside the try below and propagate out of
                        // handle.
                        reader.setLenient(true);
                        UserInfo userInfo = gson.fromJson(reader,
                                UserInfo.class);
                        try {
                            // The stored row is looked up by device id, not by the server's user
                            // id.
                            UserInfo dbUser = DaoUtils
                                    .getUserInfo(UserInfo.DEVICE_ID);
/**  пользователь есть в локальной БД - обновляем его данными с сервера */
                            if (dbUser != null) {
                                // Only these eleven profile fields are copied from the server
                                // object. Every other field of the stored row keeps its local
                                // value.
                                dbUser.setBirthday(userInfo.getBirthday());
                                dbUser.setEmailNew(userInfo.getEmailNew());
                                dbUser.setFullname(userInfo.getFullname());
                                dbUser.setGender(userInfo.getGender());
                                dbUser.setBalance(userInfo.getBalance());
                                dbUser.setBonusNew(userInfo.getBonusNew());
                                dbUser.setAvatar(userInfo.getAvatar());
                                dbUser.setVtype(userInfo.getVtype());
                                dbUser.setEmailConfirm(userInfo.getEmailConfirm());
                                dbUser.setEmail(userInfo.getEmail());
                                dbUser.setConvertBonusRub(userInfo.getConvertBonusRub());
                                // The merged stored row replaces the parsed object, so it is what
                                // gets saved, posted and seen by subscribers.
                                userInfo = dbUser;
                            }
                            // With no stored row for this device, the server object is saved as a
                            // new row.
                            DaoUtils.createOrUpdateUserInfo(userInfo);
                            Intent intent = new Intent(ActionsEnum.LoadUserAccount2.name());
                            // Subscribers receive the UserInfo object itself, while the broadcast
                            // carries only the action name.
                            EventBus.getDefault().post(userInfo);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } catch (Exception e) {
                            // Database or broadcast failures are reported through Utils.sendError
                            // instead of reaching BaseHandler.
                            Utils.sendError(context, e.getMessage());
                        }
                    }
                }));
    }

/** запрос на создание Гостя ( анонимного пользователя ) в БД сервера  */
    public void createGuest(Context context) {
        // The reply is handled by GuestResponseHandler, which records the guest id locally and in
        // UserInfo.GUEST_ID.
        paramsBuilder = new ParamsBuilder();
        paramsBuilder
                .addName("api_key").addVal(Constants.API_KEY)/*ключ Магазина*/
                .addName("dev_id").addVal(UserInfo.DEVICE_ID)/* код устройства */
                .addName("os_id").addVal(1);/* код операционной системы */
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/user/guest")
                .post(body)
                .build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new GuestResponseHandler()));
    }
/** отправка токена push-уведомлений на сервер */
    public void sendToken(Context context, String appId) {
        // guest_id comes from UserInfo.GUEST_ID, so it holds whatever the last guest reply set, or
        // its prior value if none arrived.
        paramsBuilder = new ParamsBuilder();
        paramsBuilder
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("guest_id").addVal(UserInfo.GUEST_ID)
                .addName("os_id").addVal(1)
                .addName("app_id").addVal(appId)
                .addName("dev_id").addVal(UserInfo.DEVICE_ID);
        // user_id is added only for a logged-in user. For example, USER_ID 0 leaves it out, while
        // USER_ID 42 sends user_id=42.
        if (UserInfo.USER_ID != 0)  {
            paramsBuilder
                    .addName("user_id").addVal(UserInfo.USER_ID);
        }
        // The server's reply is only logged by SendTokenResponseHandler, and no broadcast follows.
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/user/sendtoken")
                .post(body)
                .build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new SendTokenResponseHandler()));
    }

    /**
     * Unlike the form-encoded requests, this one sends multipart form data. HashMap iteration
     * gives the parts no fixed order.
     */
    public void updateConvert(int convertValue) {
        Map<String, String> map = new HashMap<>();
        map.put("api_key", Constants.API_KEY);
        map.put("auth_key", UserInfo.AUTH_KEY);
        // The empty-string concatenation turns the numeric ids into text for the form parts.
        map.put("user_id", "" + UserInfo.USER_ID);
        map.put("msisdn", "" + UserInfo.MSISDN);
        map.put("convert_bonus_rub", "" + convertValue);
        // The try covers only building and enqueuing the request; failures in the reply are
        // handled by UpdateResponseHandler.
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for(Map.Entry<String, String> entry : map.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }

            Request request = new Request.Builder()
                    .url("https://api.mall-crm.example/user/account/update")
                    .post(builder.build())
                    .build();
            // UpdateResponseHandler broadcasts UpdateUserAccount with a success flag.
            client.newCall(request).enqueue(new BaseHandler<>(context, new UpdateResponseHandler()));
        } catch (Exception e) {
            Utils.sendError(context, e.getMessage());
        }
    }
/**  для обновления информации о пользователе */
    public void update(String email, int gender, String fullname, String birthdayDate, InputStream file) {
        // The four identity keys are always sent, while each profile field is sent only when its
        // argument passes its own check below.
        Map<String, String> map = new HashMap<>();
        map.put("api_key", Constants.API_KEY);
        map.put("auth_key", UserInfo.AUTH_KEY);
        map.put("user_id", "" + UserInfo.USER_ID);
        map.put("msisdn", "" + UserInfo.MSISDN);
        // A null or empty email is left out, so an empty string cannot be sent to the server.
        if (email != null && !email.isEmpty()) {
            map.put("email", email);
        }
        // fullname is sent whenever it is non-null, even when it is empty.
        if (fullname != null) {
            map.put("fullname", fullname);
        }
        // A negative gender means leave unchanged. For example, -1 is omitted and 0 is sent as
        // gender=0.
        if (gender >= 0) {
            map.put("gender", "" + gender);
        }
        // The birthday string is passed through unformatted.
        if (birthdayDate != null) {
            map.put("birthday", birthdayDate);
        }
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for(Map.Entry<String, String> entry : map.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
            // The optional image goes out as a part named image with file name image.jpg and the
            // Constants.IMAGE media type.
            if (file != null) {
                builder.addPart(MultipartBody.Part.createFormData("image","image.jpg",
                        ConnectionManager.create(Constants.IMAGE,file)));
            }
            Request request = new Request.Builder()
                    .url("https://api.mall-crm.example/user/account/update")
                    .post(builder.build())
                    .build();
            client.newCall(request).enqueue(new BaseHandler<>(context, new UpdateResponseHandler()));
        } catch (Exception e) {
            Utils.sendError(context, e.getMessage());
        }
    }

    /**
     * ctx is handed to BaseHandler, but the handler's broadcast below goes through the context
     * field.
     */
    public void getCard(Context ctx) {
        paramsBuilder = new ParamsBuilder();
        paramsBuilder
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID);
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/user/card/get")
                .post(body)
                .build();
        client.newCall(request)
                .enqueue(new BaseHandler<>(ctx, new HandleRouter() {
                    @Override
                    protected void handle(Response response) throws Exception {
                        String jsonString = response.body().string();
                        Gson gson = new GsonBuilder()
                                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        JsonReader reader = new JsonReader(new StringReader(jsonString));
                        reader.setLenient(true);
                        DiscountCard card = gson.fromJson(reader, DiscountCard.class);
                        // A card id of 0 or less is stored as null, so an id of 0 clears the
                        // stored card while an id of 17 saves the card.
                        DaoUtils.writeDiscountCard(card.getId() <= 0 ? null : card);
                        // Receivers of LoadDiscountCard must read the card back from the database,
                        // since the intent carries no data.
                        Intent i = new Intent(ActionsEnum.LoadDiscountCard.name());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                }));
    }
/** для загрузки аватары */
    public void loadAvatar(String avatar) {
        // Plain GET of the given address without api or auth parameters, so avatar must be a full
        // URL.
        Request request = new Request.Builder()
                .url(avatar)
                .build();
        client.newCall(request)
                .enqueue(new BaseHandler<>(context, new HandleRouter() {
                    @Override
                    protected void handle(final Response response)
                            throws Exception {
                        // The whole image is read into memory and sent as the data extra of the
                        // LoadAvatar broadcast.
                        byte[] bytes = response.body().bytes();
                        Intent i = new Intent(ActionsEnum.LoadAvatar.name());
                        i.putExtra("data", bytes);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                }));
    }

    /**
     * The reply is parsed into RkeeperInfo and only posted on EventBus, with no database write or
     * broadcast.
     */
    public void loadRkeeperAccount(Context context) {
        paramsBuilder = new ParamsBuilder();
        paramsBuilder
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID);
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/rkeeper/user/account")
                .post(body)
                .build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new RkeeperHandler()));
    }

    /**
     * convert_to is rk when toRkeeper is true and app otherwise. For example, false and 50 send
     * convert_to=app and credit=50.
     */
    public void convertRkeeperBonus(Context context, boolean toRkeeper, int creditValue) {
        paramsBuilder = new ParamsBuilder();
        paramsBuilder
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID)
                .addName("convert_to").addVal(toRkeeper ? "rk" : "app")
                .addName("credit").addVal("" + creditValue);
        String bodyString = paramsBuilder.build();
        RequestBody body = RequestBody.create(Constants.FORM, bodyString);
        Request request = new Request.Builder()
                .url("https://api.mall-crm.example/rkeeper/convert")
                .post(body)
                .build();
        // RkeeperConvertHandler posts the resulting Transaction on EventBus.
        client.newCall(request).enqueue(new BaseHandler<>(context, new RkeeperConvertHandler()));
    }

    /**
     * Turns the update reply into an UpdateUserAccount broadcast. Success is true only when result
     * equals 1, and a body without result makes the getAsInt call throw.
     */
    private class UpdateResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String jsonString = response.body().string();
            JsonObject obj = (JsonObject) new JsonParser().parse(jsonString);
            boolean success = obj.get("result").getAsInt() == 1;
            Intent i = new Intent(ActionsEnum.UpdateUserAccount.name());
            i.putExtra("success", success);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    /**
     * Logs the token reply body and takes no other action.
     */
    private class SendTokenResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String jsonString = response.body().string();
            Log.i("PUSH TOKEN RESPONSE", jsonString);
        }
    }
/** сохранение или обновление данных с сервера локальной БД  */
    private class LoadResponseHandler extends HandleRouter {
        @Override
        protected void handle(final Response response)
                throws Exception {
            // Performs the same parse and merge as the inline handler in loadAccount2, but it
            // broadcasts LoadUserAccount and posts nothing on EventBus.
            String jsonString = response.body().string();
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setDateFormat("yyyy-MM-dd").create();
            JsonReader reader = new JsonReader(new StringReader(jsonString));
            reader.setLenient(true);
            UserInfo userInfo = gson.fromJson(reader, UserInfo.class);
            try {
                UserInfo dbUser = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
                /**  запись полученной с сервера инфы  о пользователе в таблицу БД  */
                if (dbUser != null) {
                    dbUser.setBirthday(userInfo.getBirthday());
                    dbUser.setEmailNew(userInfo.getEmailNew());
                    dbUser.setFullname(userInfo.getFullname());
                    dbUser.setGender(userInfo.getGender());
                    dbUser.setBalance(userInfo.getBalance());
                    dbUser.setBonusNew(userInfo.getBonusNew());
                    dbUser.setAvatar(userInfo.getAvatar());
                    dbUser.setVtype(userInfo.getVtype());
                    dbUser.setEmailConfirm(userInfo.getEmailConfirm());
                    dbUser.setEmail(userInfo.getEmail());
                    dbUser.setConvertBonusRub(userInfo.getConvertBonusRub());
                    userInfo = dbUser;
                }
                DaoUtils.createOrUpdateUserInfo(userInfo);
                Intent intent = new Intent(ActionsEnum.LoadUserAccount.name());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception e) {
                Utils.sendError(context, e.getMessage());
            }
        }
    }
/** сохранение или обновление данных полученных с сервера в локальной БД */
    private class GuestResponseHandler extends HandleRouter {
        /**
         * Reads guest_id and registered from the reply, writes them to the device's stored row and
         * to UserInfo.GUEST_ID, then broadcasts GuestCreate.
         */
        @Override
        protected void handle(final Response response)
                throws Exception {
            String jsonString = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject rootObj = (JsonObject) parser.parse(jsonString);
            // A missing guest_id key leaves guestId at 0, which is then stored.
            int guestId = 0;
            JsonElement guestIdElement = rootObj.get("guest_id");
            if (guestIdElement != null)
                guestId = guestIdElement.getAsInt();

            // registered is kept as an int, and a missing key stores 0.
            int registered = 0;
            JsonElement registered_field = rootObj.get("registered");
            if (registered_field != null) {
                registered = registered_field.getAsInt();
            }

            try {
                UserInfo dbUser = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
                dbUser.setGuestId(guestId);
                dbUser.setRegistered(registered);
                // Setting the static field here is what lets a later sendToken send this guest id.
                UserInfo.GUEST_ID = guestId;
                DaoUtils.createOrUpdateUserInfo(dbUser);
                Intent i = new Intent(ActionsEnum.GuestCreate.name());
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            } catch (Exception e) {
                // Any failure in this block is only printed, so no GuestCreate broadcast is sent
                // and listeners receive nothing.
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the rkeeper account reply with the yyyy-MM-dd date format and posts the RkeeperInfo
     * object on EventBus.
     */
    private class RkeeperHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String jsonString = response.body().string();
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setDateFormat("yyyy-MM-dd").create();
            JsonReader reader = new JsonReader(new StringReader(jsonString));
            reader.setLenient(true);
            RkeeperInfo info = gson.fromJson(reader, RkeeperInfo.class);
            EventBus.getDefault().post(info);
        }
    }

    /**
     * Parses the conversion reply into a Transaction and posts it on EventBus. Subscribers must
     * listen for that type, since no broadcast is sent.
     */
    private class RkeeperConvertHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String jsonString = response.body().string();
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setDateFormat("yyyy-MM-dd").create();
            JsonReader reader = new JsonReader(new StringReader(jsonString));
            reader.setLenient(true);
            Transaction transaction = gson.fromJson(reader, Transaction.class);
            EventBus.getDefault().post(transaction);
        }
    }
}

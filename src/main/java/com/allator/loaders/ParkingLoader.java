/*
 * Sends parking and lift requests and reports the results as local broadcasts. save, load and
 * reset send the api key, the auth key and the user id to parking endpoints. getLift sends only
 * the api key and a code. Each request is queued on the shared client and answered by its own
 * HandleRouter subclass, which parses the JSON. All four handlers use the Context given to the
 * constructor.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.ParkingInfo;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ParkingLoader {

    /**
     * Held for the lifetime of the loader; every BaseHandler and every broadcast uses it.
     */
    private Context context;

    private ParamsBuilder paramsBuilder;

    private OkHttpClient client = ConnectionManager.getClient();

    public ParkingLoader(Context context) {
        this.context = context;
    }

    public void save(String num) {
        paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID)
        ;
        // The number is appended after the identity fields, so each save sends four parameters.
        paramsBuilder.addName("num").addVal(num);

        String params = paramsBuilder.build();

        Request request = new Request.Builder()
                .url("https://api.mall.example/parking/save")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new SaveResponseHandler()));
    }

    /**
     * The caller's action string becomes the action of the reply broadcast, so different screens
     * can receive the same parking data under their own action names.
     */
    public void load(String action) {
        paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID)
        ;
        String params = paramsBuilder.build();

        Request request = new Request.Builder()
                .url("https://api.mall.example/parking/get")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new LoadResponseHandler(action)));
    }

    public void reset() {
        paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("auth_key").addVal(UserInfo.AUTH_KEY)
                .addName("user_id").addVal(UserInfo.USER_ID)
        ;
        String params = paramsBuilder.build();

        Request request = new Request.Builder()
                .url("https://api.mall.example/parking/reset")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new ResetResponseHandler()));
    }

    /**
     * Lift lookup is keyed only by the code; no user credentials are sent.
     */
    public void getLift(String code) {
        paramsBuilder = new ParamsBuilder()
                .addName("api_key").addVal(Constants.API_KEY)
                .addName("code").addVal(code)
        ;
        String params = paramsBuilder.build();

        Request request = new Request.Builder()
                .url("https://api.mall.example/place/lift/get")
                .post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new LiftResponseHandler()));
    }

    private class SaveResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            JsonElement el = ((JsonObject) new JsonParser().parse(json)).get("result");
            Intent intent = new Intent(ActionsEnum.SaveParking.name());
            // success is true only when "result" equals 1; any other number, such as 0, gives
            // false.
            intent.putExtra("success", el.getAsInt() == 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class ResetResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            ((JsonObject) new JsonParser().parse(json)).get("result");
            // After a reset, CheckParking is broadcast whatever the result value is.
            Intent intent = new Intent(ActionsEnum.CheckParking.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class LoadResponseHandler extends HandleRouter {

        private String action;

        private LoadResponseHandler(String action) {
            this.action = action;
        }

        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(true);
            // A single object is expected here, so the class literal is enough and no TypeToken is
            // needed.
            ParkingInfo parkingInfo = gson.fromJson(reader, ParkingInfo.class);
            Intent intent = new Intent(action);
            // With no saved number, the broadcast still goes out but carries neither "num" nor
            // "numUpdated".
            if (parkingInfo.getNum() != null) {
                // The timestamp is turned into day.month.year hour:minute:second text, using a
                // 24-hour clock.
                DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                String numUpdated = sdf.format(parkingInfo.getNumUpdated());
                intent.putExtra("num", parkingInfo.getNum());
                intent.putExtra("numUpdated", numUpdated);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class LiftResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            JsonArray array = (JsonArray) new JsonParser().parse(json);
            Iterator<JsonElement> i = array.iterator();
            String mapcode = null;
            int floor = -1;
            Intent intent = new Intent(ActionsEnum.GetLift.name());
            // Only the first element of the array is used. An empty array yields a GetLift
            // broadcast without extras, and the initial null and -1 values are never sent.
            if (i.hasNext()) {
                JsonElement el = i.next();
                JsonObject o = el.getAsJsonObject();
                mapcode = o.get("mapcode").getAsString();
                floor = o.get("floor").getAsInt();
                intent.putExtra("mapcode", mapcode);
                intent.putExtra("floor", floor);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

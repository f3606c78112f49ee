/*
 * Loads two kinds of service data from one endpoint with form-encoded POSTs on the shared client;
 * loadYabonus adds the phone number as the "name" parameter, while loadServiceData sends api_key
 * alone. Each reply is parsed into a bean, stored through DaoUtils and announced with a local
 * broadcast, Yabonus carrying the parsed object and LoadServiceData carrying none. Failures in
 * building the request or in handling the reply go to Utils.sendError instead of a broadcast.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.allator.Constants;
import com.allator.beans.ServiceData;
import com.allator.beans.Yabonus;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;
import com.allator.ui.utils.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ServiceLoader {

    private OkHttpClient client = ConnectionManager.getClient();
    private Context context;

    public ServiceLoader(Context context) {
        this.context = context;
    }

    /**
     * Same endpoint as loadServiceData; the only difference in the request is the name parameter
     * holding the phone, and the reply is handled as a Yabonus rather than as ServiceData.
     */
    public void loadYabonus(String phone) {
        ParamsBuilder paramsBuilder = new ParamsBuilder();
        paramsBuilder.addName("api_key").addVal(Constants.API_KEY).addName("name").addVal(phone);
        try {
            // Exceptions from building or enqueueing the request go to Utils.sendError; failures
            // of the call itself after enqueue are delivered by OkHttp to the BaseHandler
            // callback.
            Request request = new Request.Builder()
                    .url("https://api.mall-service.example/service/data")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), paramsBuilder.build()))
                    .build();
            client.newCall(request).enqueue(new BaseHandler<>(context, new YabonusResponseHandler()));

        } catch (Exception ex) {
            Utils.sendError(context, ex.getMessage());
        }
    }

    public void loadServiceData() {
        ParamsBuilder paramsBuilder = new ParamsBuilder();
        paramsBuilder.addName("api_key").addVal(Constants.API_KEY);
        try {
            Request request = new Request.Builder()
                    .url("https://api.mall-service.example/service/data")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), paramsBuilder.build()))
                    .build();
            client.newCall(request).enqueue(new BaseHandler<>(context, new ServiceDataResponseHandler()));

        } catch (Exception ex) {
            Utils.sendError(context, ex.getMessage());
        }
    }

    private class YabonusResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            // Snake_case keys in the reply fill camelCase fields, so a key such as user_name would
            // fill a field named userName.
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            // Parse or storage failures are reported as an error instead of the Yabonus broadcast.
            try {
                Yabonus yabonus = gson.fromJson(json, Yabonus.class);
                DaoUtils.storeYabonus(yabonus);
                Intent intent = new Intent(ActionsEnum.Yabonus.name());
                // The parsed Yabonus travels in the intent as well as being stored, so receivers
                // need not read it back from the DAO; it must be Serializable or Parcelable for
                // putExtra to accept it.
                intent.putExtra("yabonus", yabonus);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception ex) {
                Utils.sendError(context, ex.getMessage());
            }
        }
    }

    private class ServiceDataResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            // Unlike the Yabonus handler, this uses the shared createGson() from HandleRouter
            // instead of the snake_case naming policy.
            Gson gson = createGson();
            // As with Yabonus, failures are reported as an error instead of the LoadServiceData
            // broadcast.
            try {
                ServiceData serviceData = gson.fromJson(json, ServiceData.class);
                DaoUtils.storeServiceData(serviceData);
                Intent intent = new Intent(ActionsEnum.LoadServiceData.name());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception ex) {
                Utils.sendError(context, ex.getMessage());
            }
        }
    }
}

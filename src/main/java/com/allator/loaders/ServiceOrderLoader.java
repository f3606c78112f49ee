/*
 * Sends the service-order requests (list, detail, booking and cancellation) to the server as
 * form-encoded POSTs and turns each reply into stored data or a local broadcast. Each public
 * method rebuilds the shared paramsBuilder field, builds the request body from it and enqueues the
 * call on the shared OkHttp client, with a BaseHandler wrapping a HandleRouter subclass. Those
 * handlers read the reply body, store list and detail results through DaoUtils, and broadcast an
 * intent named after an ActionsEnum constant so that receivers can reload. Booking also adds the
 * new order id as an extra. Every method returns at once, and results reach callers only through
 * these broadcasts.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.ServiceOrder;
import com.allator.beans.ServiceOrderDetails;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ServiceOrderLoader {

    private final String TAG = ServiceOrderLoader.class.getName();
    /**
     * Every public method overwrites this before use, so it holds only the parameters of the most
     * recent request.
     */
    private ParamsBuilder paramsBuilder;
    /**
     * One client is taken from ConnectionManager when the loader is created and reused for every
     * request.
     */
    private OkHttpClient client = ConnectionManager.getClient();

    public void load(Context context) {
        // Asks for the first page (page 0) with up to 1000 orders. user_id falls back to the guest
        // id while no auth key is set, so a signed-out user still gets a list.
        paramsBuilder = new ParamsBuilder()
                .addName("api_key")
                .addVal(Constants.API_KEY)
                .addName("limit")
                .addVal(1000)
                .addName("page")
                .addVal(0)
                .addName("user_id")
                .addVal( UserInfo.AUTH_KEY == null ? UserInfo.GUEST_ID : UserInfo.USER_ID);
        String params = paramsBuilder
                .build();
        Request request = new Request.Builder()
                .url("https://api.mallhub.example/order/service/list")
                .post(RequestBody.create(Constants.FORM, params))
                .build();
        // enqueue returns immediately. ServiceOrdersLoadResponseHandler handles the reply later,
        // storing the list and then broadcasting LoadServiceOrders.
        client.newCall(request).enqueue(new BaseHandler<>(context, new ServiceOrdersLoadResponseHandler()));
    }

    /**
     * Fetches one order by id. The handler writes it with DaoUtils.writeServiceOrderDetails before
     * broadcasting LoadServiceOrderDetails, so receivers read the details from the database, not
     * from the intent.
     */
    public void loadDetails(Context context, int id) {
        paramsBuilder = new ParamsBuilder()
                .addName("api_key")
                .addVal(Constants.API_KEY)
                .addName("id")
                .addVal(id)
                .addName("user_id")
                .addVal( UserInfo.AUTH_KEY == null ? UserInfo.GUEST_ID : UserInfo.USER_ID);
        String params = paramsBuilder
                .build();
        Request request = new Request.Builder()
                .url("https://api.mallhub.example/order/service/detail")
                .post(RequestBody.create(Constants.FORM, params))
                .build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new ServiceOrderLoadResponseHandler()));

    }

    public void bookServiceOrder(Context context, ServiceOrderDetails serviceOrderDetails) {
        // Uses the same pattern the response handlers give Gson for dates, with a 24-hour clock
        // and seconds. A new instance per call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, and it formats in the device's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        paramsBuilder = new ParamsBuilder()
                .addName("api_key")
                .addVal(Constants.API_KEY)
                .addName("id")
                .addVal(serviceOrderDetails.getId())
                .addName("user_id")
                .addVal( UserInfo.AUTH_KEY == null ? UserInfo.GUEST_ID : UserInfo.USER_ID)
                .addName("phone")
                .addVal(serviceOrderDetails.getPhone())
                .addName("time")
                .addVal(dateFormat.format(serviceOrderDetails.getTimeBooked()))
                .addName("person")
                .addVal(serviceOrderDetails.getPersonCount())
                .addName("comment")
                .addVal(serviceOrderDetails.getComment());
        String params = paramsBuilder
                .build();
        Request request = new Request.Builder()
                .url("https://api.mallhub.example/order/service/book")
                .post(RequestBody.create(Constants.FORM, params))
                .build();
        // The reply carries the new order_id, which ServiceOrderBookResponseHandler forwards in
        // the BookService broadcast.
        client.newCall(request).enqueue(new BaseHandler<>(context, new ServiceOrderBookResponseHandler()));
    }

    public void cancelOrder(final Context context, int orderId) {
        // Identifies the order as order_id, not id.
        paramsBuilder = new ParamsBuilder()
                .addName("api_key")
                .addVal(Constants.API_KEY)
                .addName("order_id")
                .addVal(orderId)
                .addName("user_id")
                .addVal( UserInfo.AUTH_KEY == null ? UserInfo.GUEST_ID : UserInfo.USER_ID);;

        String params = paramsBuilder.build();
        Request request = new Request.Builder()
                .url("https://api.mallhub.example/order/service/cancel")
                .post(RequestBody.create(Constants.FORM, params))
                .build();
        // The reply body is never read. Reaching handle is enough to send CancelService, with no
        // extras.
        client.newCall(request).enqueue(new BaseHandler<>(context, new HandleRouter() {
            @Override
            protected void handle(Response response) throws Exception {
                Intent intent = new Intent(ActionsEnum.CancelService.name());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }));
    }


    /**
     * Writes the parsed orders to the database before announcing LoadServiceOrders, so the stored
     * rows are already there when receivers react.
     */
    private class ServiceOrdersLoadResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            // string() reads the whole body into memory and consumes it, so the body cannot be
            // read a second time.
            String json = response.body().string();
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            // In lenient mode the reader accepts slightly malformed JSON, such as unquoted names
            // or single-quoted strings, instead of throwing.
            jsonReader.setLenient(true);
            // The anonymous TypeToken subclass keeps the generic type List<ServiceOrder>, which
            // erasure would otherwise lose, so Gson builds ServiceOrder elements rather than maps.
            TypeToken<List<ServiceOrder>> listToken = new TypeToken<List<ServiceOrder>>(){};
            // A parse failure throws out of handle, so neither the database write nor the
            // broadcast happens.
            List<ServiceOrder> serviceOrders = gson.fromJson(jsonReader, listToken.getType());
            DaoUtils.writeServiceOrders(serviceOrders);

            Intent intent = new Intent(ActionsEnum.LoadServiceOrders.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class ServiceOrderLoadResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            jsonReader.setLenient(true);
            // The body must be a single JSON object in the shape of ServiceOrderDetails, not a
            // list.
            ServiceOrderDetails orderDetails = gson.fromJson(jsonReader, ServiceOrderDetails.class);
            DaoUtils.writeServiceOrderDetails(orderDetails);

            Intent intent = new Intent(ActionsEnum.LoadServiceOrderDetails.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private class ServiceOrderBookResponseHandler extends HandleRouter {

        @Override
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(json).getAsJsonObject();
            // If the key order_id is missing, get returns null and getAsInt throws, so no
            // BookService broadcast is sent.
            int orderId = jsonObject.get("order_id").getAsInt();

            Intent intent = new Intent(ActionsEnum.BookService.name());
            // Receivers read the new order number from the int extra orderId.
            intent.putExtra("orderId", orderId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

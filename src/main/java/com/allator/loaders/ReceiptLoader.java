/*
 * Drives the receipt workflow against the server: uploading a receipt photo or QR data, verifying
 * and validating it, confirming corrected data, fetching a stored receipt image, uploading a video
 * and caching the list of receipt statuses. Every method builds an OkHttp request, enqueues it on
 * the shared client and returns at once. The reply comes back through BaseHandler into a
 * HandleRouter whose handle() parses the JSON body and reports to the UI with
 * LocalBroadcastManager, using an ActionsEnum name as the intent action. Form requests use
 * ParamsBuilder, uploads use multipart bodies, and confirm alone sends a JSON body.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.RecWrapper;
import com.allator.beans.ReceiptStatus;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.CountingRequestBody;
import com.allator.conn.JsonParamsBuilder;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;
import com.allator.ui.utils.Utils;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReceiptLoader {

    private OkHttpClient client = ConnectionManager.getClient();
    private Context context;
    /**
     * Reassigned by each method that uses it and read only before the request is enqueued, so it
     * carries no state from one call to the next.
     */
    private ParamsBuilder paramsBuilder;

    public ReceiptLoader(Context context) {
        this.context = context;
    }

    /**
     * Requests the status list only when the local ReceiptStatus table has no rows, so once
     * LoadStatusResponseHandler has stored a list, later calls send nothing. A failure while
     * counting is printed and swallowed, and no request is made.
     */
    public void loadReceiptStatusList() {
        try {
            if (DaoUtils.getDbHelper().getReceiptStatusDao().countOf() == 0) {
                paramsBuilder = new ParamsBuilder();
                paramsBuilder.addName("api_key").addVal(Constants.API_KEY);
                String params = paramsBuilder.build();
                Request request = new Request.Builder().url("https://api.mall-service.example/receipt/status/list").post(RequestBody.create(Constants.FORM, params)).build();
                client.newCall(request).enqueue(new BaseHandler<>(context, new LoadStatusResponseHandler()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-step fetch: this request returns the receipt JSON, and its handler passes the image
     * field, read as a URL, to loadPhoto, which downloads the bytes and broadcasts them. A reply
     * without an image field makes get() return null and getAsString throw inside handle.
     */
    public void load(int id) {
        paramsBuilder = new ParamsBuilder();
        paramsBuilder.addName("api_key").addVal(Constants.API_KEY);
        paramsBuilder.addName("auth_key").addVal(UserInfo.AUTH_KEY);
        paramsBuilder.addName("user_id").addVal(UserInfo.USER_ID);
        paramsBuilder.addName("id").addVal(id);
        String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall-service.example/receipt/get").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new HandleRouter() {
            protected void handle(Response response) throws Exception {
                String json = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject root = (JsonObject)parser.parse(json);
                JsonElement element = root.get("image");
                loadPhoto(element.getAsString());
            }
        }));
    }

    /**
     * Plain GET of the given URL with no credentials; the whole body is read into memory and put
     * in the LoadReceipt intent under "image".
     */
    public void loadPhoto(String url) {
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new HandleRouter() {
            protected void handle(Response response) throws Exception {
                byte[] bytes = response.body().bytes();
                Intent intent = new Intent(ActionsEnum.LoadReceipt.name());
                intent.putExtra("image", bytes);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }));
    }

    /**
     * Uploads a receipt image as multipart form data to the caller's URL. receiptId and qrdata are
     * optional and left out when null, and the receipt field is named receiptId here rather than
     * receipt_id. The HashMap gives the text parts no fixed order. Progress goes out as Percent
     * broadcasts and the server's reply as SendReceipt; an exception while building the request
     * goes to Utils.sendError instead.
     */
    public void send(InputStream inputStream, String url, String receiptId, String qrdata) {
        Map<String, String> map = new HashMap<>();
        map.put("api_key", Constants.API_KEY);
        map.put("auth_key", UserInfo.AUTH_KEY);
        map.put("user_id", "" + UserInfo.USER_ID);
        if (receiptId != null) {
            map.put("receiptId", receiptId);
        }
        if (qrdata != null) {
            map.put("qrdata", qrdata);
        }
        try {
            MultipartBody.Builder form = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            for (Map.Entry<String, String> en: map.entrySet()) {
                form.addFormDataPart(en.getKey(), en.getValue());
            }
            RequestBody body = ConnectionManager.create(Constants.IMAGE, inputStream);
            // The progress total is the stream's available() count at this point, not the
            // listener's totalFile; if that count is 0 the division gives Infinity or NaN, both of
            // which fail the below-100 test, so no progress is sent.
            long total = inputStream.available();
            CountingRequestBody countingBody = new CountingRequestBody(body, (num, totalFile) -> {
                // Example: 512 bytes written of a 2048 total gives 25.0, broadcast as "25". Values
                // of 100 or more are dropped, though a value such as 99.6 still formats as "100".
                float percent = ((float) num * 100) / total;
                Intent intent = new Intent(ActionsEnum.Percent.name());
                if (percent < 100) {
                    intent.putExtra("percent", String.format("%.0f", percent));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
            form.addFormDataPart("image", "image.png", countingBody);
            Request request = new Request.Builder().url(url).post(form.build()).build();
            client.newCall(request).enqueue(new BaseHandler<>(context, new ReceiptResponseHandler()));
        } catch (Exception ex) {
            Utils.sendError(context, ex.getMessage());
        }
    }

    /**
     * Sends only the QR data, with no image, as multipart text parts to the fixed sendqr endpoint
     * and shares ReceiptResponseHandler with send(), so both results arrive as a SendReceipt
     * broadcast carrying the returned id.
     */
    public void sendQRData(String qrdata) {
        Map<String, String> map = new HashMap<>();
        map.put("api_key", Constants.API_KEY);
        map.put("auth_key", UserInfo.AUTH_KEY);
        map.put("user_id", "" + UserInfo.USER_ID);
        map.put("qrdata", qrdata);
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> en: map.entrySet()) {
            form.addFormDataPart(en.getKey(), en.getValue());
        }
        Request request = new Request.Builder().url("https://api.mall-service.example/receipt/sendqr").post(form.build()).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new ReceiptResponseHandler()));
    }

    /**
     * The QR data is URL-encoded here before it enters the builder; the checked exception is the
     * one URLEncoder.encode declares for an unknown charset name. The handler reads the integer
     * "res" field and broadcasts it as VerifyQR.
     */
    public void verifyQRData(String qrdata) throws UnsupportedEncodingException {
        String params = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY).
                addName("qrdata").addVal(URLEncoder.encode(qrdata, "UTF-8")).
                addName("user_id").addVal(UserInfo.USER_ID).
                build();
        Request request = new Request.Builder().
                url("https://api.mall-service.example/receipt/verifyqr").
                post(RequestBody.create(Constants.FORM, params)).
                build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new HandleRouter() {
            protected void handle(Response response) throws Exception {
                String json = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject root = (JsonObject)parser.parse(json);
                JsonElement element = root.get("res");
                Intent intent = new Intent(ActionsEnum.VerifyQR.name());
                intent.putExtra("res", element.getAsInt());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }));
    }

    /**
     * The handler unwraps the "result" object, maps it onto RecWrapper and broadcasts it as
     * ValidateReceipt under "data", which requires RecWrapper to be Serializable or Parcelable for
     * putExtra to accept it.
     */
    public void validate(String receiptId, String ocrData) {
        paramsBuilder = new ParamsBuilder();
        paramsBuilder.addName("api_key").addVal(Constants.API_KEY);
        paramsBuilder.addName("receipt_id").addVal(receiptId);
        paramsBuilder.addName("user_id").addVal(UserInfo.USER_ID);
        paramsBuilder.addName("ocrdata").addVal(ocrData);
        String params = paramsBuilder.build();
        Request request = new Request.Builder().url("https://api.mall-service.example/receipt/validate").post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new HandleRouter() {
            protected void handle(Response response) throws Exception {
                String json = response.body().string();
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = (JsonObject)parser.parse(json);
                JsonElement jsonElement = jsonObject.get("result");
                // LOWER_CASE_WITH_UNDERSCORES reads a JSON key such as receipt_id into a field
                // named receiptId; confirm() serialises with the same policy, so the data it sends
                // back uses the names this parse read.
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                RecWrapper data = gson.fromJson(jsonElement, RecWrapper.class);
                Intent intent = new Intent(ActionsEnum.ValidateReceipt.name());
                intent.putExtra("data", data);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }));
    }

    /**
     * Serialises the wrapper's data with the same naming policy validate() used, then reparses it
     * into a JsonObject so it is embedded in the request as a nested object rather than as a
     * quoted string. The whole body is JSON, not form-encoded, and success is announced by a
     * ConfirmReceipt broadcast with no payload.
     */
    public void confirm(String receiptId, RecWrapper wrapper) {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        String dataJson = gson.toJson(wrapper.getData());
        JsonParser parser = new JsonParser();
        JsonObject part = (JsonObject)parser.parse(dataJson);
        JsonParamsBuilder builder = new JsonParamsBuilder();
        builder.
                addEntry("api_key", Constants.API_KEY).
                addEntry("receipt_id", receiptId).
                addEntry("user_id", UserInfo.USER_ID).
                addEntry("auth_key", UserInfo.AUTH_KEY).
                addEntry("need_confirm", wrapper.getNeedConfirm()).
                addEntry("receipt_id", wrapper.getReceiptId()).
                addEntry("data", part);
        String json = builder.build();
        Request request = new Request.Builder().
                url("https://api.mall-service.example/receipt/confirm").
                post(RequestBody.create(Constants.JSON, json)).build();
        client.newCall(request).enqueue(new BaseHandler<>(context, new HandleRouter() {
            protected void handle(Response response) throws Exception {
                Intent intent = new Intent(ActionsEnum.ConfirmReceipt.name());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }));
    }

    /**
     * Same upload as updateVideo plus progress: each listener call broadcasts a Percent value
     * without the below-100 filter used in send(), so 100 can be reported. The total again comes
     * from available(); when that count is 0 the formatted text becomes Infinity or NaN.
     */
    public void updateVideo2(InputStream inputStream) {
        Map<String, String> map = new HashMap<>();
        map.put("api_key", Constants.API_KEY);
        map.put("auth_key", UserInfo.AUTH_KEY);
        map.put("user_id", "" + UserInfo.USER_ID);
        try {
            MultipartBody.Builder form = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            for (Map.Entry<String, String> en: map.entrySet()) {
                form.addFormDataPart(en.getKey(), en.getValue());
            }
            RequestBody body = ConnectionManager.create(Constants.VIDEO, inputStream);
            long total = inputStream.available();
            CountingRequestBody countingBody = new CountingRequestBody(body, new CountingRequestBody.Listener() {
                @Override
                public void onRequestProgress(long num, long totalFile) {
                    float percent = ((float)num * 100) / total;
                    Intent intent = new Intent(ActionsEnum.Percent.name());
                    intent.putExtra("percent", String.format("%.0f", percent));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
            form.addFormDataPart("image", "image.mp4", countingBody);
            // the video upload is sent over https
            String url = "https://api.mall-service.example/video/create";
            Request request = new Request.Builder().url(url).post(form.build()).build();
            client.newCall(request).enqueue(new BaseHandler<>(context, new VideoResponseHandler()));
        } catch (Exception ex) {
            Utils.sendError(context, ex.getMessage());
        }
    }

    /**
     * Sends the video in one multipart request with no progress reporting; the file part is named
     * image though it carries video, and both video methods reply through VideoResponseHandler as
     * a SendVideo broadcast.
     */
    public void updateVideo(InputStream inputStream) {
        Map<String, String> map = new HashMap<>();
        map.put("api_key", Constants.API_KEY);
        map.put("auth_key", UserInfo.AUTH_KEY);
        map.put("user_id", "" + UserInfo.USER_ID);
        try {
            MultipartBody.Builder form = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            for (Map.Entry<String, String> en: map.entrySet()) {
                form.addFormDataPart(en.getKey(), en.getValue());
            }
            RequestBody body = ConnectionManager.create(Constants.VIDEO, inputStream);
            form.addFormDataPart("image", "image.mp4", body);
            // the video upload is sent over https
            String url = "https://api.mall-service.example/video/create";
            Request request = new Request.Builder().url(url).post(form.build()).build();
            client.newCall(request).enqueue(new BaseHandler<>(context, new VideoResponseHandler()));
        } catch (Exception ex) {
            Utils.sendError(context, ex.getMessage());
        }
    }

    /**
     * Expects the body to be a JSON array; the parsed list is stored but no broadcast is sent, so
     * callers see it only by reading the DAO.
     */
    private class LoadStatusResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(true);
            List<ReceiptStatus> list = gson.fromJson(reader, new TypeToken<List<ReceiptStatus>>(){}.getType());
            DaoUtils.writeReceiptStatusList(list);
        }
    }

    /**
     * getAsString accepts the id whether the server sends it as a JSON number or string, and the
     * value is broadcast as a string under the same key.
     */
    private class ReceiptResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject root = (JsonObject)parser.parse(json);
            JsonElement element = root.get("id");
            Intent intent = new Intent(ActionsEnum.SendReceipt.name());
            intent.putExtra("id", element.getAsString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Same shape as ReceiptResponseHandler but under the SendVideo action.
     */
    private class VideoResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            String json = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject root = (JsonObject)parser.parse(json);
            JsonElement element = root.get("id");
            Intent intent = new Intent(ActionsEnum.SendVideo.name());
            intent.putExtra("id", element.getAsString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

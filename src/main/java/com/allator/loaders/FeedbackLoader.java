/*
 * Loads the feedback categories and sends a user's feedback to the server, optionally with images
 * and a place id. Loading categories posts a form-encoded body and publishes the parsed list on
 * the default EventBus. Sending builds a multipart form, and its reply is turned into a
 * FeedbackSend local broadcast carrying the server's code. Both requests are queued, so their
 * results arrive later through BaseHandler, while exceptions thrown while the request is built are
 * passed to Utils.sendError with their message.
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
import com.allator.beans.FeedBackType;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;
import com.allator.ui.events.FeedBackEvent;
import com.allator.ui.utils.Utils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class FeedbackLoader {

    /**
     * Used to build each BaseHandler, to report errors and to reach the LocalBroadcastManager.
     */
    private Context context;
    private OkHttpClient client = ConnectionManager.getClient();

    public FeedbackLoader(Context context){
        this.context = context;
    }

    /**
     * Sends the API key and user id; unlike the other results, the category list is delivered as a
     * FeedBackEvent on EventBus, not as a broadcast.
     */
    public void loadTypes() {
        ParamsBuilder paramsBuilder = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY).addName("user_id").addVal(UserInfo.USER_ID);
        try {
            Request request = new Request.Builder().url("https://api.mall.example/request/type/list").
                    post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),paramsBuilder.build())).build();
            client.newCall(request).enqueue(new BaseHandler(context, new HandleRouter() {
                @Override
                protected void handle(Response response) throws Exception {
                    final String respBody = response.body().string();
                    // Field names map from snake_case keys, e.g. JSON type_id fills a field named
                    // typeId; dates are read with this pattern, where the trailing Z is matched as
                    // a literal character.
                    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).
                            setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
                    JsonReader jsonReader = new JsonReader(new StringReader(respBody));
                    jsonReader.setLenient(true);
                    List<FeedBackType> list = gson.fromJson(jsonReader, new TypeToken<List<FeedBackType>>(){}.getType());
                    EventBus.getDefault().post(new FeedBackEvent(list));
                }
            }));
        }catch (Exception e){
            Utils.sendError(context, e.getMessage() );
        }
    }

    /**
     * user_id is added only when USER_ID is positive and place_id only when placeId is positive,
     * so zero or a negative number leaves the field out; a null text is turned into the four
     * letters null by the string concatenation.
     */
    public void sendFeedback(String email, String text, List<InputStream> images, int categoryId, int placeId)  {

        Map params = new HashMap();
        params.put("api_key", Constants.API_KEY);
        if (UserInfo.USER_ID > 0)
            params.put("user_id", ""+UserInfo.USER_ID);
        params.put("email", email);
        params.put("type_id", ""+categoryId);
        params.put("request", ""+text);
        if (placeId > 0)
            params.put("place_id", ""+placeId);
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Each map entry becomes a plain text form part; because the map is a HashMap, the
            // parts are not in insertion order.
            Iterator<Map.Entry<String,String>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String,String> pair =  it.next();
                builder.addFormDataPart(
                        pair.getKey(), pair.getValue());
            }

            // A null list means no images; every image part has the name image and a file name
            // numbered from 1, e.g. three streams give 1.png, 2.png and 3.png.
            if (images != null) {
                for (int i = 1; i <= images.size(); i++) {
                    InputStream stream = images.get(i - 1);
                    RequestBody requestBody = ConnectionManager.create(Constants.IMAGE, stream);

                    builder.addFormDataPart(
                            "image", i + ".png", requestBody);
                }
            }

            Request request = new Request.Builder().
                    url("https://api.mall.example/request/send").
                    post(builder.build()).build();
            client.newCall(request).enqueue(new BaseHandler(context, new FeedBackResponseHandler()));
        }catch (Exception e){
            Utils.sendError(context, e.getMessage());
        }

    }

    /**
     * The reply must be a JSON object, or the cast throws inside handle; its code field is passed
     * on as the string extra code on the FeedbackSend broadcast.
     */
    private class FeedBackResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            String respBody = response.body().string();
            JsonParser parser = new JsonParser();
            JsonObject object = (JsonObject)parser.parse(respBody);
            JsonElement id = object.get("id");
            JsonElement code = object.get("code");
            Intent intent = new Intent( ActionsEnum.FeedbackSend.name());
            intent.putExtra("code", code.getAsString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

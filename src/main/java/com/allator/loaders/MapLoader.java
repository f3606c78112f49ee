/*
 * Loads a floor map and a route between two places, and downloads logo images for the places on a
 * loaded map. A floor reply is written through DaoUtils, that floor's status is updated, logo
 * downloads are started and the listener is told. A route reply is kept in memory for getRoute and
 * announced with a LoadRoute broadcast. Each logo is fetched with its own GET request, and its
 * bytes are saved onto the matching PlaceMap.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.AMap;
import com.allator.beans.PlaceLogo;
import com.allator.beans.PlaceMap;
import com.allator.beans.Point;
import com.allator.beans.RoutePoint;
import com.allator.beans.Status;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MapLoader {

    private final static String TAG = MapLoader.class.getName();
    /**
     * load and loadRoute each replace this builder with a new one that starts with the API key.
     */
    private ParamsBuilder paramsBuilder = new ParamsBuilder().
            addName("api_key").addVal(Constants.API_KEY);
    private OkHttpClient client = ConnectionManager.getClient();
    /**
     * Told once a floor map has been stored; only the one-argument constructor sets it.
     */
    private LoadListener loadListener;
    /**
     * The most recently parsed route; each route reply replaces it whole, and it stays null until
     * the first one arrives.
     */
    private List<RoutePoint> route;

    public MapLoader(){

    }

    public MapLoader(LoadListener listener){
        this.loadListener = listener;
    }

    /**
     * The floor is also handed to MapResponseHandler, since the reply is tied to its request only
     * through that handler.
     */
    public void load(final Context context, int floor) {
        Log.i(TAG, "load map floor "+floor);
        paramsBuilder = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY).addName("floor").addVal(floor);
        String params = paramsBuilder.build();

        Request request = new Request.Builder().url("https://api.mall.example/place/map").
                post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new MapResponseHandler(floor)));
    }

    /**
     * from and to are sent as given; the parsed route is stored in this loader instead of in
     * DaoUtils.
     */
    public void loadRoute(final Context context, String from, String to) {
        Log.i(TAG, "load route");
        paramsBuilder = new ParamsBuilder().
                addName("api_key").addVal(Constants.API_KEY).addName("from").addVal(from).
                addName("to").addVal(to);
        String params = paramsBuilder.build();

        Request request = new Request.Builder().url("https://api.mall.example/place/route/get").
                post(RequestBody.create(Constants.FORM, params)).build();
        client.newCall(request).enqueue(new BaseHandler(context, new RouteResponseHandler()));
    }

    private class RouteResponseHandler extends HandleRouter {
        protected void handle(Response response) throws Exception {
            final String respBody = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(respBody));
            jsonReader.setLenient(true);
            // Each point's path holds JSON text nested inside the reply, so the loop below parses
            // it a second time into Point objects and sets them as the point's path list.
            List<RoutePoint> list = gson.fromJson(jsonReader, new TypeToken<List<RoutePoint>>(){}.getType());
            for(RoutePoint point : list){
                Gson gson2 = new Gson();
                Type jsonType = new TypeToken<List<Point>>(){}.getType();
                point.setPathList(gson2.fromJson(point.getPath(), jsonType));
            }
            // Stored before the broadcast is sent, so a receiver that calls getRoute gets the new
            // list.
            MapLoader.this.route = list;
            Intent intent = new Intent( ActionsEnum.LoadRoute.name());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public List<RoutePoint> getRoute() {
        return route;
    }

    /**
     * Runs on a new thread. A first pass copies each place's logo url, position and size onto the
     * PlaceMap; a second pass queues one GET for each place whose logo has a url. HttpUrl.parse
     * returns null for a malformed url, and that place is then skipped.
     */
    public void loadPlacesLogo(final Context context, final AMap aMap) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for(PlaceMap placeMap: aMap.getPlaces()) {
                    PlaceLogo placeLogo = placeMap.getImage();
                    if (placeLogo != null) {
                        placeMap.setLogoUrl(placeLogo.getUrl());
                        placeMap.setX(placeLogo.getX());
                        placeMap.setY(placeLogo.getY());
                        placeMap.setWidth(placeLogo.getWidth());
                        placeMap.setHeight(placeLogo.getHeight());
                    }
                }

                // Every place's fields are copied in the pass above before any download is queued
                // here, and each reply handler then updates the PlaceMap object it was given.
                for (PlaceMap placeMap : aMap.getPlaces()) {
                    if (placeMap.getImage() != null && placeMap.getImage().getUrl() != null) {
                        HttpUrl url = HttpUrl.parse(placeMap.getImage().getUrl());
                        if (url != null) {
                            Request request = new Request.Builder().url(url).get().build();
                            client.newCall(request).enqueue(new BaseHandler(context, new LogoResponseHandler(placeMap)));
                        }
                    }
                }
            }
        });
        thread.start();

    }

    private class MapResponseHandler extends HandleRouter {
        /**
         * The floor this response answers, so its status is marked for that floor.
         */
        private int floor;

        private MapResponseHandler(int floor){
            this.floor = floor;
        }

        protected void handle(Response response) throws Exception {
            final String respBody = response.body().string();
            Gson gson = createGson();
            JsonReader jsonReader = new JsonReader(new StringReader(respBody));
            jsonReader.setLenient(true);
            AMap aMap = gson.fromJson(jsonReader, new TypeToken<AMap>(){}.getType());
            DaoUtils.writeMap(aMap);
            // The status name is built from the floor, e.g. floor 2 gives FLOOR2.
            DaoUtils.updateStatus(Status.TAG.valueOf("FLOOR"+floor));

            // Logos load on their own thread, so the listener is told right away and does not wait
            // for the images.
            loadPlacesLogo(context, aMap);
            loadListener.loaded(ActionsEnum.LoadMapFloor.name());
        }
    }

    /**
     * Saves the downloaded bytes on its PlaceMap and then persists that place; an error while
     * saving is printed and does not propagate out of handle.
     */
    private class LogoResponseHandler extends HandleRouter {
        private PlaceMap placeMap;

        private LogoResponseHandler(PlaceMap placeMap){
            this.placeMap = placeMap;
        }
        protected void handle(Response response) throws Exception {
            // Reads the whole image into memory as one byte array.
            final byte[] respBody = response.body().bytes();
            placeMap.setImageBytes(respBody);
            try {
                DaoUtils.updatePlaceMap(placeMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

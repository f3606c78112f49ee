/*
 * Compares the server's service status with the stored one and reloads the data sets that changed.
 * load() posts the status request; its handler asks DaoUtils.checkStatus for the changed tags and
 * passes them to update(Context, List), which works on a new thread. check() follows the same
 * route for one tag, through checkStatusByTag and update(TAG). In the list path, place categories
 * and then offers are loaded one at a time, each awaited on a CountDownLatch that a
 * LoadListenerImpl counts down, and the remaining tags are then started without waiting. Outcomes
 * are reported as CheckUpdates, as StopSplash, or as a CheckUpdates broadcast with an error extra.
 */
package com.allator.loaders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.allator.Constants;
import com.allator.beans.Status;
import com.allator.conn.ConnectionManager;
import com.allator.conn.ParamsBuilder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.handlers.BaseHandler;
import com.allator.loaders.handlers.HandleRouter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CheckUpdatesLoader implements LoadListener {

    private static String TAG = CheckUpdatesLoader.class.getName();
    private OkHttpClient client = ConnectionManager.getClient();
    private ParamsBuilder paramsBuilder;
    /**
     * offerCountDownLatch is assigned only when an update includes OFFERS and is never reset, so
     * it stays non-null on this instance for every later update.
     */
    private CountDownLatch mapCountDownLatch, offerCountDownLatch, placeCatLatch;
    /**
     * Used by update(TAG), whose thread has no context parameter of its own.
     */
    private Context context;

    public CheckUpdatesLoader(Context context) {
        // api_key is the only parameter, and both load() and check() build their request body from
        // this one builder.
        this.paramsBuilder = new ParamsBuilder().addName("api_key").addVal(Constants.API_KEY);
        this.context = context;
    }

    public void load(Context context)
    {
        // recordException here files a non-fatal report that marks the start of the status load,
        // not a real error.
        FirebaseCrashlytics.getInstance().recordException(new Exception("load status from server"));

        String params = paramsBuilder.build();

        Request.Builder request = new Request.Builder().url("https://api.mallservice.example/service/status")
                .post(RequestBody.create(Constants.FORM, params));

        client.newCall(request.build())
                .enqueue(new BaseHandler(context, new CheckUpdatesResponseHandler()));
    }

    /**
     * Sends the same request as load(); only the response handler differs, and it acts on
     * checkedTag alone.
     */
    public void check(Context context, Status.TAG checkedTag)
    {
        String params = paramsBuilder.build();

        Request.Builder request = new Request.Builder().url("https://api.mallservice.example/service/status")
                .post(RequestBody.create(Constants.FORM, params));

        client.newCall(request.build())
                .enqueue(new BaseHandler(context, new CheckUpdateByTagResponseHandler(checkedTag)));
    }

    @Override
    public void loaded(String action) {
        mapCountDownLatch.countDown();
    }

    /**
     * Only BONUS and OFFERS start a load; any other tag does nothing, and this path sends no
     * CheckUpdates broadcast. Bonuses are loaded with updateOnly set to true.
     */
    public void update(Status.TAG tag){
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (tag){
                    case BONUS:
                        Log.i(TAG, "start bonuses update");
                        new BonusesLoader().load(context, true);
                        break;
                    case OFFERS:
                        Log.i(TAG, "start offers update");
                        new OffersLoader().load(context);
                        break;
                }
            }
        }).start();
    }

    /**
     * Returns at once; the loads and broadcasts happen on the started thread.
     */
    public void update(Context context, List<Status.TAG> checkResult)
    {
        Log.i(TAG, "start updating by check result");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // place categories and offers are loaded one after another, waiting for each to finish
                if (checkResult.contains(Status.TAG.PLACE_CATEGORY)) {
                    Log.i(TAG, "start place categories update");
                    // await() has no timeout, so this thread blocks until the place categories
                    // loader's listener fires, and offers do not start before then.
                    placeCatLatch = new CountDownLatch(1);
                    new PlaceCategoriesLoader(new LoadListenerImpl(placeCatLatch)).load(context);
                    try {
                        placeCatLatch.await();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (checkResult.contains(Status.TAG.OFFERS)) {
                    offerCountDownLatch = new CountDownLatch(1);
                    Log.i(TAG, "start offers update");
                    new OffersLoader(new LoadListenerImpl(offerCountDownLatch)).load(context);
                    try {
                        offerCountDownLatch.await();
                        Log.i(TAG, "offerCountDownLatch is performed");
                        // Sent as soon as offers finish, before the loads in the loop below are
                        // started.
                        Intent intent = new Intent(ActionsEnum.CheckUpdates.name());

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // PLACE_CATEGORY and OFFERS have no case here, so they are not loaded a second
                // time. Each load below is started and not awaited, so CheckUpdates may be sent
                // before they finish.
                for (Status.TAG statusTag : checkResult){
                    switch (statusTag){
                        case GEOMES:
                            new OffersLoader().loadMessages(context);
                            break;
                        case PLACE_TYPE:
                            Log.i(TAG, "start place type update");
                            new PlaceTypesLoader(context).load();
                            break;
                        case PLACES:
                            Log.i(TAG, "start places update");
                            new PlacesLoader(context).load();
                            break;
                        case OFFER_TYPE:
                            Log.i(TAG, "start offer types update");
                            new OfferTypesLoader().load(context);
                            break;
                        case BONUS:
                            Log.i(TAG, "start bonuses update");
                            // updateOnly is true when some bonuses are already stored, which
                            // chooses writeBonuses; with none stored, writeBonuses2 runs.
                            new BonusesLoader().load(context, DaoUtils.countBonuses() > 0);
                            break;
                    }
                }

                // Covers the case where offers were not loaded, so CheckUpdates is still broadcast
                // once. When the latch exists, the broadcast above has already been sent.
                if(offerCountDownLatch == null) {
                    Intent intent = new Intent(ActionsEnum.CheckUpdates.name());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }).start();
    }

    /**
     * The error extra reports a database problem to CheckUpdates receivers. It is sent both when
     * checkStatus throws and when the per-tag check fails.
     */
    private void sendError(Context context) {
        Intent intent = new Intent(ActionsEnum.CheckUpdates.name());
        intent.putExtra("error", "Ошибка при работе с базой данных приложения.\r\n" +
                "Для восстановления работоспособности удалите данные приложения");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Bridges a loader's completion callback to a latch that an update thread is waiting on.
     */
    private class LoadListenerImpl implements LoadListener{
        CountDownLatch latch;

        public LoadListenerImpl(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public  void loaded(String action) {
            // valueOf throws IllegalArgumentException for a name that is not an ActionsEnum
            // constant, so only a known action reaches countDown.
            if(ActionsEnum.valueOf(action)!=null && latch != null)
            latch.countDown();
        }
    }

    private class CheckUpdatesResponseHandler extends HandleRouter {
        @Override
        protected void handle(Response response) throws Exception {

            String body = response.body().string();

            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setLenient(true);
            Status status = gson.fromJson(reader, Status.class);

            // Starts as an empty list. When checkStatus throws, the error broadcast is sent, then
            // update still runs with no tags and sends CheckUpdates at its end if no offers latch
            // exists.
            List<Status.TAG> tags = new ArrayList<>();
            try{
                FirebaseCrashlytics.getInstance().recordException(new Exception("check status response received. compare with stored status"));
                tags = DaoUtils.checkStatus(status);
            } catch (Exception e) {
                e.printStackTrace();
                sendError(context);
            }
            // A null result from checkStatus skips updating and ends the splash with StopSplash.
            if(tags != null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("check result is not null"));
                update(context, tags);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("check result is null"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActionsEnum.StopSplash.name()));
            }
        }
    }

    private class CheckUpdateByTagResponseHandler extends HandleRouter {
        Status.TAG checkedTag;

        public CheckUpdateByTagResponseHandler(Status.TAG checkedTag) {
            this.checkedTag = checkedTag;
        }

        @Override
        protected void handle(Response response) throws Exception {

            String body = response.body().string();

            Gson gson = createGson();
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setLenient(true);
            Status status = gson.fromJson(reader, Status.class);

            try{
                Log.i(TAG,"check status response received. compare with stored status");
                // true runs update(checkedTag) on a new thread, and false sends StopSplash. Any
                // exception thrown by checkStatusByTag becomes the error broadcast.
                if(DaoUtils.checkStatusByTag(status, checkedTag)) {
                    update(checkedTag);
                } else {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActionsEnum.StopSplash.name()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendError(context);
            }
        }
    }
}

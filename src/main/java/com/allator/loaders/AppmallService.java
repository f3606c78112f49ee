package com.allator.loaders;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.beans.Status;
import com.allator.dao.DaoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the loads screens start with startService. The action is the name of the broadcast the
 * screen then waits for; the loaders send it once their data is stored.
 */
public class AppmallService extends IntentService {

    private static final String TAG = AppmallService.class.getName();
    /**
     * The mall's floors that have a map.
     */
    public static final int FLOORS = 3;

    public AppmallService() {
        super("AppmallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The loaders outlive this service, so they get the application context.
        Context context = getApplicationContext();
        Log.i(TAG, "action " + intent.getAction());
        switch (ActionsEnum.valueOf(intent.getAction())) {
            case CheckUpdates:
                checkUpdates(context);
                break;
            case LoadBonusDetails:
                // the WB loader, whose BonusRequest broadcast BonusDetailsActivity reads
                new BonusDetailsLoaderWB(intent.getIntExtra("bonusId", 0)).load(context);
                break;
            case LoadOfferDetails:
                new OfferDetailsLoader(intent.getIntExtra("offerId", 0)).load(context);
                break;
            case LoadPlaceDetails:
                new PlaceDetailsLoader(intent.getIntExtra("placeId", 0)).load(context);
                break;
        }
    }

    /**
     * Service data first, because MainActivity's CheckUpdates receiver reads it; then the status
     * check, which stores the received versions; then the floor maps. Runs on its own thread, so
     * the waits don't hold up the other actions. The transaction types and events and the receipt
     * statuses the transactions list reads are loaded alongside.
     */
    private void checkUpdates(Context context) {
        TransactionLoader transactionLoader = new TransactionLoader();
        transactionLoader.loadTypes(context);
        transactionLoader.loadEvents(context);
        new ReceiptLoader(context).loadReceiptStatusList();
        new Thread(() -> {
            await(context, () -> new ServiceLoader(context).loadServiceData(), ActionsEnum.LoadServiceData);
            await(context, () -> new CheckUpdatesLoader(context).load(context),
                    ActionsEnum.CheckUpdates, ActionsEnum.StopSplash);
            loadMaps(context);
        }).start();
    }

    /**
     * Starts a load and waits for one of the broadcasts that end it, at most a minute (a failed
     * request sends none).
     */
    private void await(Context context, Runnable load, ActionsEnum... actions) {
        CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                latch.countDown();
            }
        };
        IntentFilter filter = new IntentFilter();
        for (ActionsEnum action : actions) filter.addAction(action.name());
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, filter);
        load.run();
        try {
            latch.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        manager.unregisterReceiver(receiver);
    }

    /**
     * Loads the map of each floor whose received version is not the loaded one. MapLoader tells
     * only its listener (LoadMapFloor); once every requested floor is stored, LoadMap goes out,
     * on which MainActivity hides the progress and redraws the map tab.
     */
    private void loadMaps(Context context) {
        Status status = DaoUtils.readStatus();
        // none stored when the status request failed
        if (status == null) return;
        List<Integer> floors = new ArrayList<>();
        for (int floor = 1; floor <= FLOORS; floor++) {
            if (status.isChanged(Status.TAG.valueOf("FLOOR" + floor))) floors.add(floor);
        }
        AtomicInteger left = new AtomicInteger(floors.size());
        for (int floor : floors) {
            new MapLoader(action -> {
                if (left.decrementAndGet() == 0) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActionsEnum.LoadMap.name()));
                }
            }).load(context, floor);
        }
    }
}

/*
 * Reuses SearchActivity's search list but returns the choice through the caller's ResultReceiver
 * instead of opening a place screen. A found place, the parking line (after the GetLift broadcast)
 * and back each send one answer and then finish. The parking line appears only when a spot number
 * is stored under "parkingNumber".
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.R;
import com.allator.beans.Place;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ParkingLoader;
import com.allator.ui.utils.Utils;

/**
 * Picks the start (isFieldFrom) or the end of a route: a found place, or the stored parking spot
 * by the lift nearest to it. The answer goes to the caller's "receiver": code 1 with placeId, or
 * with parkingNumber, parkingMapCode and parkingFloor; code 2 when the user goes back.
 */
public class RoutePointActivity extends SearchActivity {
    /**
     * Taken from the starting intent and used without a null check on every finishing path, so the
     * intent needs to carry one.
     */
    private ResultReceiver receiver;
    /**
     * Null when no spot is stored; the parking line then stays hidden.
     */
    private String parkingNumber;
    private LiftReceiver liftReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = getIntent().getParcelableExtra("receiver");
        TextView editTextSearch = findViewById(R.id.editTextSearch);
        editTextSearch.setHint(getIntent().getBooleanExtra("isFieldFrom", false) ? R.string.point_a : R.string.point_b);

        parkingNumber = Utils.loadString(this, "parkingNumber");
        if (parkingNumber != null) {
            TextView textViewParking = findViewById(R.id.textViewParking);
            textViewParking.setText(getString(R.string.my_parking, parkingNumber));
            textViewParking.setVisibility(View.VISIBLE);
            textViewParking.setOnClickListener(v -> {
                showProgress(true);
                // Asks for the lift nearest the stored spot; LiftReceiver handles the answer.
                new ParkingLoader(this).getLift(parkingNumber);
            });
        }
        liftReceiver = new LiftReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(liftReceiver, new IntentFilter(ActionsEnum.GetLift.name()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(liftReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPlaceChosen(Place place) {
        Bundle bundle = new Bundle();
        bundle.putInt("placeId", place.getId());
        receiver.send(1, bundle);
        finish();
    }

    @Override
    public void back(View view) {
        receiver.send(2, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back takes the same path as the toolbar back, so the caller gets code 2 either
        // way.
        back(null);
    }

    private class LiftReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            Bundle bundle = new Bundle();
            bundle.putString("parkingNumber", parkingNumber);
            bundle.putString("parkingMapCode", intent.getStringExtra("mapcode"));
            // The floor defaults to 0 when the answer carries none.
            bundle.putInt("parkingFloor", intent.getIntExtra("floor", 0));
            receiver.send(1, bundle);
            finish();
        }
    }
}

package com.allator.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.allator.R;
import com.allator.ui.fragments.OffersFragment;

/**
 * Offers of one place (extra "placeId"), opened from PlaceDetailsActivity, which stays below, so
 * back just finishes.
 */
public class PlaceOffersActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_items);
        ((TextView) findViewById(R.id.textViewTitle)).setText(R.string.place_offers);
        if (savedInstanceState == null) {
            OffersFragment fragment = new OffersFragment();
            Bundle args = new Bundle();
            args.putInt("placeId", getIntent().getIntExtra("placeId", 0));
            // A negative type reads every offer of the place.
            args.putInt("offerType", -1);
            args.putBoolean("hideTab", true);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.rootLayout, fragment).commit();
        }
    }
}

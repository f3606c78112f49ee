package com.allator.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.allator.R;
import com.allator.ui.fragments.BonusesFragment;

/**
 * Presents of one place (extra "placeId"), opened from PlaceDetailsActivity, which stays below,
 * so back just finishes.
 */
public class PlaceBonusActivityAero extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_items);
        ((TextView) findViewById(R.id.textViewTitle)).setText(R.string.place_presents);
        BonusesFragment fragment = new BonusesFragment();
        fragment.setPlaceId(getIntent().getIntExtra("placeId", 0));
        // Replaced on every create: the place id is not kept in saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.rootLayout, fragment).commit();
    }
}

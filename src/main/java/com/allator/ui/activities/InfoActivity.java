package com.allator.ui.activities;

import android.os.Bundle;

import com.allator.R;
import com.allator.ui.fragments.AboutFragment;

/**
 * Info screen: the about text of the service data, shown by AboutFragment.
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentLayout, new AboutFragment())
                    .commit();
        }
    }
}

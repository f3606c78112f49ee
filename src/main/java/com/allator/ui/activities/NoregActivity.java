package com.allator.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.allator.R;

/**
 * Tells a guest that the screen needs an account and leads to the registration.
 */
public class NoregActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noreg);
    }

    public void join(View view) {
        startActivity(new Intent(this, RegistrationActivity.class));
        finish();
    }
}

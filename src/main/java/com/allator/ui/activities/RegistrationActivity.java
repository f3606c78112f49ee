/*
 * Collects a phone number, sends it to UserRegLoginLoader.register, and on the Register broadcast
 * swaps the phone input for a code fragment. The number is kept in msisdn between the request and
 * the answer, so the fragment receives the same value that was sent. The answer's "registered"
 * flag picks the fragment. The RestorePassword broadcast only reports a failed SMS here.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.R;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.UserRegLoginLoader;
import com.allator.ui.fragments.SendRegCodeFragment;
import com.allator.ui.fragments.SendRegCodeFragmentSimple;
import com.allator.ui.utils.RuPhoneTextWatcher;

/**
 * Registration and login by SMS: the phone number is sent first, then a SendRegCode fragment
 * takes the code (with the profile fields for a new user).
 */
public class RegistrationActivity extends BaseActivity {

    private EditText editTextPhone;
    /**
     * The number as sent; register sets it before the request, and the code fragments receive it
     * from here.
     */
    private long msisdn;
    private RegisterReceiver registerReceiver;
    private RestorePasswordReceiver restorePasswordReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        editTextPhone = findViewById(R.id.editTextPhone);
        // The watcher formats what is typed. register strips every non-digit again, so the
        // formatting does not affect the digit count.
        editTextPhone.addTextChangedListener(new RuPhoneTextWatcher(editTextPhone));

        registerReceiver = new RegisterReceiver();
        restorePasswordReceiver = new RestorePasswordReceiver();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(registerReceiver, new IntentFilter(ActionsEnum.Register.name()));
        manager.registerReceiver(restorePasswordReceiver, new IntentFilter(ActionsEnum.RestorePassword.name()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(registerReceiver);
        manager.unregisterReceiver(restorePasswordReceiver);
        super.onDestroy();
    }

    /**
     * "+7(912)345-67-89" is sent as 79123456789; an incomplete number is not sent.
     */
    public void register(View view) {
        String digits = editTextPhone.getText().toString().replaceAll("\\D", "");
        // Exactly 11 digits are needed. For example, "+7(912)345-67" has 9 digits and is refused.
        if (digits.length() != 11) {
            showMessage(getString(R.string.notify), getString(R.string.please_enter_phone));
            return;
        }
        msisdn = Long.parseLong(digits);
        showProgress(true);
        new UserRegLoginLoader(this).register(null, msisdn);
    }

    private class RegisterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            // A missing "success" extra counts as failure.
            if (!intent.getBooleanExtra("success", false)) {
                showMessage(getString(R.string.error), getString(R.string.sms_not_sent));
                return;
            }
            // A missing "registered" extra defaults to true and takes the simple code fragment.
            // Only an explicit false leads to the full form with setRegistered(false).
            boolean registered = intent.getBooleanExtra("registered", true);
            Fragment fragment;
            if (registered) {
                SendRegCodeFragmentSimple simple = new SendRegCodeFragmentSimple();
                simple.setMsisdn(msisdn);
                fragment = simple;
            } else {
                SendRegCodeFragment full = new SendRegCodeFragment();
                full.setMsisdn(msisdn);
                full.setRegistered(false);
                fragment = full;
            }
            // Hides the phone entry so only the code fragment remains on screen.
            findViewById(R.id.layoutPhone).setVisibility(View.GONE);
            // commitAllowingStateLoss lets the swap go ahead when the broadcast arrives after the
            // activity's state was saved. It avoids an IllegalStateException, at the cost of the
            // swap possibly being lost on restore.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentLayout, fragment)
                    .commitAllowingStateLoss();
        }
    }

    private class RestorePasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            // On success nothing is shown here.
            if (!intent.getBooleanExtra("success", false)) {
                showMessage(getString(R.string.error), getString(R.string.sms_not_sent));
            }
        }
    }
}

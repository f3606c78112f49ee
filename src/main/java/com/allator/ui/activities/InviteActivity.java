/*
 * Reads a masked Russian phone number, turns its digits into a number and hands it to
 * InviteLoader. The replies come back as local broadcasts named CheckInvite and SendInvite. Two
 * receivers catch them: they are registered in onCreate and removed in onDestroy. Each request
 * shows progress, which the matching receiver hides.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.R;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.InviteLoader;
import com.allator.ui.utils.RuPhoneTextWatcher;

/**
 * Invites a friend by phone: check() shows the server's word on the number, invite() sends the
 * invitation.
 */
public class InviteActivity extends BaseActivity {

    private EditText editTextPhone;
    private TextView textViewMessage;
    private InviteLoader loader;
    private CheckReceiver checkReceiver;
    private SendReceiver sendReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        editTextPhone = findViewById(R.id.editTextPhone);
        textViewMessage = findViewById(R.id.textViewMessage);
        // The prefix is set before the watcher is attached, so the watcher does not treat it as an
        // edit.
        editTextPhone.setText("+7(");
        editTextPhone.addTextChangedListener(new RuPhoneTextWatcher(editTextPhone));
        loader = new InviteLoader(this);
        checkReceiver = new CheckReceiver();
        sendReceiver = new SendReceiver();
        // Registered for the activity's whole life rather than only while it is visible, so a
        // reply that arrives while the screen is paused still hides the progress.
        LocalBroadcastManager.getInstance(this).registerReceiver(checkReceiver, new IntentFilter(ActionsEnum.CheckInvite.name()));
        LocalBroadcastManager.getInstance(this).registerReceiver(sendReceiver, new IntentFilter(ActionsEnum.SendInvite.name()));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(checkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendReceiver);
        super.onDestroy();
    }

    /**
     * The masked "+7(916)123-45-67" as 79161234567, or 0 (with a message) when incomplete.
     */
    private long msisdn() {
        // Removing every non-digit leaves only the number. Any count other than 11 is rejected:
        // "+7(916" yields 4 digits, so the method returns 0 and no request is made.
        String digits = editTextPhone.getText().toString().replaceAll("[^0-9]", "");
        if (digits.length() != 11) {
            showMessage(getString(R.string.attention), getString(R.string.please_enter_phone));
            return 0;
        }
        // Eleven digits are at most 99999999999, which fits easily in a long.
        return Long.parseLong(digits);
    }

    public void check(View view) {
        long msisdn = msisdn();
        // A result of 0 means the number was incomplete, and msisdn() has already shown the
        // message.
        if (msisdn > 0) {
            showProgress(true);
            loader.check(msisdn);
        }
    }

    public void invite(View view) {
        long msisdn = msisdn();
        if (msisdn > 0) {
            showProgress(true);
            loader.invite(msisdn, getString(R.string.invite_text));
        }
    }

    private class CheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            // A reply with no "message" extra gives null, which leaves the TextView empty.
            textViewMessage.setText(intent.getStringExtra("message"));
        }
    }

    private class SendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            // A missing "success" extra counts as a failure.
            if (intent.getBooleanExtra("success", false)) {
                showMessage(getString(R.string.thanks), getString(R.string.invite_sent));
            } else {
                showMessage(getString(R.string.error), getString(R.string.invite_not_sent));
            }
        }
    }
}

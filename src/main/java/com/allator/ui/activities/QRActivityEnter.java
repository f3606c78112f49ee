/*
 * Takes the QR text from the field, checks it with the server, and sends it only if it is a new
 * purchase receipt. sendQr stores the trimmed text in qrdata and calls verifyQRData.
 * VerifyReceiver then either sends that same qrdata or hides the progress and explains the
 * refusal, and SendReceiver hands the new receipt id to PollDialog. Both receivers live from
 * onCreate to onDestroy.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.R;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ReceiptLoader;
import com.allator.ui.dialogs.PollDialog;
import com.allator.ui.utils.Utils;

import java.io.UnsupportedEncodingException;

/**
 * A receipt by its QR code. The code's text lands in editTextQr, where a scanner delivers it; it is
 * verified first (VerifyQR) and sent only when verifyqr answers 1, a new purchase receipt.
 */
public class QRActivityEnter extends BaseActivity {

    private EditText editTextQr;
    private ReceiptLoader loader;
    /**
     * Kept between the verify and send broadcasts. VerifyReceiver sends this text, not the field's
     * current contents, so an edit made while verifying is not what gets sent.
     */
    private String qrdata;
    private VerifyReceiver verifyReceiver;
    private SendReceiver sendReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_enter);
        editTextQr = findViewById(R.id.editTextQr);
        loader = new ReceiptLoader(this);
        verifyReceiver = new VerifyReceiver();
        sendReceiver = new SendReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(verifyReceiver, new IntentFilter(ActionsEnum.VerifyQR.name()));
        LocalBroadcastManager.getInstance(this).registerReceiver(sendReceiver, new IntentFilter(ActionsEnum.SendReceipt.name()));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(verifyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendReceiver);
        super.onDestroy();
    }

    public void sendQr(View view) {
        // Trimming makes a field of only spaces count as empty, so it is refused.
        qrdata = editTextQr.getText().toString().trim();
        if (qrdata.length() == 0) {
            showMessage(getString(R.string.attention), getString(R.string.qr_empty));
            return;
        }
        showProgress(true);
        try {
            // An encoding failure is reported through Utils.sendError rather than shown to the
            // user.
            loader.verifyQRData(qrdata);
        } catch (UnsupportedEncodingException e) {
            Utils.sendError(this, e.getMessage());
        }
    }

    private class VerifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 1 = a new purchase receipt, 2 = already registered, 3 = not a purchase.
            int res = intent.getIntExtra("res", 0);
            // Any value other than 1 ends the flow, including a missing extra read as 0. For
            // example, res 2 shows qr_registered, while res 3 or 0 shows qr_not_purchase.
            if (res == 1) {
                loader.sendQRData(qrdata);
            } else {
                hideProgress();
                showMessage(getString(R.string.attention), getString(res == 2 ? R.string.qr_registered : R.string.qr_not_purchase));
            }
        }
    }

    private class SendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the sent message; OK asks the receipt's poll, which closes this screen.
            hideProgress();
            PollDialog.afterSent(QRActivityEnter.this, intent.getStringExtra("id"));
        }
    }
}

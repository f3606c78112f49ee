/*
 * Loads one receipt's image through ReceiptLoader and shows it when the LoadReceipt broadcast
 * arrives. The receiver is registered before load is called, so an answer can't come before
 * anything listens. The progress shown in onCreate is hidden only by that receiver.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.R;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ReceiptLoader;

/**
 * Shows the photo of the receipt with the id in extra "receiptId"; the optional "title" (the
 * place) replaces the toolbar title.
 */
public class ReceiptViewActivity extends BaseActivity {

    private ReceiptReceiver receiptReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_view);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            ((TextView) findViewById(R.id.textViewTitle)).setText(title);
        }
        receiptReceiver = new ReceiptReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiptReceiver, new IntentFilter(ActionsEnum.LoadReceipt.name()));
        showProgress(true);
        // A missing "receiptId" extra loads id 0.
        new ReceiptLoader(this).load(getIntent().getIntExtra("receiptId", 0));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiptReceiver);
        super.onDestroy();
    }

    private class ReceiptReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] image = intent.getByteArrayExtra("image");
            ImageView imageView = findViewById(R.id.imageViewReceipt);
            // The extra holds the encoded image bytes, and BitmapFactory decodes the whole array
            // into the bitmap shown.
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
            hideProgress();
        }
    }
}

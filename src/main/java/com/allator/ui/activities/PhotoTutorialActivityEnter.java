package com.allator.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.allator.R;

/**
 * A new photo of a rejected receipt, the one in extra "receiptId" (a transaction's receipt, from
 * the transactions list); otherwise as PhotoTutorialActivity.
 */
public class PhotoTutorialActivityEnter extends PhotoTutorialActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.textViewTitle)).setText(R.string.rephoto);
        receiptId = String.valueOf(getIntent().getIntExtra("receiptId", 0));
    }
}

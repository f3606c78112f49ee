/*
 * Shows the sum, date and place read from a receipt photo, lets the user tick the values that are
 * right, and sends the receipt with the unticked values cleared. The data arrives as a parcelable
 * intent extra, and sections that have no value are hidden. confirm() edits that data and hands it
 * to ReceiptLoader; a local broadcast for the confirm action then leads to the sent dialog.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.allator.R;
import com.allator.beans.RecWrapper;
import com.allator.beans.ReceiptValidateRes;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ReceiptLoader;
import com.allator.ui.dialogs.PollDialog;

import java.util.ArrayList;

public class PhotoRecognizeResActivity extends BaseActivity {

    @BindView(R.id.viewSum) View viewSum;
    @BindView(R.id.viewPlace) View viewPlace;
    @BindView(R.id.viewDate) View viewDate;
    @BindView(R.id.textViewSum) TextView textViewSum;
    @BindView(R.id.textViewDate) TextView textViewDate;
    @BindView(R.id.textViewPlace) TextView textViewPlace;

    /**
     * Receipt id plus the recognised data; confirm() changes it in place before sending.
     */
    private RecWrapper recdata;
    /**
     * Tick state per field: index 0 is sum, 1 is place, 2 is date. All start unticked, and a
     * recreated screen takes them from its saved state, as its checkboxes do.
     */
    private boolean[] conf = new boolean[3];
    private ConfirmReceiver confirmReceiver;
    /** The confirm reply came while the screen was stopped; onResumeFragments tells it. */
    private boolean sent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognize_res);
        ButterKnife.bind(this);
        // The extra must be present, because every line below dereferences it.
        recdata = getIntent().getParcelableExtra("data");
        // Restores the ticks after the screen is recreated.
        if (savedInstanceState != null) conf = savedInstanceState.getBooleanArray("conf");

        // All texts are set first; sections whose value is null or empty are then hidden. The date
        // line joins the date, the "in" string and the time.
        textViewSum.setText(recdata.getData().getSumm() + " руб");
        textViewDate.setText(recdata.getData().getDate() + getString(R.string.in) + recdata.getData().getTime());
        // Only the first shop's title is shown.
        if (recdata.getData().getShop() != null && recdata.getData().getShop().size() > 0)
            textViewPlace.setText(recdata.getData().getShop().get(0).getTitle());

        if(recdata.getData().getDate()==null || recdata.getData().getDate().length()==0) viewDate.setVisibility(View.GONE);
        if(recdata.getData().getSumm()==null || recdata.getData().getSumm().length()==0) viewSum.setVisibility(View.GONE);
        if(recdata.getData().getShop()==null || recdata.getData().getShop().size()==0) viewPlace.setVisibility(View.GONE);

        confirmReceiver = new ConfirmReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.ConfirmReceipt.name());
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(confirmReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("conf", conf);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (sent) {
            sent = false;
            PollDialog.afterSent(this, recdata.getReceiptId());
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(confirmReceiver);
        super.onDestroy();
    }

    @Override
    public void back(View v) {
        // Closes the screen without sending anything.
        finish();
    }

    public void confirm(View v) {
        ReceiptLoader receiptLoader = new ReceiptLoader(this);
        int i = 0;
        // Unticked fields are cleared before sending. Example: only sum ticked gives conf = {true,
        // false, false}, so the shop list is emptied and date and time become "".
        for (boolean b : conf) {
            if (!b) {
                if (i == 0) {
                    recdata.getData().setSumm("");
                } else if (i == 1) {
                    recdata.getData().setShop(new ArrayList<ReceiptValidateRes.ShortPlace>());
                } else if (i == 2) {
                    recdata.getData().setDate("");
                    recdata.getData().setTime("");
                }
            }
            i++;
        }
        // The receipt id goes along with the edited wrapper.
        receiptLoader.confirm(recdata.getReceiptId(), recdata);
    }

    @OnClick({R.id.checkBoxSum, R.id.checkBoxDate, R.id.checkBoxPlace})
    public void confirmData(View v) {
        // Each tap flips one slot: sum maps to 0, place to 1 and date to 2, the same order
        // confirm() uses to clear values.
        switch(v.getId()) {
            case R.id.checkBoxSum:
                conf[0] = !conf[0];
                break;
            case R.id.checkBoxPlace:
                conf[1] = !conf[1];
                break;
            case R.id.checkBoxDate:
                conf[2] = !conf[2];
                break;
        }
    }

    private class ConfirmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the sent message; OK asks the receipt's poll, which closes this screen. A
            // stopped screen can't show it, so it waits for onResumeFragments.
            hideProgress();
            // isStateSaved is true after onSaveInstanceState, when a dialog commit would throw, so
            // the dialog waits.
            if (getSupportFragmentManager().isStateSaved()) sent = true;
            else PollDialog.afterSent(PhotoRecognizeResActivity.this, recdata.getReceiptId());
        }
    }
}

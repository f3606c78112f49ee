/*
 * Shows one bonus, found by bonusId in the local database. A missing bonus or place is requested
 * from AppmallService, and the matching local broadcast receiver rereads the database and calls
 * fillUI again. fillUI shows either the pay view or, for an activated bonus, setActivatedView,
 * which draws the transaction code as a barcode and runs a one-second clock on a worker thread. A
 * code entered through inputCode goes to BonusDetailsLoader, and the activation broadcast switches
 * the screen to the activated view. back picks the next screen from isFortune, wasPurchase and
 * activated.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.allator.BaseApplication;
import com.allator.R;
import com.allator.beans.BonusDetails;
import com.allator.beans.PlaceDetails;
import com.allator.beans.TransactRecordType;
import com.allator.dao.DaoUtils;
import com.allator.dao.DatabaseHelper;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;
import com.allator.loaders.BonusDetailsLoader;
import com.allator.ui.dialogs.BonusConfirmAppmallDialog;
import com.allator.ui.utils.TabEnum;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BonusTransactDetailsActivityWB extends BaseActivity {

    @BindView(R.id.textViewInfo)
    TextView textViewInfo;
    @BindView(R.id.imageViewBarcode)
    ImageView imageViewBarcode;
    @BindView(R.id.pay)
    View payView;
    private BonusLoadedReceiver receiver;
    private ActivateBonusLoadedReceiver activateBonusReceiver;
    /**
     * Primary key used for the DAO lookup, the service request and activation; it is 0 when the
     * intent carries no extra.
     */
    private int bonusId;
    private BonusDetails bonusDetails;
    private PlaceDetails placeDetails;
    private PlaceDetailsLoadedReceiver placeReceiver;
    /**
     * Class name that back passes to Class.forName; when null, back falls back to MainActivity.
     */
    private String prevActivity;
    /**
     * Decides in fillUI between the pay view and the activated view, and in back whether the next
     * screen is UserBonusActivity.
     */
    private boolean activated;
    /**
     * Comes from the intent or bundle, or from the activation broadcast's "transactionNum", and is
     * shown both as text and as a barcode.
     */
    private String transactCode;
    /**
     * When true, back simply finishes this activity.
     */
    private boolean isFortune;
    /**
     * Kept so onDestroy can cancel a barcode render that is still running.
     */
    Future barcodeFuture;
    /**
     * Persisted through BaseApplication under "wasPurchase" and cleared again in
     * moveToUserBonusActivity.
     */
    private boolean wasPurchase;
    @BindView(R.id.textViewTimer)
    TextView textViewTimer;
    /**
     * Each setActivatedView call replaces this handle with its own clock task.
     */
    Future timerFuture;
    /** Runs the barcode and the clock; shut down in onDestroy. */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Used only inside runnables posted to mHandler, so it always formats on the main thread.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_transact_details);
        ButterKnife.bind(this);
        // only BonusTransactDetailsActivity fills the shared layout's mapcode: no bare "Павильон" here
        findViewById(R.id.textViewMapcode).setVisibility(View.GONE);
        // All three receivers are registered before init, because init may already start a service
        // request whose reply must find a listener.
        receiver = new BonusLoadedReceiver();
        IntentFilter filter = new IntentFilter(ActionsEnum.LoadBonusDetails.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Created on the main thread, so every runnable the worker thread posts here runs on the
        // UI thread.
        mHandler = new Handler();
        placeReceiver = new PlaceDetailsLoadedReceiver();
        filter = new IntentFilter(ActionsEnum.LoadPlaceDetails.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(placeReceiver, filter);
        activateBonusReceiver = new ActivateBonusLoadedReceiver();
        filter = new IntentFilter(ActionsEnum.BonusActivate.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(activateBonusReceiver, filter);


        // The bundle keys match the ones written in onSaveInstanceState; a saved state takes
        // precedence over the launching intent.
        if (savedInstanceState != null) {
            bonusId = savedInstanceState.getInt("bonusId");
            prevActivity = savedInstanceState.getString("activity");
            activated = savedInstanceState.getBoolean("activated");
            transactCode = savedInstanceState.getString("transaction_num");
            isFortune = savedInstanceState.getBoolean("isFortune");
        } else {
            bonusId = getIntent().getIntExtra("bonusId", 0);
            prevActivity = getIntent().getStringExtra("activity");
            activated = getIntent().getBooleanExtra("activated", false);
            transactCode = getIntent().getStringExtra("transaction_num");
            isFortune = getIntent().getBooleanExtra("isFortune", false);

            // Remembers the last non-null caller, so a later launch without the "activity" extra
            // still returns to that screen.
            SharedPreferences sPref = getSharedPreferences("prefs", MODE_PRIVATE);
            if (prevActivity != null) {
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("prevActivityForBonusDetails", prevActivity);
                ed.apply();
            } else {
                prevActivity = sPref.getString("prevActivityForBonusDetails", null);
            }
            wasPurchase = BaseApplication.loadBoolean("wasPurchase");
        }
        // Runs only after the receivers are registered and every state field is set.
        init();
    }

    private void setActivatedView() {
        // Concatenation gives a non-null String even when transactCode is null.
        String vercode = "" + transactCode;
        View layoutVercode = findViewById(R.id.layoutVercode);
        View imageViewTitle = findViewById(R.id.imageViewTitle);
        TextView textViewVercode = findViewById(R.id.textViewVercode);
        textViewVercode.setText(vercode);
        imageViewTitle.setVisibility(View.GONE);
        layoutVercode.setVisibility(View.VISIBLE);

        TextView textViewActivatedDate = findViewById(R.id.textViewActivatedDate);
        // Always read from the launching intent; 0 means absent, so the current time is shown
        // instead.
        long activatedTime = getIntent().getLongExtra("activatedTime", 0);
        if (activatedTime == 0) {
            activatedTime = new Date().getTime();
        }
        textViewActivatedDate.setText(DateFormat.format("dd.MM.yyyy в HH:mm", activatedTime));
        payView.setVisibility(View.GONE);

        // The cast requires textViewInfo's parent to be a LinearLayout; pad16 is then applied to
        // all four margins.
        ViewGroup.MarginLayoutParams textViewInfoParams = (LinearLayout.LayoutParams) textViewInfo.getLayoutParams();
        int pixelSize = getResources().getDimensionPixelSize(R.dimen.pad16);
        textViewInfoParams.setMargins(pixelSize, pixelSize, pixelSize, pixelSize);
        textViewInfo.setLayoutParams(textViewInfoParams);

        // Render the transaction code as a CODE_128 barcode off the main thread
        barcodeFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                try {
                    // The bitmap has the same size as the requested matrix, so the two loops visit
                    // every pixel exactly once.
                    int codeWidth = getResources().getDimensionPixelSize(R.dimen.code_width);
                    int codeHeight = getResources().getDimensionPixelSize(R.dimen.code_height);
                    BitMatrix bitMatrix = multiFormatWriter.encode(vercode, BarcodeFormat.CODE_128, codeWidth, codeHeight);
                    final Bitmap bitmap = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
                    for (int i = 0; i < codeWidth; i++) {
                        for (int j = 0; j < codeHeight; j++) {
                            // Bars become black and gaps transparent, so the layout background
                            // shows between the bars.
                            bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.TRANSPARENT);
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The post can arrive after the activity is destroyed, so the view is
                            // touched only while it is alive.
                            if (!isDestroyed()) {
                                imageViewBarcode.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (WriterException e) {
                    // On an encoding failure the barcode stays empty, while the clock below is
                    // still scheduled.
                    e.printStackTrace();
                }
            }

        });

        // Both tasks share the executor's single thread, so the first tick can wait for the
        // barcode to finish. The time is taken on the worker thread and formatted on the main
        // thread, with no initial delay and a one-second period.
        timerFuture = executor.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                final Date date = new Date();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            textViewTimer.setText(sdf.format(date));
                        }
                    }
                });
            }

        }, 0, 1, TimeUnit.SECONDS);
    }

    private void init() {
        // Kept hidden until fillUI knows whether the bonus is activated.
        payView.setVisibility(View.GONE);
        try {
            // If the read throws, bonusDetails stays null and the else branch below requests the
            // bonus from the service.
            bonusDetails = DaoUtils.getDbHelper().getBonusDetailsDao().queryForId(bonusId);
        } catch (Exception e) {
            showMessage(getString(R.string.error), getString(R.string.request_to_developer));
        }
        if (bonusDetails != null) {
            try {
                // If the place read fails, placeDetails stays null and fillUI requests the place
                // instead.
                placeDetails = DaoUtils.getDbHelper().getPlaceDetailsDao().queryForId(bonusDetails.getPlaceId());
            } catch (Exception e) {
                showMessage(getString(R.string.error), getString(R.string.request_to_developer));
            }
            fillUI(bonusDetails, placeDetails);
        } else {
            // Progress stays visible until BonusLoadedReceiver hides it.
            showProgress(true);
            Intent intent = new Intent(this, AppmallService.class);
            intent.setAction(ActionsEnum.LoadBonusDetails.name());
            intent.putExtra("bonusId", bonusId);
            startService(intent);
        }
    }

    private void fillUI(final BonusDetails bonusDetails, PlaceDetails placeDetails) {
        // Without a place nothing is drawn yet; PlaceDetailsLoadedReceiver calls fillUI again once
        // the place has been loaded.
        if (placeDetails == null) {
            showProgress(true);
            Intent intent = new Intent(this, AppmallService.class);
            intent.setAction(ActionsEnum.LoadPlaceDetails.name());
            intent.putExtra("placeId", bonusDetails.getPlaceId());
            startService(intent);
        } else {
            ImageView imageViewTitle = findViewById(R.id.imageViewTitle);
            Glide.with(this).load(bonusDetails.getImage()).into(imageViewTitle);
            TextView textViewBonusTitle = findViewById(R.id.textViewBonusTitle);
            textViewBonusTitle.setText(bonusDetails.getTitle());

            String text = bonusDetails.getText();
            // A null text becomes empty so that Html.fromHtml always receives a String.
            if (text == null) {
                text = "";
            }
            textViewInfo.setText(Html.fromHtml(text));
            if (activated) {
                setActivatedView();
            } else {
                payView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must stay in step with the ones read back in onCreate.
        outState.putInt("bonusId", bonusId);
        outState.putString("activity", prevActivity);
        outState.putBoolean("activated", activated);
        outState.putString("transaction_num", transactCode);
        outState.putBoolean("isFortune", isFortune);
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops any later broadcast from touching views that are being torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(placeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activateBonusReceiver);

        // cancel(true) interrupts the workers, so no more posts reach a destroyed activity; the
        // shutdown also stops the clocks of earlier setActivatedView calls and ends the thread.
        if (timerFuture != null)
            timerFuture.cancel(true);
        if (barcodeFuture != null)
            barcodeFuture.cancel(true);
        executor.shutdownNow();

        super.onDestroy();
    }

    @Override
    public void back(View view) {
        try {
            if (isFortune)
                finish();
            else if (!wasPurchase && !activated) {
                Intent intent = new Intent(this,
                        prevActivity != null ? Class.forName(prevActivity) : MainActivity.class);
                intent.putExtra("tab", TabEnum.Presents.name());
                startActivity(intent);
                finish();
            } else {
                moveToUserBonusActivity(true);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through the same routing; back ignores its view argument.
        back(null);
    }

    /**
     * Needs placeDetails to be loaded; fillUI makes payView visible only after the place is known.
     */
    public void inputCode(View view) {
        String infoDesk1 = getString(R.string.infoDesk1);
        String infoDesk2 = getString(R.string.infoDesk2);
        // The title is compared with spaces removed and in Russian lower case, so "Info Desk"
        // becomes "infodesk" before it is checked against the two resource strings.
        String title = placeDetails.getTitle().replace(" ", "").toLowerCase(new Locale("ru"));
        boolean fromInfoDesk = title.equals(infoDesk1) || title.equals(infoDesk2);
        BonusConfirmAppmallDialog dialog = new BonusConfirmAppmallDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("price", 0);
        bundle.putBoolean("fromInfoDesk", fromInfoDesk);
        // The result arrives on a main-thread Handler; its "code" extra starts activation through
        // sendVerificationCode.
        bundle.putParcelable("receiver", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String code = resultData.getString("code");
                sendVerificationCode(code);
            }
        });

        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Resets the stored wasPurchase flag, so a later opening of this screen does not route back as
     * if a purchase had just happened.
     */
    private void moveToUserBonusActivity(boolean showActivated) {
        Intent intent = new Intent(BonusTransactDetailsActivityWB.this, UserBonusActivity.class);
        intent.putExtra("showActivated", showActivated); // переходим уже после активации
        intent.putExtra("tab", TransactRecordType.Presents.name());
        BaseApplication.storeBoolean("wasPurchase", false);
        startActivity(intent);
        finish();
    }

    /**
     * Passes every state field, plus this class's canonical name, which equals its binary name and
     * so is loadable through Class.forName as in back.
     */
    public void gotoMap(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tab", TabEnum.Map.name());
        intent.putExtra("placeId", bonusDetails.getPlaceId());
        intent.putExtra("bonusId", bonusDetails.getId());
        intent.putExtra("showBackButtonOnMap", true);
        intent.putExtra("activated", activated);
        intent.putExtra("closeDrawer", true);
        intent.putExtra("isFortune", isFortune);
        intent.putExtra("transaction_num", transactCode);
        intent.putExtra("activity", BonusTransactDetailsActivityWB.class.getCanonicalName());
        startActivity(intent);
    }

    /**
     * The progress shown here is hidden by ActivateBonusLoadedReceiver when the activation
     * broadcast arrives.
     */
    private void sendVerificationCode(String code) {
        showProgress(true);
        BonusDetailsLoader bonusDetailsLoader = new BonusDetailsLoader();
        bonusDetailsLoader.activate(this, code, bonusId);

    }

    /**
     * Rereads the bonus after the service stored it. If the bonus is still absent, the exception
     * is only logged, after progress was hidden.
     */
    private class BonusLoadedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideProgress();
                DatabaseHelper dbHelper = DaoUtils.getDbHelper();
                bonusDetails = dbHelper.getBonusDetailsDao().queryForId(bonusId);
                // A missing place does not fail here; fillUI then requests it from the service.
                placeDetails = dbHelper.getPlaceDetailsDao().queryForId(bonusDetails.getPlaceId());
                fillUI(bonusDetails, placeDetails);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rereads only the place, keyed by the bonus already held; if the place is still absent,
     * fillUI starts another request.
     */
    private class PlaceDetailsLoadedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideProgress();
                System.out.println("PlaceDetailsLoadedReceiver onReceive");
                placeDetails = DaoUtils.getDbHelper().getPlaceDetailsDao().queryForId(bonusDetails.getPlaceId());
                fillUI(bonusDetails, placeDetails);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On success it keeps the new transaction number, marks the bonus activated (kept on
     * recreation) and persists wasPurchase, so back then leads to UserBonusActivity. On failure
     * it shows the server message.
     */
    private class ActivateBonusLoadedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideProgress();
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    // The new number must be stored before setActivatedView, because that method
                    // encodes transactCode into the barcode.
                    transactCode = intent.getStringExtra("transactionNum");
                    activated = true;
                    setActivatedView();
                    wasPurchase = true;
                    BaseApplication.storeBoolean("wasPurchase", wasPurchase);
                } else {
                    showMessage(getString(R.string.error), intent.getStringExtra("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

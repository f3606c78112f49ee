/*
 * Shows one bonus and drives buying and activating it. The bonus is read by id from the local
 * database, or requested from AppmallService when no row exists yet. Results come back as local
 * broadcasts: each receiver registered in onCreate listens for one ActionsEnum action name, then
 * either re-reads rows and calls fillUI or switches the screen through setConfirmCodeEnteredUI or
 * setConfirmCodeNotEnteredUI. The wasPurchase flag is mirrored in BaseApplication storage and
 * decides whether back leads to UserBonusActivity or to the calling screen.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.allator.BaseApplication;
import com.allator.GA;
import com.allator.R;
import com.allator.beans.BonusDetails;
import com.allator.beans.BonusTransactionWB;
import com.allator.beans.Gift;
import com.allator.beans.PlaceDetails;
import com.allator.beans.ScreenName;
import com.allator.beans.ServerResult;
import com.allator.beans.TransactRecordType;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.dao.DatabaseHelper;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;
import com.allator.loaders.BonusDetailsLoaderWB;
import com.allator.loaders.FortuneLoader;
import com.allator.loaders.TransactionLoaderWB;
import com.allator.ui.dialogs.BonusAppmallDialog;
import com.allator.ui.dialogs.BonusConfirmAppmallDialog;
import com.allator.ui.utils.TabEnum;
import com.allator.ui.utils.Utils;
import com.allator.ui.views.TooltipView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * mHandler, TAG, showProgress, hideProgress and showMessage are used here but not declared in this
 * class, so they are inherited from BaseActivity.
 */
public class BonusDetailsActivity extends BaseActivity {

    /**
     * Sends the purchase request from performPay and the code activation from
     * sendVerificationCode.
     */
    private BonusDetailsLoaderWB loader;
    /**
     * Each receiver is kept in a field so that onDestroy can unregister the same instance that
     * onCreate registered.
     */
    private BonusLoadedReceiver receiver;
    private PlaceDetailsLoadedReceiver placeReceiver;
    private BonusReqLoadedReceiver bonusReqLoadedReceiver;
    private ActivateBonusLoadedReceiver activateBonusReceiver;
    private UserBonusReceiver userBonusReceiver;
    private FortuneReceiver fortuneReceiver;

    /**
     * One instance serves two steps: fillUI asks it to load the user's bonuses, and
     * UserBonusReceiver later reads that list through getBonusTransactions.
     */
    private TransactionLoaderWB transactionLoader;

    /**
     * Stays null until the database query or a load broadcast fills it. fillUI treats a null place
     * as the trigger to fetch that place.
     */
    private BonusDetails bonusDetails;
    private PlaceDetails placeDetails;
    /**
     * Only FortuneReceiver sets this, and it passes the value on to FortuneLoadActivity.
     */
    private Gift gift;

    /**
     * This is the key for every DAO lookup and service request. It defaults to 0 when the launch
     * intent has no bonusId extra.
     */
    private int bonusId;
    /**
     * Holds a fully qualified class name that back resolves with Class.forName.
     */
    private String prevActivity;
    /**
     * Set only on a fresh launch. The value exit makes back finish without starting another
     * activity.
     */
    String tab;
    /**
     * Becomes true once an activation succeeds. It is loaded from BaseApplication only on a fresh
     * launch, so after recreation it starts as false.
     */
    private boolean wasPurchase;

    /**
     * The clock shows a two-digit day and month and a four-digit year, then 24-hour hours, minutes
     * and seconds. It is formatted only inside runnables posted to mHandler.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss") ;
    /**
     * ButterKnife.bind in onCreate fills these views, so they are null before that call.
     */
    @BindView(R.id.pay)
    View payButton;
    @BindView(R.id.imageViewBarcode)
    ImageView imageViewBarcode;
    @BindView(R.id.textViewInfo)
    TextView textViewInfo;
    @BindView(R.id.tooltipViewMapButton)
    TooltipView tooltipViewMapButton;
    @BindView(R.id.tooltipLayoutMapButton)
    View tooltipLayoutMapButton;
    @BindView(R.id.imageButtonMap)
    ImageButton imageButtonMap;
    @BindView(R.id.textViewTimer)
    TextView textViewTimer;
    @BindView(R.id.textViewOpTitle)
    TextView textViewOpTitle;

    /**
     * barcodeFuture draws the barcode once, and timerFuture drives the clock. Both are set in
     * setConfirmCodeEnteredUI and cancelled in onDestroy, which also shuts their executor down.
     */
    Future barcodeFuture;
    /**
     * The barcode job and the clock ticks share one thread. The first tick therefore waits until
     * the barcode render has finished.
     */
    Future timerFuture;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * v is not used, which is why onCreate can call this with null for a fortune launch. The
     * stored detailsEntered flag is set to true and the tip is hidden.
     */
    public void removeMapButtonTip(View v) {
        Utils.storeBoolean(this, "detailsEntered", true);
        tooltipLayoutMapButton.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_details);
        // Must run after setContentView, because the bound ids are looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        // The map button, the route layout and the divider start hidden. fillUI only ever hides
        // them again.
        imageButtonMap.setVisibility(View.GONE);

        findViewById(R.id.routeLayout).setVisibility(View.GONE);
        findViewById(R.id.textViewDivider).setVisibility(View.GONE);

        // All receivers are registered before init runs, because init may start a service whose
        // result broadcast needs a listener.
        receiver = new BonusLoadedReceiver();
        IntentFilter filter = new IntentFilter(ActionsEnum.LoadBonusDetails.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The handler is created on the main thread, so runnables the executor posts to it run on
        // the UI thread.
        mHandler = new Handler();
        placeReceiver = new PlaceDetailsLoadedReceiver();
        filter = new IntentFilter(ActionsEnum.LoadPlaceDetails.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(placeReceiver, filter);
        bonusReqLoadedReceiver = new BonusReqLoadedReceiver();
        filter = new IntentFilter(ActionsEnum.BonusRequest.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(bonusReqLoadedReceiver, filter);
        activateBonusReceiver = new ActivateBonusLoadedReceiver();
        filter = new IntentFilter(ActionsEnum.BonusActivate.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(activateBonusReceiver, filter);
        userBonusReceiver = new UserBonusReceiver();
        filter = new IntentFilter(ActionsEnum.LoadBonusTransaction.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(userBonusReceiver, filter);
        fortuneReceiver = new FortuneReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(fortuneReceiver, new IntentFilter(ActionsEnum.Fortune.name()));

        // Recreation restores only bonusId and prevActivity. tab stays null and wasPurchase stays
        // false.
        if (savedInstanceState != null) {
            bonusId = savedInstanceState.getInt("bonusId");
            prevActivity = savedInstanceState.getString("activity");
        } else {
            bonusId = getIntent().getIntExtra("bonusId", 0);
            // A fortune launch marks the map tip as seen and hides it.
            if (getIntent().getBooleanExtra("isFortune", false)) {
                removeMapButtonTip(null);
            }
            prevActivity = getIntent().getStringExtra("activity");
            tab = getIntent().getStringExtra("tab");

            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

            // A caller name passed in the intent is stored in prefs. A launch without it falls
            // back to the last stored name, or to null if none was ever saved.
            if (prevActivity != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("prevActivityForBonusDetails", prevActivity);
                editor.apply();
            } else
                prevActivity = prefs.getString("prevActivityForBonusDetails", null);

            wasPurchase = BaseApplication.loadBoolean("wasPurchase");
        }

        transactionLoader = new TransactionLoaderWB();
        loader = new BonusDetailsLoaderWB();
        // The event name carries the id; for example, bonusId 42 gives BonusPage_42.
        GA.sendScreenEvent(ScreenName.BonusPage.name() + "_" + bonusId);

        init();
    }

    /**
     * A query exception shows an error dialog and leaves bonusDetails null. That null then leads
     * to the service request below.
     */
    private void init() {
        try {
            bonusDetails = DaoUtils.getDbHelper().getBonusDetailsDao().queryForId(bonusId);
        } catch (Exception e) {
            showMessage(getString(R.string.error), getString(R.string.request_to_developer));
        }
        if (bonusDetails != null) {
            try {
                placeDetails = DaoUtils.getDbHelper().getPlaceDetailsDao().queryForId(bonusDetails.getPlaceId());
            } catch (Exception e) {
                showMessage(getString(R.string.error), getString(R.string.request_to_developer));
            }
            fillUI(bonusDetails, placeDetails);
        } else {
            // While progress shows, BonusLoadedReceiver picks up from here by reading the row the
            // service stored.
            showProgress(true);

            Intent intent = new Intent(this, AppmallService.class);
            intent.setAction(ActionsEnum.LoadBonusDetails.name());
            intent.putExtra("bonusId", bonusId);
            startService(intent);
        }
    }

    /**
     * b must not be null. When there is no place row, the method only requests LoadPlaceDetails;
     * PlaceDetailsLoadedReceiver calls back here once the row exists.
     */
    private void fillUI(final BonusDetails b, final PlaceDetails p) {
        if (p == null) {
            showProgress(true);

            Intent intent = new Intent(this, AppmallService.class);
            intent.setAction(ActionsEnum.LoadPlaceDetails.name());
            intent.putExtra("placeId", b.getPlaceId());
            startService(intent);
        } else {
            // The mapcode field falls back to the place number when the place has no mapcode.
            ImageView imageView = findViewById(R.id.imageViewTitle);
            Glide.with(this).load(b.getImage()).into(imageView);
            ((TextView) findViewById(R.id.textViewBonusTitle)).setText(b.getTitle());
            ((TextView) findViewById(R.id.textViewPlaceTitle)).setText(p.getTitle());
            ((TextView) findViewById(R.id.textViewMapcode)).setText(p.getMapcode() == null ? p.getPlaceNum() : p.getMapcode());
            ((TextView) findViewById(R.id.textViewWorkTime)).setText(p.getHours());
            ((TextView) findViewById(R.id.textViewPrice)).setText(b.getPrice() + "");
            // Bonus type id 3 shows the try_lucky title and hides the route controls. performPay
            // sends the same type to FortuneLoader.
            if (b.getBonusTypeId() == 3) {
                textViewOpTitle.setText(getString(R.string.try_lucky));
                hideRouteLayout();
            } else {
                // The price is appended only when the pay string contains a hyphen. For example, a
                // price of 150 makes the title end in 150.
                String text = getString(R.string.pay);
                if (text.contains("-"))
                    text += b.getPrice();
                textViewOpTitle.setText(text);
            }

            // Text that contains a line break is shown as plain text. Any other text is parsed as
            // HTML with clickable links, and Linkify also turns bare addresses into links.
            String t = b.getText();
            if (t.contains("\n"))
                textViewInfo.setText(t);
            else {
                textViewInfo.setText(Html.fromHtml(b.getText()));
                textViewInfo.setMovementMethod(LinkMovementMethod.getInstance());
                Linkify.addLinks(textViewInfo, Linkify.ALL);
            }

            // Only a user with a non-null AUTH_KEY loads transactions. UserBonusReceiver then
            // checks whether this bonus is among them.
            if (UserInfo.AUTH_KEY != null) {
                showProgress(true);
                transactionLoader.loadUserBonus(BonusDetailsActivity.this, false);
            }

            // A place without a mapcode has no route to offer.
            if (p.getMapcode() == null) {
                hideRouteLayout();
            }

            // This step comes last, so a zero price shows the get label in place of the type 3 or
            // pay title set above.
            if (b.getPrice() == 0) {
                textViewOpTitle.setText(getString(R.string.get));
            }
        }
    }

    void hideRouteLayout() {
        imageButtonMap.setVisibility(View.GONE);
        findViewById(R.id.routeLayout).setVisibility(View.GONE);
        findViewById(R.id.textViewDivider).setVisibility(View.GONE);
    }

    /**
     * Only bonusId and prevActivity are saved. The bonus and place rows are read again from the
     * database in init.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bonusId", bonusId);
        outState.putString("activity", prevActivity);
    }

    /**
     * Unregisters all six receivers, cancels both futures with interruption and stops the executor
     * before calling super. After this, no late broadcast or tick reaches the views.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(placeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bonusReqLoadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activateBonusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userBonusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fortuneReceiver);
        if (timerFuture != null)
            timerFuture.cancel(true);
        if (barcodeFuture != null)
            barcodeFuture.cancel(true);
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * When wasPurchase is set, back goes to UserBonusActivity. Otherwise, unless tab is exit, it
     * starts prevActivity, or MainActivity if that is null, on the Presents tab with the map back
     * button and routing turned off.
     */
    @Override
    public void back(View v) {

        try {
            if (wasPurchase) {
                moveToUserBonusActivity(true);
            } else {
                if (tab == null || !tab.equals("exit")) {
                    Intent intent = new Intent(this, prevActivity != null ? Class.forName(prevActivity) : MainActivity.class);
                    intent.putExtra("tab", TabEnum.Presents.name());
                    intent.putExtra("showBackButtonOnMap", false);
                    intent.putExtra("routeTo", false);
                    startActivity(intent);
                }
            }
            // finish runs on every path that does not throw. A prevActivity name that cannot be
            // resolved throws ClassNotFoundException, which is printed, and the activity stays
            // open.
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes the system back key through back, so both exits follow the same rules.
     */
    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * With no AUTH_KEY, the method stores the bonus id under bonusIdAfterLogin, opens MainActivity
     * and finishes.
     */
    public void pay(View v) {
        if (UserInfo.AUTH_KEY != null)
            performPay();
        else {
            Intent intent = new Intent(this, MainActivity.class);
            Utils.storeInt(this, "bonusIdAfterLogin", bonusId);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Does nothing while bonusDetails is null. A positive price asks for confirmation in a dialog
     * first; a zero or negative price sends the request straight away.
     */
    private void performPay() {
        if (bonusDetails != null) {
            if (bonusDetails.getPrice() > 0) {
                final BonusAppmallDialog dialog = new BonusAppmallDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("price", bonusDetails.getPrice());
                bundle.putString("caption", getString(R.string.do_pay));
                bundle.putString("description", getString(R.string.pay_info));
                bundle.putString("okTitle", getString(R.string.pay));
                bundle.putString("cancelTitle", getString(R.string.cancel));
                dialog.setArguments(bundle);
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BonusDetailsActivity.this.showProgress(true);
                        // Type 3 loads a fortune gift, which FortuneReceiver handles. Every other
                        // type sends a bonus request.
                        if (bonusDetails.getBonusTypeId() == 3) {
                            Log.w(TAG, "loadFortuneGift");
                            new FortuneLoader().loadFortuneGift(getApplicationContext());
                        } else
                            BonusDetailsActivity.this.loader.request(BonusDetailsActivity.this.getApplicationContext(), bonusDetails.getId());
                        dialog.dismiss();
                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Each dialog gets its own fragment tag ("1", "2" and "3") in the fragment
                // manager.
                dialog.show(getSupportFragmentManager(), "1");
            } else {
                showProgress(true);
                loader.request(getApplicationContext(), bonusDetails.getId());
            }
        }
    }

    /**
     * Opens the map tab focused on this place. It passes this class's canonical name as the
     * activity extra, which is the same extra that onCreate reads into prevActivity.
     */
    public void gotoMap(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tab", TabEnum.Map.name());
        intent.putExtra("placeId", bonusDetails.getPlaceId());
        intent.putExtra("bonusId", bonusDetails.getId());
        intent.putExtra("showBackButtonOnMap", true);
        intent.putExtra("activity", BonusDetailsActivity.class.getCanonicalName());
        startActivity(intent);
    }

    /**
     * ButterKnife binds this to a click on routeLayout. It matches gotoMap but also sets routeTo,
     * and it needs bonusDetails to be loaded.
     */
    @Override
    @OnClick(R.id.routeLayout)
    protected void routeTo() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tab", TabEnum.Map.name());
        intent.putExtra("routeTo", true);
        intent.putExtra("placeId", bonusDetails.getPlaceId());
        intent.putExtra("bonusId", bonusDetails.getId());
        intent.putExtra("showBackButtonOnMap", true);
        intent.putExtra("activity", BonusDetailsActivity.class.getCanonicalName());
        startActivity(intent);
    }

    /**
     * Shows progress until the activation result arrives in ActivateBonusLoadedReceiver.
     */
    private void sendVerificationCode(String code) {
        showProgress(true);
        loader.activate(BonusDetailsActivity.this, code, bonusId);
    }

    /**
     * First broadcasts OpenUserMenu with openDrawer, then clears the stored wasPurchase so a
     * relaunch does not redirect again. It then opens the Presents tab of UserBonusActivity and
     * finishes. showActivatedMessage is passed on as showActivated.
     */
    private void moveToUserBonusActivity(boolean showActivatedMessage) {
        Intent intent = new Intent(ActionsEnum.OpenUserMenu.name());
        intent.putExtra("openDrawer", true);
        LocalBroadcastManager.getInstance(BonusDetailsActivity.this).sendBroadcast(intent);

        intent = new Intent(BonusDetailsActivity.this, UserBonusActivity.class);
        intent.putExtra("tab", TransactRecordType.Presents.name());
        intent.putExtra("showActivated", showActivatedMessage);

        BaseApplication.storeBoolean("wasPurchase", false);
        startActivity(intent);
        finish();
    }

    /**
     * Switches to the activated state: it shows the transaction number, a timestamp taken from the
     * device clock at this moment, the barcode and a ticking clock, and it hides the pay button.
     */
    private void setConfirmCodeEnteredUI(final String transactionNum) {
        View layoutVercode = findViewById(R.id.layoutVercode);
        View imageViewTitle = findViewById(R.id.imageViewTitle);
        TextView textViewVercode = findViewById(R.id.textViewVercode);
        ((TextView) findViewById(R.id.textViewActivatedDate)).setText(DateFormat.format("dd.MM.yyyy в HH:mm", new Date().getTime()));
        textViewVercode.setText(transactionNum);
        imageViewTitle.setVisibility(View.GONE);
        layoutVercode.setVisibility(View.VISIBLE);
        payButton.setVisibility(View.GONE);

        // Adds pad16 margins on all four sides of the info text once the title image is hidden.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textViewInfo.getLayoutParams();
        int pad = getResources().getDimensionPixelSize(R.dimen.pad16);
        params.setMargins(pad, pad, pad, pad);
        textViewInfo.setLayoutParams(params);

        // Render the transaction number as a CODE_128 barcode off the UI thread
        barcodeFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                // Each matrix cell becomes one black or white pixel. For example, a 600 by 200
                // area means 120000 setPixel calls, which is why this runs on the executor.
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                try {
                    int width = BonusDetailsActivity.this.getResources().getDimensionPixelSize(R.dimen.code_width);
                    int height = BonusDetailsActivity.this.getResources().getDimensionPixelSize(R.dimen.code_height);
                    BitMatrix bitMatrix = multiFormatWriter.encode(transactionNum, BarcodeFormat.CODE_128, width, height);
                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }

                    // The bitmap is handed to the UI thread. The isDestroyed check skips it if the
                    // activity has gone by the time the render finishes.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed())
                                imageViewBarcode.setImageBitmap(bitmap);
                        }
                    });
                } catch (WriterException e) {
                    // If encoding fails with a WriterException, the error is printed and the
                    // barcode image stays empty.
                    e.printStackTrace();
                }
            }
        });


        // Starts at once and repeats every second. Each tick reads the time on the executor thread
        // and formats it on the UI thread.
        timerFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                final Date date = new Date();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed())
                            textViewTimer.setText(sdf.format(date)
                        );
                    }
                });
            }
        }, 0, 1, TimeUnit.SECONDS);

        // This is persisted so that a later launch loads it in onCreate, and back then leads to
        // UserBonusActivity.
        wasPurchase = true;
        BaseApplication.storeBoolean("wasPurchase", wasPurchase);
    }

    /**
     * Hides the price and sets the input_confirm_code title. It stores whatever wasPurchase holds
     * at that moment; only the reject path sets it to false beforehand.
     */
    private void setConfirmCodeNotEnteredUI() {
        findViewById(R.id.textViewPrice).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textViewOpTitle)).setText(R.string.input_confirm_code);

        BaseApplication.storeBoolean("wasPurchase", wasPurchase);

        // Replaces any earlier click handling on the button, so from here a tap opens the
        // confirm-code dialog instead of paying again.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String infoDesk1 = getString(R.string.infoDesk1);
                String infoDesk2 = getString(R.string.infoDesk2);
                // The place title has its spaces removed and is lowercased under the Russian
                // locale, then compared with the two info-desk strings. placeDetails must already
                // be loaded.
                String placeTitleNorm = placeDetails.getTitle().replace(" ", "").toLowerCase(new Locale("ru"));

                final BonusConfirmAppmallDialog dialog = new BonusConfirmAppmallDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("price", bonusDetails.getPrice());
                bundle.putBoolean("fromInfoDesk", placeTitleNorm.equals(infoDesk1) || placeTitleNorm.equals(infoDesk2));
                // The Handler is created on the main thread, so the code reaches
                // sendVerificationCode there. The code is passed on exactly as it was received.
                bundle.putParcelable("receiver", new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        sendVerificationCode(resultData.getString("code"));
                    }
                });
                dialog.setArguments(bundle);
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Cancelling leaves for the bonus list without the activated message.
                        moveToUserBonusActivity(false);
                    }
                });
                dialog.show(getSupportFragmentManager(), "2");
            }
        });
    }

    /**
     * Runs after the service has loaded the bonus. It re-reads both rows, and if the place row is
     * still missing, fillUI requests it. Any exception, including one from a missing bonus row, is
     * caught and printed.
     */
    private class BonusLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideProgress();
                DatabaseHelper dbhelper = DaoUtils.getDbHelper();
                bonusDetails = dbhelper.getBonusDetailsDao().queryForId(bonusId);
                placeDetails = dbhelper.getPlaceDetailsDao().queryForId(bonusDetails.getPlaceId());
                fillUI(bonusDetails, placeDetails);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-reads the place for the current bonus and fills the screen again. It needs bonusDetails
     * to be set already.
     */
    private class PlaceDetailsLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                System.out.println("PlaceDetailsLoadedReceiver onReceive");
                DatabaseHelper dbhelper = DaoUtils.getDbHelper();
                placeDetails = dbhelper.getPlaceDetailsDao().queryForId(bonusDetails.getPlaceId());
                fillUI(bonusDetails, placeDetails);
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A result of 1 with an activated value of 1 shows the activated state. A result of 1 with any
     * other activated value asks for a confirmation code. Any other result shows the
     * bonus_not_paid error.
     */
    private class BonusReqLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideProgress();
                ServerResult result = intent.getParcelableExtra("result");

                if (result.getResult() == 1) {
                    if (result.getActivated() == 1) {
                        setConfirmCodeEnteredUI(result.getTransactionNum());
                    } else {
                        final BonusConfirmAppmallDialog dialog = new BonusConfirmAppmallDialog();
                        Bundle bundle = new Bundle();
                        bundle.putInt("price", bonusDetails.getPrice());
                        bundle.putParcelable("receiver", new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                String code = resultData.getString("code");
                                // A null or empty code is ignored, so no activation request is
                                // sent for it.
                                if (code != null && code.length() > 0)
                                    sendVerificationCode(resultData.getString("code"));
                            }
                        });
                        dialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                moveToUserBonusActivity(false);
                            }
                        });
                        // Rejecting clears wasPurchase and switches to the confirm-code state, so
                        // the pay button reopens the code dialog later.
                        dialog.setRejectListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                wasPurchase = false;
                                setConfirmCodeNotEnteredUI();
                            }
                        });
                        dialog.setArguments(bundle);
                        dialog.show(getSupportFragmentManager(), "3");
                    }
                } else {
                    showMessage(getString(R.string.error), getString(R.string.bonus_not_paid));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing result extra reads as false and leads to the confirm-code state.
     */
    private class ActivateBonusLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideProgress();
                boolean result = intent.getBooleanExtra("result", false);

                if (result) {
                    setConfirmCodeEnteredUI(intent.getStringExtra("transactionNum"));
                } else {
                    setConfirmCodeNotEnteredUI();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans the loaded transactions for the first one whose bonus id matches bonusId. A match
     * switches the screen to the confirm-code state; a null list or no match leaves the screen as
     * it is.
     */
    private class UserBonusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();

            List<BonusTransactionWB> bonusTransactions = transactionLoader.getBonusTransactions();

            BonusTransactionWB currBonus = null;
            if (bonusTransactions != null) {
                for (BonusTransactionWB bonus : bonusTransactions) {
                    if (bonus.getBonusId() == bonusId) {
                        currBonus = bonus;
                        break;
                    }
                }
            }
            if (currBonus != null) {
                setConfirmCodeNotEnteredUI();
            }
        }
    }

    /**
     * Passes the received gift and the bonus id to FortuneLoadActivity and then finishes.
     * bonusDetails must already be loaded.
     */
    private class FortuneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            gift = intent.getParcelableExtra("gift");
            Log.w(TAG, "start fortune load activity");
            Intent newIntent = new Intent(BonusDetailsActivity.this, FortuneLoadActivity.class);
            newIntent.putExtra("bonusId", bonusDetails.getId());
            newIntent.putExtra("gift", gift);
            startActivity(newIntent);
            finish();
        }
    }
}

/*
 * Shows one offer and its place from the local database by offer id, and asks a background service
 * to load any row that is missing. The offer id and the screen to return to come from saved state,
 * otherwise from the intent, with shared preferences as a fallback. init reads the offer and
 * fillUI reads the place; each starts the service with a load action when its row is absent. Two
 * local broadcast receivers, registered in onCreate and removed in onDestroy, read the database
 * again when the service signals a load and call fillUI once more. back() reopens the previous
 * screen by class name, and the map, route and jump actions start other screens with the offer's
 * ids.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.allator.GA;
import com.allator.R;
import com.allator.beans.OfferDetails;
import com.allator.beans.PlaceDetails;
import com.allator.beans.ScreenName;
import com.allator.dao.DaoUtils;
import com.allator.dao.DatabaseHelper;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;
import com.allator.ui.utils.TabEnum;
import com.allator.ui.utils.Utils;
import com.allator.ui.views.TooltipView;

public class OfferDetailsActivity extends BaseActivity{

    @BindView(R.id.tooltipViewMapButton) TooltipView tooltipViewMapButton;
    @BindView(R.id.tooltipLayoutMapButton) View tooltipLayoutMapButton;
    @BindView(R.id.imageButtonMap) ImageButton imageButtonMap;
    @BindView(R.id.imageViewTitle) ImageView toolbarTitle;

    /**
     * The receivers are held in fields so that onDestroy unregisters the same instances.
     */
    private OffersLoadedReceiver receiver;
    private PlaceDetailsLoadedReceiver placeReceiver;

    private OfferDetails offerDetails;
    /**
     * 0 means no id is known; onCreate then falls back to the stored id.
     */
    private int offerId;
    /**
     * Fully qualified class name of the screen to return to; back() loads it with Class.forName.
     */
    private String prevActivity;
    /**
     * The tab to open on return; the value "exit" makes back() only finish.
     */
    private String tab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_details);
        ButterKnife.bind(this);
        // The map button, route row and divider start out hidden.
        imageButtonMap.setVisibility(View.GONE);
        findViewById(R.id.routeLayout).setVisibility(View.GONE);
        findViewById(R.id.textViewDivider).setVisibility(View.GONE);
        // The receivers are registered before init() runs, so the broadcast for any load that init
        // or fillUI starts finds them.
        receiver = new OffersLoadedReceiver();
        IntentFilter offerFilter = new IntentFilter(ActionsEnum.LoadOfferDetails.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, offerFilter);

        placeReceiver = new PlaceDetailsLoadedReceiver();
        IntentFilter placeFilter = new IntentFilter(ActionsEnum.LoadPlaceDetails.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(placeReceiver, placeFilter);

        Log.i(TAG, "OfferDetailsActivity oncreate");
        // Restored state takes precedence over the intent.
        if (savedInstanceState != null) {
            offerId = savedInstanceState.getInt("offerId");
            prevActivity = savedInstanceState.getString("activity");
            tab = savedInstanceState.getString("tab");
        } else {
            offerId = getIntent().getIntExtra("offerId", 0);
            prevActivity = getIntent().getStringExtra("activity");
            tab = getIntent().getStringExtra("tab");
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            // An intent with no offer id (0) reuses the last id saved in preferences, which
            // onDestroy also writes.
            if (offerId == 0) offerId = prefs.getInt("offerIdForOfferDetails", 0);
            // When the caller names the previous screen, that name and the id are stored for later
            // launches that lack them; otherwise the stored name is used, and it may be null.
            if (prevActivity != null) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("prevActivityForOfferDetails", prevActivity);
                ed.putInt("offerIdForOfferDetails", offerId);
                ed.apply();
            } else {
                prevActivity = prefs.getString("prevActivityForOfferDetails", null);
            }
        }
        // The event name joins the screen name and the id; id 42 gives OfferPage_42.
        GA.sendScreenEvent(ScreenName.OfferPage.name() + "_" + offerId);
        init();
    }

    private void init() {

        // If the query throws, an error is shown and offerDetails keeps its old value, which is
        // null on first use, so the service is then asked to load the offer.
        try {
            offerDetails = DaoUtils.getDbHelper().getOfferDetailsDao().queryForId(offerId);
        } catch (Exception e) {
            showMessage(getString(R.string.error), getString(R.string.request_to_developer));
        }

        if (offerDetails != null) {

            PlaceDetails place = null;
            try {
                // If the place query throws, place stays null and fillUI asks the service for the
                // place.
                place = DaoUtils.getDbHelper().getPlaceDetailsDao().queryForId(offerDetails.getPlaceId());
            } catch (Exception e) {
                showMessage(getString(R.string.error), getString(R.string.request_to_developer));
            }
            fillUI(offerDetails, place);
        } else {
            // The progress indicator stays until one of the receivers hides it.
            showProgress(true);
            Intent intent = new Intent(this, AppmallService.class);
            intent.setAction(ActionsEnum.LoadOfferDetails.name());
            intent.putExtra("offerId", offerId);
            startService(intent);
        }
    }

    /**
     * Without a place, this only requests that place and stops; the place receiver calls back here
     * once the row is stored. With a place, it fills the texts and sets the jump button.
     */
    private void fillUI(OfferDetails od, PlaceDetails pd) {

        if (pd == null) {
            showProgress(true);
            Intent intent = new Intent(this, AppmallService.class);
            intent.setAction(ActionsEnum.LoadPlaceDetails.name());
            intent.putExtra("placeId", od.getPlaceId());
            startService(intent);
        } else {
            if (od.getImage() != null)
                Glide.with(this).load(od.getImage()).into(toolbarTitle);

            ((TextView) findViewById(R.id.textViewOfferTitle)).setText(od.getTitle());
            ((TextView) findViewById(R.id.textViewValidDate)).setText(String.format("с %s по %s",
                    od.getPeriodFromStr(), od.getPeriodToStr()));

            TextView t;
            t = findViewById(R.id.textViewPlaceTitle);
            if (t != null)
                t.setText(od.getPlaceTitle());

            // Keeps the view's current text and appends the offer's map code, or the place number
            // when the offer has none.
            t = findViewById(R.id.textViewMapcode);
            if (t != null)
                t.setText(t.getText()+" "+(od.getMapcode()==null ? pd.getPlaceNum() : od.getMapcode()));

            t = findViewById(R.id.textViewWorkTime);
            if (t != null)
                t.setText(od.getHours());

            t = findViewById(R.id.textViewInfo);
            // The offer text is HTML. LinkMovementMethod makes its links clickable, and
            // Linkify.ALL also turns web addresses, emails, phone numbers and map addresses into
            // links.
            t.setText(Html.fromHtml(od.getText()));
            t.setMovementMethod(LinkMovementMethod.getInstance());
            Linkify.addLinks(t, Linkify.ALL);
            findViewById(R.id.offerDetailsToolBar).invalidate();

            View v = findViewById(R.id.layoutJump);
            // The bonus id chooses the button label: 0 is parking, a negative id is invite, and
            // any other positive id is a bonus. Integer.MAX_VALUE leaves the layout as it is.
            // jumpTo follows the same mapping.
            if(od.getBonusId()!=Integer.MAX_VALUE) {
                v.setVisibility(View.VISIBLE);
                Button b = findViewById(R.id.buttonJump);
                if (od.getBonusId() == 0) {
                    b.setText(getString(R.string.jump_to_parking));
                } else if (od.getBonusId() < 0) {
                    b.setText(getString(R.string.jump_to_invite));
                } else if (od.getBonusId() != Integer.MAX_VALUE) {
                    b.setText(getString(R.string.jump_to_bonus));
                }
            }

        }
    }

    /**
     * On the offer-loaded broadcast, reads the offer and its place again and refills the screen.
     * Any exception, including a missing offer, is only printed, and the progress indicator then
     * stays shown.
     */
    private class OffersLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                DatabaseHelper dh = DaoUtils.getDbHelper();
                offerDetails = dh.getOfferDetailsDao().queryForId(offerId);
                PlaceDetails placeDetails = dh.getPlaceDetailsDao().queryForId(offerDetails.getPlaceId());
                fillUI(offerDetails, placeDetails);
                hideProgress();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hides progress first, then reads the place for the current offer again; if the place is
     * still absent, fillUI starts another place load.
     */
    private class PlaceDetailsLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                hideProgress();
                System.out.println("PlaceDetailsLoadedReceiver onReceive");
                PlaceDetails placeDetails = DaoUtils.getDbHelper().getPlaceDetailsDao().
                        queryForId(offerDetails.getPlaceId());
                fillUI(offerDetails, placeDetails);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the "detailsEntered" flag and hides the map-button tip.
     */
    public void removeMapButtonTip(View v) {
        Utils.storeBoolean(OfferDetailsActivity.this, "detailsEntered", true);
        tooltipLayoutMapButton.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("offerId", offerId);
        outState.putString("activity", prevActivity);
        outState.putString("tab", tab);
    }

    @Override
    public void onDestroy() {
        // After unregistering, the offer id is stored so that a later launch without an id reopens
        // this offer.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(placeReceiver);
        super.onDestroy();
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("offerIdForOfferDetails", offerId);
        ed.apply();
    }

    /**
     * Unless tab is "exit", starts prevActivity (MainActivity when it is null) with the tab, which
     * defaults to Offers. A class name that fails to load skips the start. Either way the screen
     * finishes.
     */
    @Override
    public void back(View v) {
        try {
            if(tab==null || !tab.equals("exit")) {
                Intent intent = new Intent(this, prevActivity == null ? MainActivity.class : Class.forName(prevActivity));
                intent.putExtra("tab", tab == null ? TabEnum.Offers.name() : tab);
                startActivity(intent);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * Opens MainActivity's map tab on this offer's place, with this class's name as the screen to
     * return to; offerDetails must already be loaded.
     */
    public void gotoMap(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tab", TabEnum.Map.name());
        intent.putExtra("placeId", offerDetails.getPlaceId());
        intent.putExtra("offerId", offerDetails.getId());
        intent.putExtra("showBackButtonOnMap",true);
        intent.putExtra("activity", OfferDetailsActivity.class.getCanonicalName());
        Log.i(TAG, "activity: "+OfferDetailsActivity.class.getCanonicalName());
        startActivity(intent);
    }

    /**
     * Bound by ButterKnife to clicks on routeLayout. Same as gotoMap, but it also sets the routeTo
     * flag.
     */
    @Override
    @OnClick(R.id.routeLayout)
    protected void routeTo() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tab", TabEnum.Map.name());
        intent.putExtra("routeTo", true);
        intent.putExtra("placeId", offerDetails.getPlaceId());
        intent.putExtra("offerId", offerDetails.getId());
        intent.putExtra("showBackButtonOnMap",true);
        intent.putExtra("activity", OfferDetailsActivity.class.getCanonicalName());
        startActivity(intent);
    }

    /**
     * Parking and bonus targets finish this screen, while invite leaves it on the stack.
     * Integer.MAX_VALUE does nothing.
     */
    public void jumpTo(View v) {
        if(offerDetails.getBonusId()==0) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tab", TabEnum.Parking.name());
            startActivity(intent);
            finish();
        } else if(offerDetails.getBonusId()<0) {
            Intent intent = new Intent(this, InviteActivity.class);
            startActivity(intent);
        } else if(offerDetails.getBonusId()!=Integer.MAX_VALUE) {
            Intent intent = new Intent(this, BonusDetailsActivity.class);
            intent.putExtra("bonusId", offerDetails.getBonusId());
            intent.putExtra("activity",OfferDetailsActivity.class.getCanonicalName());
            startActivity(intent);
            finish();
        }
    }

}

/*
 * Runs the app's main screen: a left menu drawer, a right login drawer for guests, and content
 * screens that view objects place into rootLayout and toolBarLayout through setFragment. onCreate
 * builds those views and the menu and registers local broadcast receivers. Each onStart runs init,
 * which either starts the tutorial for a new device or starts the CheckUpdates service, whose done
 * broadcast shows Presents on the first run and routes any pending push. onNewIntent turns intent
 * extras or stored after-login targets into a screen. A back press passes through inappRating to
 * finish, which returns to the activity named in prevActivityName, closes, or broadcasts Exit.
 */
package com.allator.ui.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.jmolsmobile.landscapevideocapture.VideoCaptureActivity;
import com.jmolsmobile.landscapevideocapture.configuration.CaptureConfiguration;
import com.jmolsmobile.landscapevideocapture.configuration.PredefinedCaptureConfigurations;
import com.allator.GA;
import com.allator.R;
import com.allator.beans.MenuRecord;
import com.allator.beans.MenuRecordType;
import com.allator.beans.PushMessage;
import com.allator.beans.ServiceData;
import com.allator.beans.Status;
import com.allator.beans.UserInfo;
import com.allator.conn.ConnectionManager;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;
import com.allator.loaders.ReceiptLoader;
import com.allator.loaders.handlers.HandleRouter;
import com.allator.ui.adapters.MenuAdapter;
import com.allator.ui.fragments.MapFragment;
import com.allator.ui.fragments.PlaceCategoryFragment;
import com.allator.ui.mvp.view.AboutViewImpl;
import com.allator.ui.mvp.view.DiscountViewImpl;
import com.allator.ui.mvp.view.MapParkingViewImpl;
import com.allator.ui.mvp.view.OffersViewImplWB;
import com.allator.ui.mvp.view.PlacesViewImpl;
import com.allator.ui.mvp.view.PresentsViewImplWB;
import com.allator.ui.mvp.view.ProfileViewImpl;
import com.allator.ui.utils.PushRouteManager;
import com.allator.ui.utils.TabEnum;
import com.allator.ui.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fields such as mHandler, rootLayout, mDrawerLayout, mDrawerLinear and currentTab, and hooks such
 * as init and setFragment, come from DefaultActivity; this class fills the hooks in for the main
 * screen.
 */
public class MainActivity extends DefaultActivity {

    /**
     * A new receiver is made and registered in each onStart and unregistered in onStop, so a
     * CheckUpdates result that arrives while the activity is stopped is not received.
     */
    private CheckUpdatesReceiver checkUpdatesReceiver;
    /**
     * Set by chooseCaptureVideo before the recorder starts, and read in onActivityResult when
     * request 111 returns.
     */
    Uri outputFileUri;
    /**
     * This and the next three receivers live from onCreate to onDestroy, unlike
     * checkUpdatesReceiver.
     */
    private DrawerReceiver drawerReceiver;
    private ShowLoginReceiver showLoginReceiver;
    private MapLoadedReceiver mapLoadedReceiver;
    private StopSplashReceiver stopSplashReceiver;
    /**
     * The same list backs menuAdapter, so the Booking record that CheckUpdatesReceiver removes is
     * removed from the drawer menu.
     */
    private List<MenuRecord> menuRecordList;
    private MenuAdapter menuAdapter;
    /**
     * Comes from the showBackButtonOnMap extra, is passed to the map view on each Map or Parking
     * setFragment, and is cleared by backFromMap.
     */
    private boolean showBackButtonOnMap = false;
    /**
     * Taken from onNewIntent extras, with 0 when absent. placeId selects the place on the map, and
     * finish() sends all four back to the activity in prevActivityName.
     */
    private int placeId, bonusId, offerId, categoryId;
    /**
     * True until the first CheckUpdates broadcast. Until then startCheckUpdates shows the progress
     * splash and the receiver shows Presents.
     */
    private boolean isFirst = true;
    /**
     * null means finish() closes this activity. A class name means finish() starts that class.
     * MainActivity's simple name means finish() broadcasts Exit.
     */
    private String prevActivityName = null;
    private ReviewInfo reviewInfo;

    @BindView(R.id.listViewMainMenu)
    ListView mainMenuList;

    @BindView(R.id.rightDrawer)
    View rightDrawer;

    @BindView(R.id.toolBarLayout)
    ViewGroup toolBarLayout;

    @BindView(R.id.textViewMainTitle)
    TextView textViewMainTitle;

    @BindView(R.id.tooltipLayoutMain)
    View tooltipLayoutMain;

    /**
     * This toolbar and toolbarDiscount are handed to the offers, presents, profile, about and
     * discount views in onCreate.
     */
    @BindView(R.id.profileToolBar)
    View toolbarProfile;

    @BindView(R.id.toolbarDiscount)
    View toolbarDiscount;

    ProfileViewImpl profileView;
    AboutViewImpl aboutView;
    DiscountViewImpl discountView;

    @BindView(R.id.rootLayoutProfile)
    View rootLayoutProfile;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database helper has to exist before any DaoUtils call below; onDestroy releases it.
        DaoUtils.initDataBaseHelper(this);
        // Starts HandleRouter's last-failure time at 0 for this activity's run.
        HandleRouter.setLastFailureTime(new AtomicLong(0));
        // Used by openRightMenu's delayed drawer toggle; onDestroy drops its pending callbacks.
        mHandler = new Handler();
        // The bound toolbars are used right after super.onCreate, so they must already be bound
        // when these views are built.
        offersView = new OffersViewImplWB(this, toolbarProfile, toolbarDiscount);
        bonusView = new PresentsViewImplWB(this, toolbarProfile, toolbarDiscount);
        profileView = new ProfileViewImpl(this, toolbarProfile, toolbarDiscount);
        aboutView = new AboutViewImpl(this, toolbarProfile, toolbarDiscount);
        discountView = new DiscountViewImpl(this, toolbarProfile, toolbarDiscount);
        mapParkingView = new MapParkingViewImpl(this);
        placesView = new PlacesViewImpl(this);

        Log.i(TAG, "first create ConnectionHolder");
        ConnectionManager.getClient();
        menuRecordList = MenuRecord.createList();
        menuAdapter = new MenuAdapter(this, R.layout.list_item_menu, menuRecordList);
        mainMenuList.setAdapter(menuAdapter);
        // Every menu choice first closes the left drawer and then opens its screen.
        mainMenuList.setOnItemClickListener((parent, view, position, id) -> {
            closeDrawerIfOpened();
            MenuRecord record = (MenuRecord) mainMenuList.getItemAtPosition(position);
            Intent intent;
            switch (record.getRecordType()) {
                case Offers:
                    // The offers tip shows until the "enteredOffers" flag is stored as true.
                    if (!Utils.loadBoolean(getApplicationContext(), "enteredOffers"))
                        showOffersTip();
                    setFragment(TabEnum.Offers);
                    break;
                case Discount:
                    openDiscount();
                    break;
                case Bonuses:
                    setFragment(TabEnum.Presents);
                    break;
                case About:
                    openAbout();
                    break;
                case Feed:
                    openFeedBackActivity(null);
                    break;
                case Profile:
                    openProfile();
                    break;
                case Booking:
                    // A guest is sent to NoregActivity. A logged-in user gets a web page chosen by
                    // the stored user's gender: one page for values up to 1, another for higher
                    // values.
                    if (UserInfo.AUTH_KEY == null) {
                        intent = new Intent(this, NoregActivity.class);
                        startActivity(intent);
                    } else {
                        if (DaoUtils.getUserInfo(UserInfo.DEVICE_ID).getGender() <= 1)
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tickets.example/vhodnye-bilety.html"));
                        else
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tickets.example/female-bilety.html"));
                        startActivity(intent);
                    }
                    break;
            }
        });
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
        // SendVideo shares the StopSplash receiver because both only take the progress splash
        // away.
        IntentFilter stopSplashFilter = new IntentFilter(ActionsEnum.StopSplash.name());
        stopSplashFilter.addAction(ActionsEnum.SendVideo.name());
        stopSplashReceiver = new StopSplashReceiver();
        instance.registerReceiver(stopSplashReceiver, stopSplashFilter);

        drawerReceiver = new DrawerReceiver();
        IntentFilter drawerFilter = new IntentFilter(ActionsEnum.OpenUserMenu.name());
        instance.registerReceiver(drawerReceiver, drawerFilter);

        showLoginReceiver = new ShowLoginReceiver();
        IntentFilter showLoginFilter = new IntentFilter(ActionsEnum.ShowLogin.name());
        instance.registerReceiver(showLoginReceiver, showLoginFilter);

        mapLoadedReceiver = new MapLoadedReceiver();
        // Both the map-loaded and the parking-changed actions reload the map or parking tab
        // through MapLoadedReceiver.
        IntentFilter mapLoadedFilter = new IntentFilter(ActionsEnum.LoadMap.name());
        mapLoadedFilter.addAction(ActionsEnum.CheckParking.name());
        instance.registerReceiver(mapLoadedReceiver, mapLoadedFilter);

        GA.sendAppEvent();

        // Both drawers get 80% of the screen width; for example, 1080 px gives (int) 864.0 = 864
        // px.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mDrawerLinear.getLayoutParams();
        int drawerWidth = (int) (screenWidth * 0.8);
        params.width = drawerWidth;
        mDrawerLinear.setLayoutParams(params);

        params = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
        params.width = drawerWidth;
        rightDrawer.setLayoutParams(params);

        // The launch intent decides, like later intents do, whether the favourites intro opens.
        openFavoriteMaster(getIntent());
    }

    /**
     * The favourites intro opens until it is skipped or finished (the stored Status's hideMaster),
     * except for intents from the tutorial or the intro itself. The first start has no Status yet.
     */
    private void openFavoriteMaster(Intent intent) {
        Status status = DaoUtils.readStatus();
        if (status != null && !status.isHideMaster() && !intent.getBooleanExtra("hideFavoriteMaster", false))
            startActivity(new Intent(this, FavoriteMasterActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
        IntentFilter checkUpdatesFilter = new IntentFilter(ActionsEnum.CheckUpdates.name());
        checkUpdatesReceiver = new CheckUpdatesReceiver();
        // Registered before init, so the broadcast from the update check that init may start is
        // not missed.
        instance.registerReceiver(checkUpdatesReceiver, checkUpdatesFilter);

        // init runs on every start, so returning from the tutorial or another screen reloads the
        // user and checks updates again.
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(checkUpdatesReceiver);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending right-drawer toggle so it cannot run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        ConnectionManager.cancel();
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
        instance.unregisterReceiver(stopSplashReceiver);
        instance.unregisterReceiver(drawerReceiver);
        instance.unregisterReceiver(showLoginReceiver);
        instance.unregisterReceiver(mapLoadedReceiver);
        // Removes the after-login targets so a stale one is not carried into the next launch.
        Utils.removeKey(this, "bonusIdAfterLogin");
        Utils.removeKey(this, "tabAfterLogin");
        Utils.removeKey(this, "tabWithoutLogin");
        Utils.removeKey(this, "placeIdAfterLogin");
        Log.i(TAG, "releaseDataBaseHelper");
        // Released after the last DaoUtils use here and before super.onDestroy.
        DaoUtils.releaseDataBaseHelper();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Play Services are checked on every resume.
        checkPlayServices();
    }

    private void inappRating() {
        int count = Utils.loadInt(this, "count");
        // On the fourth back press, after counts 0, 1 and 2 were each incremented, the review flow
        // is requested. Back calls finish() itself, whose override returns to the screen that
        // opened the map: super.onBackPressed would not (from Android 12 it moves a task's root to
        // the back without finish()), and this class's onBackPressed would lead back in here.
        if (count == 3) {
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // The result arrives asynchronously; this back press goes back only from inside the
            // listeners below.
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                    flow.addOnCompleteListener(flowTask -> {
                        // Go back whatever the outcome of the review flow.
                        finish();
                    });
                } else {
                    // A failed request leaves the count at 3, so the next back press asks for the
                    // review flow again; this one still goes back.
                    Utils.storeInt(this, "count", 3);
                    finish();
                }
            });
        } else {
            // For example, a count of 1 is stored as 2 and this back press goes back at once.
            count++;
            Utils.storeInt(this, "count", count);
            finish();
        }
    }

    @Override
    protected void init() {
        // ANDROID_ID is the key for the stored UserInfo record.
        String deviceToken = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UserInfo userInfo = DaoUtils.getUserInfo(deviceToken);
        // On the first run the record is created and the tutorial started, but no update check
        // runs. That check, and with it the first Presents screen, waits for the onStart after the
        // tutorial, when the record exists.
        if (userInfo == null) {
            userInfo = new UserInfo();
            userInfo.setDeviceId(deviceToken);
            DaoUtils.createOrUpdateUserInfo(userInfo);
            // The UserInfo statics are set before the AUTH_KEY check below reads one of them.
            userInfo.setStaticFields();
            startActivity(new Intent(this, TutorialActivity.class));
        } else {
            userInfo.setStaticFields();
            startCheckUpdates();
        }
        if (UserInfo.AUTH_KEY != null) //lock drawer if user is logined
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
    }

    private void startCheckUpdates() {
        // The splash shows only until the first update check completes; CheckUpdatesReceiver hides
        // it.
        if (isFirst) showProgress(false);
        Intent intent = new Intent(this, AppmallService.class);
        intent.setAction(ActionsEnum.CheckUpdates.name());
        startService(intent);
        launchGCMRegisterIfNeeded();
    }

    @Override
    protected void setFragment(TabEnum tabEnum) {
        // currentTab is set even when a guest gets the login drawer instead of the screen.
        currentTab = tabEnum;
        // Profile and Discount show a guest the login drawer instead, and Feed another screen.
        if (tabEnum != TabEnum.Profile && tabEnum != TabEnum.Discount && tabEnum != TabEnum.Feed)
            showOwnBars(tabEnum);
        // Read before the switch; a stored user makes the logged-in user info load after the
        // screen is set.
        UserInfo userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
        switch (tabEnum) {
            case Offers:
                // Type 1 is the offers list; ServiceOrder below uses type 0 on the same view.
                offersView.setType(1);
                offersView.setView(rootLayout, toolBarLayout);
                break;
            case Discount:
                openDiscount();
                break;
            case Presents:
                bonusView.setView(rootLayout, toolBarLayout);
                break;
            case About:
                openAbout();
                break;
            case Profile:
                openProfile();
                break;
            case Feed:
                openFeedBackActivity(null);
                break;
            case Map:
            case Parking:
                // The parking spot is the one ParkingFragment stores; ParkingSetFragment reads
                // its time as text.
                String num = Utils.loadString(this, "parkingNumber");
                // A missing timestamp reads as 0. When no spot number is stored, the time is
                // passed as null too.
                long parkedAt = getSharedPreferences("prefs", MODE_PRIVATE).getLong("parkingTimestamp", 0);
                // Formats as day.month.year hours:minutes:seconds, for example 05.03.2024
                // 14:07:09.
                mapParkingView.setParkingData(num, num == null ? null : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(parkedAt)));
                // The same view serves both tabs: type 1 for Map and 2 for Parking.
                mapParkingView.setType(tabEnum == TabEnum.Map ? 1 : 2);
                mapParkingView.setSelectedPlaceId(placeId);
                mapParkingView.setShowBackButton(showBackButtonOnMap);
                // The two bottom-bar tab views are found by tags equal to the Map and Parking enum
                // names.
                mapParkingView.setView(rootLayout, toolBarLayout, Arrays.asList(
                        navRootLayout.findViewWithTag(TabEnum.Map.name()), navRootLayout.findViewWithTag(TabEnum.Parking.name())));
                break;
            case Places:
                placesView.setView(rootLayout, toolBarLayout);
                break;
            case Restaurants:
                // The restaurants list: the places of category 1 only.
                new PlacesViewImpl(this) {
                    @Override
                    protected void initFragment() {
                        super.initFragment();
                        fragment.getArguments().putInt("includedCategoryId", 1);
                    }
                }.setView(rootLayout, toolBarLayout);
                break;
            case ServiceOrder:
                // All the services, booked or not: booking starts from this list.
                offersView.setType(0);
                offersView.filterServiceOrders(false);
                offersView.setView(rootLayout, toolBarLayout);
                break;
        }

        // Runs for every tab once a UserInfo record exists for the device.
        if (userInfo != null)
            loadLoginedUserInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent with this extra returns at once: no push routing, no tab change and no drawer
        // change.
        boolean hideFavoriteMaster = intent.getBooleanExtra("hideFavoriteMaster", false);
        if (hideFavoriteMaster) return;
        openFavoriteMaster(intent);

        launchGCMRegisterIfNeeded();
        // A push payload in "data" takes priority over every navigation extra and stored
        // after-login target.
        Bundle data = intent.getBundleExtra("data");
        if (data != null) {
            Log.i(TAG, "routePush on new intent");
            routePush(data);
        } else {
            String tab = Utils.loadString(this, "tabAfterLogin");
            int bonusIdAfterLogin = Utils.loadInt(this, "bonusIdAfterLogin");
            int placeIdAfterLogin = Utils.loadInt(this, "placeIdAfterLogin");

            // Targets are taken in order: a pending bonus, then a pending place for a logged-in
            // user, then a pending tab, and last the intent's own tab.
            if (bonusIdAfterLogin > 0) {
                // A guest gets the login drawer with Presents stored as the tab. The bonus id
                // stays stored, so an intent after the login opens its details.
                if (UserInfo.AUTH_KEY == null) {
                    openRightMenu(TabEnum.Presents.name());
                } else {
                    // The key is removed before the details open, so they open once.
                    Utils.removeKey(this, "bonusIdAfterLogin");
                    setFragment(TabEnum.Presents);
                    Intent intentToDetails = new Intent(this, BonusDetailsActivity.class);
                    intentToDetails.putExtra("bonusId", bonusIdAfterLogin);
                    intentToDetails.putExtra("activity", MainActivity.class.getCanonicalName());
                    startActivity(intentToDetails);
                }
            } else if (placeIdAfterLogin > 0 && UserInfo.AUTH_KEY != null) {
                // The place whose review a guest asked for opens once after the login.
                Utils.removeKey(this, "placeIdAfterLogin");
                setFragment(TabEnum.Places);
                Intent intentToDetails = new Intent(this, PlaceDetailsActivity.class);
                intentToDetails.putExtra("placeId", placeIdAfterLogin);
                // The place is read from the database to pass its category along.
                intentToDetails.putExtra("categoryId", DaoUtils.readPlace(placeIdAfterLogin).getCatId());
                intentToDetails.putExtra("activity", MainActivity.class.getCanonicalName());
                startActivity(intentToDetails);
            } else {
                if (MenuRecordType.Profile.name().equals(tab)) {
                    Utils.removeKey(this, "tabAfterLogin");
                    openProfile();
                } else if (MenuRecordType.Discount.name().equals(tab)) {
                    Utils.removeKey(this, "tabAfterLogin");
                    openDiscount();
                }
                else {
                    // Presents is the default. TabEnum.valueOf throws IllegalArgumentException for
                    // a name that is not a TabEnum constant.
                    TabEnum tabEnum = TabEnum.Presents;
                    String tabName = intent.getStringExtra("tab");
                    if (tabName != null) {
                        tabEnum = TabEnum.valueOf(tabName);
                    }
                    // Each id defaults to 0 when the intent does not carry it, replacing any
                    // earlier value.
                    placeId = intent.getIntExtra("placeId", 0);
                    bonusId = intent.getIntExtra("bonusId", 0);
                    offerId = intent.getIntExtra("offerId", 0);
                    categoryId = intent.getIntExtra("categoryId", 0);
                    prevActivityName = intent.getStringExtra("activity");
                    showBackButtonOnMap = intent.getBooleanExtra("showBackButtonOnMap", false);
                    // The map view takes the route flag and the parking spot's map code, number
                    // and floor from this intent for the next Map or Parking setFragment.
                    mapParkingView.setRouteTo(intent.getBooleanExtra("routeTo", false));
                    mapParkingView.setSelectedMapCode(intent.getStringExtra("parkingMapCode"));
                    mapParkingView.setSelectedParkingId(intent.getStringExtra("parkingNumber"));
                    mapParkingView.setFloor(intent.getIntExtra("parkingFloor", 0));
                    boolean openDrawer = intent.getBooleanExtra("openDrawer", false);

                    if (openDrawer) openDrawerIfClosed(); else closeDrawerIfOpened();

                    setFragment(tabEnum);
                    Log.i(TAG, "onNewIntent prevActivityName: " + prevActivityName);
                }
            }
            // This runs after any of the branches above.
            if (intent.getBooleanExtra("loadUserInfo", false)) {
                loadUserAccount();
            }
            // Each non-push intent closes the login drawer; the null view keeps the stored
            // after-login keys.
            closeRightMenu(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back undoes one layer at a time: the open left drawer, then a running route animation,
        // then the places popup, and only then inappRating.
        if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {
            mDrawerLayout.closeDrawer(mDrawerLinear);
            return;
        }
        Fragment fragmentById = getSupportFragmentManager().findFragmentById(R.id.rootLayout);
        if (fragmentById instanceof MapFragment) {
            MapFragment fragment = (MapFragment) fragmentById;
            if (fragment.isRouteAnimationRunning()) {
                fragment.cancelRouteAnimation();
                return;
            } else {
                inappRating();
                return;
            }
        } else if (fragmentById instanceof PlaceCategoryFragment) {
            if (placesView.isPopupShowing())
                placesView.dismissPopup();
            else inappRating();
        } else {
            inappRating();
        }
    }

    public void backFromMap(View view) {
        // Cleared before going back so a later map reload does not show the button again.
        showBackButtonOnMap = false;
        mapParkingView.setShowBackButton(false);
        onBackPressed();
    }

    @Override
    public void finish() {
        Log.i(TAG, "onFinish prevActivityName: " + prevActivityName);
        // prevActivityName selects one of three exits.
        if (prevActivityName == null) {
            // The map matrix is cleared before the activity closes.
            clearMapMatrix();
            super.finish();
        } else if (!prevActivityName.equals(MainActivity.class.getSimpleName())) {
            try {
                // Class.forName needs a fully qualified name, which the senders here give through
                // getCanonicalName. If the class is not found, the error is logged and nothing
                // happens.
                Class<?> nextActivity = Class.forName(prevActivityName);
                Intent intent = new Intent(this, nextActivity);
                intent.putExtra("placeId", placeId); // Put the id of the place to load
                intent.putExtra("bonusId", bonusId);
                intent.putExtra("offerId", offerId);
                intent.putExtra("categoryId", categoryId);
                startActivity(intent);
                // The next finish() then takes the Exit branch.
                prevActivityName = MainActivity.class.getSimpleName();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // super.finish is not called here; closing is left to whatever receives Exit. The null
            // reset lets the finish() after that close the activity.
            Intent intent = new Intent(ActionsEnum.Exit.name());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            prevActivityName = null;
        }
    }

    private void routePush(Bundle data) {
        PushMessage message = new PushMessage(data);
        Log.i(TAG, "pushMessage created");
        // A message that fails validation is dropped without routing.
        if (message.validate()) {
            new PushRouteManager(this, message).routeTo();
        }

        // Clears the payload on the current intent so CheckUpdatesReceiver, which also reads
        // "data", does not route it a second time.
        getIntent().putExtra("data", (Bundle) null);
    }

    public void captureVideo(View view) {
        try {
            // A guest is sent to register, with Presents stored as the tab to open after the
            // login.
            if (UserInfo.AUTH_KEY == null) {
                Intent intent = new Intent(this, NoregActivity.class);
                Utils.storeString(this, "tabAfterLogin", TabEnum.Presents.name());
                startActivity(intent);
            } else
                chooseCaptureVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void chooseCaptureVideo() {
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "allator" + File.separator);
        folder.mkdirs();
        // The current time in milliseconds names the file, so each recording gets a new name in
        // the same folder.
        String fileName = System.currentTimeMillis() + ".mp4";
        File file = new File(folder, fileName);
        outputFileUri = Uri.fromFile(file);
        CaptureConfiguration configuration = new CaptureConfiguration(PredefinedCaptureConfigurations.CaptureResolution.RES_480P,
                PredefinedCaptureConfigurations.CaptureQuality.MEDIUM, 30, 20, true);
        Intent intent = new Intent(this, VideoCaptureActivity.class);
        intent.putExtra(VideoCaptureActivity.EXTRA_CAPTURE_CONFIGURATION, configuration);
        intent.putExtra(VideoCaptureActivity.EXTRA_OUTPUT_FILENAME, file.getAbsolutePath());
        // Request code 111 is the one onActivityResult matches.
        startActivityForResult(intent, 111);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The recording goes up with its percent on the splash, which SendVideo (StopSplashReceiver)
        // or an error's message takes away.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            try {
                // The file Uri set in chooseCaptureVideo is opened. If the file is missing, the
                // error is only logged and nothing is uploaded.
                InputStream video = getContentResolver().openInputStream(outputFileUri);
                showProgress(false);
                new ReceiptLoader(this).updateVideo2(video);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void searchOnMap(final String searchString) {
        // The string is handed to the map and parking view.
        mapParkingView.setSearchString(searchString);
    }

    @Override
    protected void openDrawerIfClosed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {
            mDrawerLayout.closeDrawer(mDrawerLinear);
        } else {
            mDrawerLayout.openDrawer(mDrawerLinear);
        }
    }

    public void openMainMenu(View view) {
        openDrawerIfClosed();
    }

    public void closeMainMenu(View view) {
        mDrawerLayout.closeDrawer(mDrawerLinear);
        // If no screen has been set yet, Presents is shown so the content area is not left empty.
        if (currentTab == null) setFragment(TabEnum.Presents);
    }

    public void closeRightMenu(View view) {
        // Only the right drawer is closed here, and Presents is shown if no screen is set yet.
        mDrawerLayout.closeDrawer(rightDrawer);
        if (currentTab == null) setFragment(TabEnum.Presents);
        // A guest who closes the login drawer (its button, not onNewIntent's call) drops any
        // pending after-login target.
        if (UserInfo.AUTH_KEY == null && view != null) {
            Utils.removeKey(this, "tabAfterLogin");
            Utils.removeKey(this, "bonusIdAfterLogin");
        }
    }

    /**
     * Left empty, so nothing is done with the count here.
     */
    @Override
    protected void showBonusCount(UserInfo userInfo) {
    }

    public void onProfileBtnClick(View view) {
        openProfile();
    }

    @OnClick(R.id.textViewChange)
    public void change() {
        // The profile fragment saves its edits when textViewChange is clicked.
        profileView.getFragment().saveProfile();
    }

    /**
     * Hides every toolbar, so that the screen set next shows only its own (the map's and places'
     * stay otherwise), and marks the bottom bar's tab for it (none for a screen with no tab).
     */
    private void showOwnBars(TabEnum tabEnum) {
        // Every child of toolBarLayout is hidden, whichever screen it belongs to.
        for (int i = 0; i < toolBarLayout.getChildCount(); i++) toolBarLayout.getChildAt(i).setVisibility(View.GONE);
        markTab(tabEnum);
    }

    private void openProfile() {
        // A guest gets the login drawer, with Profile stored as the screen to open after the
        // login.
        if (UserInfo.AUTH_KEY != null) {
            showOwnBars(TabEnum.Profile);
            profileView.setView(rootLayout, toolBarLayout);
        } else {
            openRightMenu(TabEnum.Profile.name());
        }
    }

    private void openDiscount() {
        // Same rule as openProfile, with Discount stored for a guest.
        if (UserInfo.AUTH_KEY != null) {
            showOwnBars(TabEnum.Discount);
            discountView.setView(rootLayout, toolBarLayout);
        } else {
            openRightMenu(TabEnum.Discount.name());
        }
    }

    private void openRightMenu(String tab) {
        // The tab is stored at once; the drawer toggles 200 ms later through mHandler. Because it
        // toggles, a call while the drawer is open closes it.
        Utils.storeString(this, "tabAfterLogin", tab);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDrawerLayout.isDrawerOpen(rightDrawer)) {
                    mDrawerLayout.closeDrawer(rightDrawer);
                } else {
                    mDrawerLayout.openDrawer(rightDrawer);
                }
            }
        }, 200);
    }

    private void openAbout() {
        // About needs no login.
        showOwnBars(TabEnum.About);
        aboutView.setView(rootLayout, toolBarLayout);
    }

    public void removeMapTip(View view) {
    }

    public void removeOffersTip(View view) {
    }

    public void removeBonusesTip(View view) {
    }

    public void removePlaceTip(View view) {
    }

    public void removePrizeTip(View view) {
    }

    public void join(View view) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        // NEW_TASK with CLEAR_TOP brings an existing RegistrationActivity in the task to the
        // front, clearing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openConvertActivity() {
        // A guest is sent to registration instead of the convert screen.
        if (UserInfo.AUTH_KEY == null) {
            startActivity(new Intent(this, RegistrationActivity.class));
        } else {
            startActivity(new Intent(this, ConvertActivity.class));
        }
    }

    private class ShowLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress splash is hidden before the registration screen opens.
            hideProgress();
            Intent intentLogin = new Intent(MainActivity.this, RegistrationActivity.class);
            startActivity(intentLogin);
        }
    }

    private class CheckUpdatesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "check update is done. broadcast received");
            // Only the first done broadcast sets Presents; later ones leave the current screen.
            if (isFirst) {
                setFragment(TabEnum.Presents);// первый запуск и bonus фрагмент отображается по умолчанию
                isFirst = false;
            }
            // A push that came with the launch intent is routed once the update is done; routePush
            // then clears it.
            Bundle data = getIntent().getBundleExtra("data");
            if (data != null) {
                routePush(data);
            }

            MenuRecord bookingRecord = null;
            // The last Booking record found is kept.
            for (MenuRecord record : menuRecordList) {
                if (record.getRecordType() == MenuRecordType.Booking) {
                    bookingRecord = record;
                }
            }
            ServiceData serviceData = DaoUtils.readServiceData();
            // A web link that is null or shorter than 4 characters removes the Booking record from
            // the menu.
            if (serviceData.getWebLink() == null || serviceData.getWebLink().length() < 4) {
                menuRecordList.remove(bookingRecord);
            }
            // Hides the splash that startCheckUpdates showed on the first run.
            hideProgress();
        }
    }

    private class MapLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps prevActivityName as it was before setFragment, so reloading the map tab does
            // not change where finish() sends the user next. A changed parking spot (CheckParking)
            // reloads the parking tab the same way.
            String prevActivity = prevActivityName;
            hideProgress();
            // Other tabs are left as they are; only the progress splash is hidden.
            if (currentTab == TabEnum.Map || currentTab == TabEnum.Parking) setFragment(currentTab);
            prevActivityName = prevActivity;
        }
    }

    private class StopSplashReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("StopSplashReceiver", "received");
            // Covers both StopSplash and SendVideo.
            hideProgress();
        }
    }

    private class DrawerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without the extra, the left drawer is closed.
            boolean openDrawer = intent.getBooleanExtra("openDrawer", false);
            if (openDrawer) {
                openDrawerIfClosed();
            } else {
                closeDrawerIfOpened();
            }
        }
    }
}

/*
 * Base screen with a bottom tab bar, a side drawer, a map search bar and a bonus count badge.
 * onCreate binds the views and registers a local receiver for the LoadUserAccount action. That
 * receiver reads the stored user and shows or hides the badge. onCreate also stretches the drawer
 * to screen width and, on Android 13 and later, schedules a notification permission request one
 * second later. Tab taps go navTabClick → navigateToSelectedTab → setFragment, which here restarts
 * MainActivity and finishes this screen. Profile and settings actions check UserInfo.AUTH_KEY and
 * open NoregActivity when it is null.
 */
package com.allator.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.allator.GA;
import com.allator.R;
import com.allator.RegistrationIntentService;
import com.allator.beans.UserInfo;
import com.allator.beans.Yabonus;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ParkingLoader;
import com.allator.loaders.UserInfoLoader;
import com.allator.ui.dialogs.AppmallDialog;
import com.allator.ui.fragments.MapFragment;
import com.allator.ui.mvp.MapParkingView;
import com.allator.ui.mvp.OffersView;
import com.allator.ui.mvp.PlacesView;
import com.allator.ui.mvp.PresentsView;
import com.allator.ui.mvp.RestaurantsView;
import com.allator.ui.mvp.YabonusView;
import com.allator.ui.utils.TabEnum;
import com.allator.ui.utils.Utils;
import com.allator.ui.views.SearchComponent;

public class DefaultActivity extends BaseActivity {

    protected final int PERM_REQUEST = 10111;

    /**
     * Name of the last tab chosen, starting at Offers; getSelectedTab returns it.
     */
    private String selectedTab = TabEnum.Offers.name();

    protected TabEnum currentTab;

    @BindView(R.id.editTextSearch)
    EditText editTextSearch;

    @BindView(R.id.imageButtonSearchMap)
    View imageButtonSearchMap;

    @BindView(R.id.layoutMapSearch)
    View layoutMapSearch;

    @BindView(R.id.imageButtonSearchMapClose)
    View imageButtonSearchMapClose;

    @BindView(R.id.rootLayout)
    View rootLayout;

    @BindView(R.id.textViewBonusCount)
    TextView textViewBonusCount;

    @BindView(R.id.layoutSearchRoot)
    View layoutSearchRoot;

    protected LinearLayout mDrawerLinear;

    protected DrawerLayout mDrawerLayout;

    protected OffersView offersView;
    protected PlacesView placesView;
    protected YabonusView yabonusView;
    protected RestaurantsView restaurantsView;
    protected MapParkingView mapParkingView;
    protected PresentsView bonusView;

    private LoadLoginedUserInfoReceiver receiver;

    ViewGroup navRootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        ButterKnife.bind(this);

        // Registered here and unregistered in onDestroy, so the badge updates only while this
        // activity exists.
        receiver = new LoadLoginedUserInfoReceiver();
        IntentFilter filter = new IntentFilter(ActionsEnum.LoadUserAccount.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        navRootLayout = findViewById(R.id.navRootLayout);

        mDrawerLayout = findViewById(R.id.drawerLayout);
        mDrawerLinear = findViewById(R.id.leftDrawer);

        // Sets the drawer width to the full screen width in pixels, so the opened drawer covers
        // the screen.
        int width = getResources().getDisplayMetrics().widthPixels;
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mDrawerLinear.getLayoutParams();
        params.width = width;
        mDrawerLinear.setLayoutParams(params);

        // Each search the component triggers passes its text to mapParkingView.setSearchString.
        new SearchComponent(this, layoutSearchRoot) {
            @Override
            public void doSearch(String text) {
                mapParkingView.setSearchString(text);
            }
        }.init();

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). The request is
        // posted with a 1000 ms delay on mHandler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mHandler.postDelayed(this::requestPermissions, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // Drops every pending post, including a permission request that has not yet run.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    public void navigateToSelectedTab(final TabEnum selected, final View v) {
        // setFragment runs first; the tab name, analytics screen event and tab marking follow it.
        setFragment(selected);
        selectedTab = selected.name();
        GA.sendScreenEvent(selected);
        markTab(selected);
    }

    /** Marks the bottom bar's tab of this screen as selected, the others not (none if it has no tab). */
    protected void markTab(TabEnum selected) {
        int childCount = navRootLayout.getChildCount();
        for (int k = 0; k < childCount; k++) {
            View vChild = navRootLayout.getChildAt(k);

            // A child with a LevelListDrawable background gets its index as the level, e.g. the
            // third child gets level 2.
            if (vChild.getBackground() instanceof LevelListDrawable) {
                vChild.getBackground().setLevel(k);
            }

            // Each child's tag is cast to String and compared with the enum name; a child with a
            // null tag throws here.
            vChild.setSelected(((String) vChild.getTag()).equals(selected.name()));
        }
    }

    /**
     * The view's tag must equal a TabEnum constant name. Otherwise valueOf throws, the exception
     * is printed, and nothing else happens.
     */
    public synchronized void navTabClick(final View view) {
        try {
            navigateToSelectedTab(TabEnum.valueOf((String) view.getTag()), view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setFragment(TabEnum tab) {

        // The same for every tab value: MainActivity is started, and then this screen closes.
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task: the activities
        // above it are removed and it receives the intent in onNewIntent instead of being
        // recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }

    public String getSelectedTab() {
        Log.i(TAG, "getSelectedTab= " + selectedTab);
        return selectedTab;
    }

    public void loadLoginedUserInfo() {
        // Loads the account only when a key is set; without one the badge is hidden.
        if (UserInfo.AUTH_KEY != null) {
            UserInfoLoader loader = new UserInfoLoader(DefaultActivity.this);
            loader.loadAccount(DefaultActivity.this);
        } else {
            hideBonusCount();
        }
    }

    protected void hideBonusCount() {
        textViewBonusCount.setVisibility(View.GONE);
    }

    protected void showBonusCount(UserInfo info) {
        textViewBonusCount.setVisibility(View.VISIBLE);
        textViewBonusCount.setText(info.getBalance() + "");
    }

    public void slideFloorsDown(View view) {
        mapParkingView.showFloorChooser(view);
    }

    public void closeRoute(View v) {
        // Only a MapFragment in rootLayout has a route to cancel; any other fragment is left
        // alone.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.rootLayout);
        if (fragment instanceof MapFragment) {
            ((MapFragment) fragment).cancelRouteAnimation();
        }
    }

    protected void clearMapMatrix() {
        SharedPreferences sp = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        // Writes -1 into all three stored map values; commit writes synchronously and its result
        // is ignored.
        e.putFloat("mapScale", -1).putFloat("mapTx", -1).putFloat("mapTy", -1);

        e.commit();
    }

    /**
     * Clears the loader's parking data and both stored keys before leaving through setFragment.
     */
    public void resetParking(View v) {
        ParkingLoader loader = new ParkingLoader(this);
        loader.reset();
        Utils.removeKey(this, "parkingNumber");
        Utils.removeKey(this, "parkingTimestamp");

        setFragment(TabEnum.Parking);
    }

    protected void setSystemStatusBarColor(int color) {
        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(color);
    }

    /**
     * For a failing status, a dialog shows; its message is the library's error text when the error
     * is user-recoverable, otherwise install_gp_services. OK dismisses and finishes. Returns true
     * on every path.
     */
    protected boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            String title = getString(R.string.work_impossible);
            String message = getString(R.string.install_gp_services);

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                message = GooglePlayServicesUtil.getErrorString(resultCode);
            }

            final AppmallDialog dialog = new AppmallDialog();
            Bundle args = new Bundle();
            args.putString("caption", title);
            args.putString("description", message);
            dialog.setArguments(args);
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Closing through OK also finishes the screen.
                    finish();
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        return true;
    }

    protected void closeDrawerIfOpened() {
        if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {
            mDrawerLayout.closeDrawer(mDrawerLinear);
        }
    }

    protected void openDrawerIfClosed() {
        // Delegates to openProfile, which toggles: an open drawer is closed, and with no AUTH_KEY
        // NoregActivity opens instead.
        openProfile(null);
    }

    protected void loadUserAccount() {
        if (UserInfo.AUTH_KEY != null) {
            showProgress(true);

            UserInfoLoader loader = new UserInfoLoader(this);
            loader.loadAccount(this);
        }
    }

    public void openProfile(View v) {
        if (UserInfo.AUTH_KEY != null) {
            if (mDrawerLayout.isDrawerOpen(mDrawerLinear)) {
                mDrawerLayout.closeDrawer(mDrawerLinear);
            } else {
                mDrawerLayout.openDrawer(mDrawerLinear);
                // The account is reloaded on each opening, and the status bar takes the profile
                // color.
                loadUserAccount();

                setSystemStatusBarColor(getResources().getColor(R.color.profile));
            }
        } else {
            Intent intent = new Intent(this, NoregActivity.class);
            startActivity(intent);
        }

    }

    public void openMapSearch(View view) {
        layoutMapSearch.setVisibility(View.VISIBLE);
        imageButtonSearchMap.setVisibility(View.GONE);
        imageButtonSearchMapClose.setVisibility(View.VISIBLE);
    }

    public void closeMapSearch(View view) {
        layoutMapSearch.setVisibility(View.GONE);
        imageButtonSearchMap.setVisibility(View.VISIBLE);
        imageButtonSearchMapClose.setVisibility(View.GONE);
        // Clearing both the text field and the map's search string removes the map filter.
        editTextSearch.setText("");

        mapParkingView.setSearchString("");
    }

    protected void searchOnMap(String text) {
    }

    public void openSearchActivity(View view) {
        Intent intent = new Intent(this, SearchActivity.class);

        startActivity(intent);
    }

    protected void init() {
    }

    protected void launchGCMRegisterIfNeeded() {
        // Status SERVICE_MISSING, SERVICE_DISABLED or SERVICE_VERSION_UPDATE_REQUIRED shows the
        // library's error dialog with request code 0, and cancelling it finishes the screen. Any
        // other status, including other errors, starts RegistrationIntentService when a user is
        // stored for DEVICE_ID.
        UserInfo info = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        // Check device for Play Services APK.
        int status = apiAvailability.isGooglePlayServicesAvailable(DefaultActivity.this);

        if (status == ConnectionResult.SERVICE_MISSING ||
                status == ConnectionResult.SERVICE_DISABLED ||
                status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            apiAvailability.getErrorDialog(DefaultActivity.this, status, 0, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            }).show();
        } else {
            if (info != null) {
                Intent intent = new Intent(DefaultActivity.this, RegistrationIntentService.class);
                startService(intent);
            }
        }
    }

    public void openFeedBackActivity(View v) {
        Intent intent = new Intent(DefaultActivity.this, FeedbackActivity.class);
        startActivity(intent);
    }

    public void openSettingsActivity(View v) {
        if (UserInfo.AUTH_KEY != null) {
            Intent intent = new Intent(this, SettingsActivityWB.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, NoregActivity.class);
            startActivity(intent);
        }
    }

    private void requestPermissions() {
        // Asks only while the permission is not granted. When the system says a rationale should
        // be shown, nothing is requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Registered as a field initializer, during construction, because AndroidX requires
     * registration before the activity starts. A denial shows the perm_error message.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (!isGranted) {
                    showMessage(getString(R.string.attention), getString(R.string.perm_error));
                }
            });

    /**
     * Hides the badge when no user is stored, the user has no auth key, or the stored Yabonus has
     * type "video"; otherwise it shows the balance. Any exception while reading shows an error
     * message instead.
     */
    private class LoadLoginedUserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                UserInfo info = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
                Yabonus yabonus = DaoUtils.readYabonus();

                if (info == null || info.getAuthKey() == null
                        || (yabonus != null && yabonus.getType() != null && yabonus.getType().equals("video"))) {
                    hideBonusCount();
                } else {
                    showBonusCount(info);
                }
            } catch (Exception e) {
                showMessage(getString(R.string.error), getString(R.string.request_to_developer));
            }
        }
    }
}

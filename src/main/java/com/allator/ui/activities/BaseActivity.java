/*
 * Base for the app's activities: it shows and hides progress overlays, shows dialog messages and
 * listens for local broadcasts. The Exit and Percent receivers live from onCreate to onDestroy.
 * The Alert receiver is registered only between onResumeFragments and onPause, so alerts arrive
 * only while a dialog can be shown. A message requested while not resumed is held in title and
 * message and shown on the next resume. The static UserInfo auth key, app id and MSISDN go into
 * the saved state and are read back in onCreate, and the empty methods are hooks for subclasses.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.allator.BaseApplication;
import com.allator.R;
import com.allator.beans.UserInfo;
import com.allator.loaders.ActionsEnum;
import com.allator.ui.dialogs.AppmallDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class BaseActivity extends AppCompatActivity {
    protected Handler mHandler;
    private SplashRunnable splashRunnable;
    private ExitReceiver exitReceiver;
    private MessageReceiver messageReceiver;
    private LoadPercentReceiver percentReceiver;

    protected final int PERM_REQUEST = 10111;
    /**
     * getClass gives the runtime subclass, so log lines name the concrete activity.
     */
    protected final String TAG = getClass().getName();

    private boolean resumed = false; //true between onResumeFragments and onPause
    private String title, message; //pending message to show once resumed

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its interceptors act on view inflation for
        // this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void showProgress(boolean blankBackground) {
        View splashLayout;
        // The current layout must contain whichever overlay view is chosen here.
        if (blankBackground) {
            splashLayout = findViewById(R.id.splashLayoutBlank);
        } else splashLayout = findViewById(R.id.splashLayout);
        splashLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // mHandler is built on the main thread in onCreate, so posting to it makes the hiding run
        // on the UI thread even when the caller is a network callback; onDestroy drops any post
        // still pending.
        mHandler.post(splashRunnable);
    }

    public void showMessage(String title, String description) {
        this.title = title;
        this.message = description;
        // The dialog is shown only while resumed, because the fragment manager throws when a
        // dialog fragment is shown after the state is saved. Otherwise the text waits in the
        // fields, and a later call overwrites an earlier one that was never shown.
        if (resumed) {
            AppmallDialog dialog = new AppmallDialog();
            Bundle args = new Bundle();
            args.putString("caption", title);
            args.putString("description", description);
            dialog.setArguments(args);

            dialog.show(getSupportFragmentManager(), "dialog");
            // Clearing the fields after showing keeps onResumeFragments from showing the same
            // message again.
            this.title = null;
            this.message = null;
        }
    }

    /**
     * Shows at once without checking resumed; its only caller here is MessageReceiver, which is
     * registered only while the activity is resumed.
     */
    public void showMessage(String title, String description, boolean removeSplash) {
        AppmallDialog dialog = new AppmallDialog();
        Bundle args = new Bundle();
        args.putString("caption", title);
        args.putString("description", description);
        dialog.setArguments(args);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When removeSplash is true, OK also hides the progress overlay.
                if (removeSplash) {
                    hideProgress();
                }
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This is non-null only when the activity is recreated. The statics may have been reset
        // with the process, so they are restored from the keys written in onSaveInstanceState,
        // with MSISDN defaulting to 0.
        if (savedInstanceState != null) {
            UserInfo.AUTH_KEY = savedInstanceState.getString("authKey");
            UserInfo.APP_ID = savedInstanceState.getString("appId");
            UserInfo.MSISDN = savedInstanceState.getLong("msisdn", 0);
        }
        // Created here on the main thread, so this Handler is bound to the main looper.
        mHandler = new Handler();
        splashRunnable = new SplashRunnable();
        exitReceiver = new ExitReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.Exit.name());
        // Exit and Percent stay registered for the whole lifetime of the activity, even in the
        // background, so one Exit broadcast reaches every BaseActivity not yet destroyed.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(exitReceiver, intentFilter);
        messageReceiver = new MessageReceiver();
        percentReceiver = new LoadPercentReceiver();
        IntentFilter percentFilter = new IntentFilter(ActionsEnum.Percent.name());
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(percentReceiver, percentFilter);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Set before the pending check so the showMessage call below displays the dialog instead
        // of storing the message again.
        resumed = true;
        if (title != null && message != null) {
            showMessage(title, message);
        }
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.Alert.name());
        // Registered on each resume and removed on each pause, so alerts sent while paused are not
        // delivered to this activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate.
        outState.putString("authKey", UserInfo.AUTH_KEY);
        outState.putString("appId", UserInfo.APP_ID);
        outState.putLong("msisdn", UserInfo.MSISDN);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, so a posted SplashRunnable
        // cannot touch views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getApplicationContext());
        instance.unregisterReceiver(percentReceiver);
        instance.unregisterReceiver(exitReceiver);
        super.onDestroy();
    }

    private class SplashRunnable implements Runnable {
        @Override
        public void run() {
            // Each lookup is null-checked because a layout may lack either overlay or the
            // SwipeRefreshLayout.
            View splashLayout = findViewById(R.id.splashLayout);
            if (splashLayout != null)
            splashLayout.setVisibility(View.GONE);
            splashLayout = findViewById(R.id.splashLayoutBlank);
            if (splashLayout != null)
            splashLayout.setVisibility(View.GONE);
            SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onUserInteraction() {
        ((BaseApplication)getApplication()).setWasUserActivity(true);
        Log.i(TAG, "was user activity");
    }

    public void openInfoActivity(View v)
    {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    private class MessageReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the title, text and removeSplash extras, with removeSplash defaulting to false
            // when absent.
            if (intent.getAction().equals(ActionsEnum.Alert.name())) {
                showMessage(intent.getStringExtra("title"), intent.getStringExtra("text"),
                        intent.getBooleanExtra("removeSplash", false));
            }
        }
    }

    private class LoadPercentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The percent arrives already as text and is shown only if this layout has the
            // indicator view.
            String percent = intent.getStringExtra("percent");
            TextView textView = findViewById(R.id.circleProgressIndicator);
            if (textView != null)
                textView.setText(percent);
        }
    }

    private class ExitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any BaseActivity still registered, which means any not yet destroyed, finishes on a
            // single Exit broadcast.
            BaseActivity.this.finish();
        }
    }

    /**
     * Multiplies by the screen density and rounds to the nearest integer; with density 2.625, 16
     * dp gives 42 px, and 10 dp gives 26.25, rounded to 26.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0
        // when it is missing, and the method then returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Empty hooks for subclasses to override; the base class does nothing here.
     */
    public void showOffersTip() {
    }

    public void showBonusesTip() {
    }

    public void showPlacesTip() {
    }

    public void showMapTip() {
    }

    public void showPrizeTip(Object object) {

    }

    /**
     * Called by the view binding when the route layout is clicked; does nothing unless a subclass
     * overrides it.
     */
    protected void routeTo() {

    }
}

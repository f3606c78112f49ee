/*
 * Shows a three-page swipeable tutorial with a dot indicator and hides the skip label and
 * indicator once the last page is selected. While the user reads, it calls
 * UserInfoLoader.createGuest and keeps a progress indicator up until a local GuestCreate broadcast
 * reaches GuestReceiver. The receiver is registered in onCreate and unregistered in onDestroy. The
 * back key is ignored, and next() opens MainActivity with hideFavoriteMaster set and finishes this
 * screen.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.allator.R;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.UserInfoLoader;
import com.allator.ui.fragments.TutorialFirstFragment;
import com.allator.ui.fragments.TutorialSecondFragment;
import com.allator.ui.fragments.TutorialThirdFragment;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends BaseActivity {

    @BindView(R.id.pager)
    ViewPager viewPager;
    @BindView(R.id.circleIndicator)
    CircleIndicator indicator;
    @BindView(R.id.mainToolBar)
    View toolbar;
    /**
     * Registered before createGuest is called, so a broadcast sent as soon as the guest request
     * finishes still arrives.
     */
    private GuestReceiver guestReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        ButterKnife.bind(this);

        ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // The adapter is set first because the indicator takes its dot count from the pager's
        // adapter.
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages 0 and 1 keep skip visible, while page 2 (the last of the three from
                // getCount) and any other position hide it. For example, swiping to the third page
                // gives position 2, which makes the skip label INVISIBLE and the indicator GONE.
                // ViewPager does not report the first page through onPageSelected, so the starting
                // visibility comes from the layout.
                switch (position) {
                    case 0: {
                        showSkipButton(true);
                        break;
                    }
                    case 1: {
                        showSkipButton(true);
                        break;
                    }
                    case 2: {
                        showSkipButton(false);
                        break;
                    }
                    default: {
                        showSkipButton(false);
                        break;
                    }
                }
            }
        });
        guestReceiver = new GuestReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.GuestCreate.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(guestReceiver, intentFilter);
        // The progress indicator is cleared only by GuestReceiver, so it stays up until a
        // GuestCreate broadcast arrives.
        showProgress(true);
        new UserInfoLoader().createGuest(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guestReceiver);
    }

    /**
     * The empty body means the back key does not finish the activity, so the tutorial is left only
     * through next().
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * finish() removes the tutorial from the back stack, so pressing back in MainActivity does not
     * return here.
     */
    public void next(View view) {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("hideFavoriteMaster", true);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The skip label turns INVISIBLE and keeps its space, while the indicator turns GONE and
     * releases its space.
     */
    public void showSkipButton(boolean show) {
        findViewById(R.id.textViewPass).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        indicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Any position above 1 returns the third fragment, although with getCount at 3 only
         * positions 0 to 2 are requested.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new TutorialFirstFragment();
                case 1:
                    return new TutorialSecondFragment();
                default:
                    return new TutorialThirdFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    private class GuestReceiver extends BroadcastReceiver {

        /**
         * The intent's contents are ignored, so any GuestCreate broadcast, including one for a
         * failed request, hides the progress indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
        }
    }
}

/*
 * Hosts a UserBonusesFragmentWB that fills rootLayout, plus two buttons that switch the fragment
 * between its activated and not-activated modes and swap the buttons' text colours. The first mode
 * comes from the showActivated extra in onCreate, and later ones come from onNewIntent. Back goes
 * to the activity named by the activity extra, or to MainActivity, when a tab extra was given;
 * otherwise it falls back to the default back handling.
 */
package com.allator.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.allator.GA;
import com.allator.R;
import com.allator.beans.ScreenName;
import com.allator.ui.fragments.UserBonusesFragmentWB;

public class UserBonusActivity extends BaseActivity {
    private UserBonusesFragmentWB fragment;
    private String tab;
    private String prevActivity;
    @BindView(R.id.buttonActivated)
    Button buttonActivated;
    @BindView(R.id.buttonNotActivated)
    Button buttonNotActivated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bonus);
        ButterKnife.bind(this);
        GA.sendScreenEvent(ScreenName.MyBonusesPage.name());

        fragment = new UserBonusesFragmentWB();
        // A missing extra reads as false, so the screen opens in not-activated mode.
        boolean showActivated = getIntent().getBooleanExtra("showActivated", false);
        prevActivity = getIntent().getStringExtra("activity");
        tab = getIntent().getStringExtra("tab");
        if (showActivated) {
            setShowActivatedUI();
        }
        // setActivated is used here because the fragment is not yet attached; the
        // showActivated(boolean) calls made later go to the live fragment.
        fragment.setActivated(showActivated);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.rootLayout, fragment);
        fragmentTransaction.commit();
        // Running the replace at once attaches the fragment before onCreate returns, so later
        // onNewIntent or button handlers find it ready.
        fragmentManager.executePendingTransactions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without the extra switches to the not-activated view.
        boolean showActivated = intent.getBooleanExtra("showActivated", false);
        if (showActivated) {
            showActivated(null);
        } else {
            showNotActivated(null);
        }
    }

    @Override
    public void back(View v) {
        // tab alone decides the path. When tab is set, the named activity is started again with
        // that tab and showBackButtonOnMap false, and this activity is not finished. If
        // Class.forName cannot resolve prevActivity, the exception is printed and nothing happens.
        if (tab != null)
            try {
                Intent intent = new Intent(this, prevActivity == null ? MainActivity.class : Class.forName(prevActivity));
                intent.putExtra("tab", tab);
                intent.putExtra("showBackButtonOnMap", false);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through back() so it follows the same tab rule.
        back(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Whichever button is selected gets text_primary, and the other gets text_secondary.
     */
    public void showNotActivated(View view) {
        fragment.showActivated(false);
        buttonActivated.setTextColor(getResources().getColor(R.color.text_secondary));
        buttonNotActivated.setTextColor(getResources().getColor(R.color.text_primary));
    }

    public void showActivated(View view) {
        fragment.showActivated(true);
        buttonActivated.setTextColor(getResources().getColor(R.color.text_primary));
        buttonNotActivated.setTextColor(getResources().getColor(R.color.text_secondary));
    }

    private void setShowActivatedUI() {
    }
}

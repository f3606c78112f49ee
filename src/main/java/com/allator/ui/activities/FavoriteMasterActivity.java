/*
 * Runs a two-step intro screen that swaps a first and a main fragment into R.id.fragmentLayout and
 * records, in the Status read and written through DaoUtils, that the intro should stay hidden.
 * onCreate starts on the fragment named by the "fragment" extra, or on First when the extra is
 * absent. A named start also changes back navigation from Main. doEnter moves to Main. pass,
 * reached directly or by going back from First, saves the flag, opens the activity named by the
 * "activity" extra (or MainActivity) and finishes.
 */
package com.allator.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allator.R;
import com.allator.beans.Status;
import com.allator.dao.DaoUtils;
import com.allator.ui.fragments.FavoriteFragmentFirst;
import com.allator.ui.fragments.FavoriteFragmentMain;
import com.allator.ui.utils.FragmentEnum;

public class FavoriteMasterActivity extends BaseActivity {

    private String prevActivity;
    private FavoriteFragmentFirst fragmentFirst;
    private FavoriteFragmentMain fragmentMain;
    private Fragment currentFragment;
    /**
     * True only when a "fragment" extra was given; then going back from Main finishes instead of
     * returning to First.
     */
    private boolean fromMainActivity = false;
    private TextView textViewPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_master);
        fragmentFirst = new FavoriteFragmentFirst();
        fragmentMain = new FavoriteFragmentMain();
        textViewPass = findViewById(R.id.textViewPass);
        Intent intent = getIntent();
        prevActivity = getIntent().getStringExtra("activity");
        String fragment = intent.getStringExtra("fragment");
        if (fragment != null) {
            fromMainActivity = true;
            // valueOf throws IllegalArgumentException for a name that is not a FragmentEnum
            // constant, so the extra must match a constant exactly, e.g. "Main".
            setFragment(FragmentEnum.valueOf(fragment));
        } else {
            setFragment(FragmentEnum.First);
        }
    }

    public void setFragment(FragmentEnum fragmentEnum) {
        switch (fragmentEnum) {
            case First:
                currentFragment = fragmentFirst;
                textViewPass.setVisibility(View.VISIBLE);
                textViewPass.setText(getString(R.string.pass));
                break;
            case Main:
                currentFragment = fragmentMain;
                textViewPass.setVisibility(View.VISIBLE);
                textViewPass.setText(getString(R.string.next_step));
                break;
        }
        // Both fragment instances are created once in onCreate and reused, so replace swaps the
        // same two objects back and forth.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragmentLayout, currentFragment);
        fragmentTransaction.commit();
    }

    public void doEnter(View view) {
        setFragment(FragmentEnum.Main);
    }

    public void pass(View view) {
        Status status = DaoUtils.readStatus();
        if (status == null) status = new Status();
        status.setHideMaster(true);
        // Id 1 is set whether the Status was read or newly made, so every write here carries id 1.
        status.setId(1);
        DaoUtils.writeStatus(status);
        try {
            // prevActivity must be a fully qualified class name; if it can't be loaded, the
            // exception is caught below, no activity starts and the screen still finishes.
            Class<?> intentClass = prevActivity != null ? Class.forName(prevActivity) : MainActivity.class;
            Intent intent = new Intent(this, intentClass);
            intent.putExtra("hideFavoriteMaster", true);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void back(View view) {
        // Going back from First counts as skipping the intro, so it saves the flag and leaves just
        // as the pass button does.
        if (currentFragment instanceof FavoriteFragmentFirst) {
            pass(null);

        } else if (currentFragment == fragmentMain) {
            if (fromMainActivity) {
                finish();
            } else {
                setFragment(FragmentEnum.First);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same path as the on-screen back button.
        back(null);
    }
}

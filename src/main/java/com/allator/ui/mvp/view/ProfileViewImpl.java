/*
 * Shows the profile screen in a given container: the main and discount toolbars are hidden, the
 * profile toolbar is shown, and a new ProfileFragment replaces the container content. The created
 * fragment is kept so callers can reach it through getFragment after setView.
 */
package com.allator.ui.mvp.view;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allator.R;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.fragments.ProfileFragment;

public class ProfileViewImpl {
    /**
     * Null until setView runs; each setView call replaces it with a new instance.
     */
    private ProfileFragment fragment;

    private BaseActivity context;
    private View toolbarProfile;
    private View toolbarDiscount;

    public ProfileViewImpl(BaseActivity context, View toolbarProfile, View toolbarDiscount) {
        this.context = context;
        this.toolbarProfile = toolbarProfile;
        this.toolbarDiscount = toolbarDiscount;
    }

    public void setView(View profileView, View includesView) {
        // Only the main toolbar comes from includesView; the other two were given to the
        // constructor.
        View toolbar = includesView.findViewById(R.id.mainToolBar);
        toolbar.setVisibility(View.GONE);
        toolbarProfile.setVisibility(View.VISIBLE);
        toolbarDiscount.setVisibility(View.GONE);

        fragment = new ProfileFragment();
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(profileView.getId(), fragment);
        transaction.commit();
        // Forces the commit to finish now, so the fragment returned by getFragment is already
        // added when setView returns.
        fragmentManager.executePendingTransactions();
    }

    public ProfileFragment getFragment() {
        return fragment;
    }
}

/*
 * Shows the discount screen: hides the main and profile toolbars, shows the discount toolbar, and
 * slides a fresh DiscountFragment into the container. The fragment from the latest setView call is
 * kept so callers can reach it through getFragment.
 */
package com.allator.ui.mvp.view;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allator.R;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.fragments.DiscountFragment;

public class DiscountViewImpl {

    private BaseActivity context;
    private View toolbarProfile, toolbarDiscount;
    private DiscountFragment fragment;

    public DiscountViewImpl(BaseActivity context, View toolbarProfile, View toolbarDiscount) {
        this.context = context;
        this.toolbarProfile = toolbarProfile;
        this.toolbarDiscount = toolbarDiscount;
    }

    public void setView(View containerView, View rootView) {

        final View mainToolBar = rootView.findViewById(R.id.mainToolBar);
        mainToolBar.setVisibility(View.GONE);
        toolbarProfile.setVisibility(View.GONE);
        toolbarDiscount.setVisibility(View.VISIBLE);

        fragment = new DiscountFragment();
        FragmentManager fm = context.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(containerView.getId(), fragment);
        fragmentTransaction.commit();
        // The synchronous commit means getFragment returns a fragment that is already attached
        // once setView returns.
        fm.executePendingTransactions();
    }

    /**
     * Returns null until setView has run at least once.
     */
    public DiscountFragment getFragment() {
        return fragment;
    }
}

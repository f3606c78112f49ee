/*
 * Shows either the offers list or the service-orders list in the container, under the main toolbar
 * with its title hidden. The choice and the fragment arguments come from setType and
 * filterServiceOrders, so both must be called before setView to take effect. Each setView builds a
 * new fragment and replaces the container's content with a slide animation.
 */
package com.allator.ui.mvp.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allator.R;
import com.allator.ui.fragments.OffersFragment;
import com.allator.ui.fragments.ServiceOrdersFragment;
import com.allator.ui.mvp.OffersView;

public class OffersViewImplWB implements OffersView {

    private boolean filterServices;
    private int offerType;
    private FragmentActivity context;
    private View toolbarProfile, toolbarDiscount;

    public OffersViewImplWB(FragmentActivity context, View toolbarProfile, View toolbarDiscount) {
        this.context = context;
        this.toolbarProfile = toolbarProfile;
        this.toolbarDiscount = toolbarDiscount;
    }

    public void setView(View containerView, View rootView) {

        View mainToolBar = rootView.findViewById(R.id.mainToolBar);
        mainToolBar.setVisibility(View.VISIBLE);
        toolbarProfile.setVisibility(View.GONE);
        toolbarDiscount.setVisibility(View.GONE);
        final TextView textViewMainTitle = mainToolBar.findViewById(R.id.textViewMainTitle);
        textViewMainTitle.setVisibility(View.GONE);


        Bundle bd = new Bundle();
        Fragment fragment;
        // Types 1 and 2 open OffersFragment with the type under "offerType". Any other value,
        // including the default 0, opens ServiceOrdersFragment with the filter flag under "my".
        if (offerType == 1 || offerType == 2) {
            fragment = new OffersFragment();
            bd.putInt("offerType", offerType);
            fragment.setArguments(bd);
        } else {
            fragment = new ServiceOrdersFragment();
            bd.putBoolean("my", filterServices);
            fragment.setArguments(bd);
        }
        FragmentManager fm = context.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(containerView.getId(), fragment);
        fragmentTransaction.commit();
        // The synchronous commit leaves the new list fragment attached by the time setView
        // returns.
        fm.executePendingTransactions();
    }

    /**
     * Only stores the type; the next setView reads it to pick the fragment.
     */
    public void setType(int offerType) {
        this.offerType = offerType;
    }

    /**
     * Only stores the flag; it reaches the fragment through the arguments on the next setView.
     */
    @Override
    public void filterServiceOrders(boolean isMy) {
        this.filterServices = isMy;
    }
}

/*
 * Shows the bonuses screen in a given container: only the main toolbar stays visible, with the
 * bonuses title, and a new BonusesFragment replaces whatever the container held. setView does all
 * the work in one synchronous pass.
 */
package com.allator.ui.mvp.view;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allator.R;
import com.allator.beans.MenuRecordType;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.fragments.BonusesFragment;
import com.allator.ui.mvp.PresentsView;

public class PresentsViewImplWB implements PresentsView {
    private BaseActivity context;
    /**
     * The profile and discount toolbars are hidden while this screen is shown.
     */
    private View toolbarProfile;
    private View toolbarDiscount;

    public PresentsViewImplWB(BaseActivity context, View toolbarProfile, View toolbarDiscount) {
        this.context = context;
        this.toolbarProfile = toolbarProfile;
        this.toolbarDiscount = toolbarDiscount;
    }

    @Override
    public void setView(View presentsView, View includesView) {
        // The main toolbar is looked up inside includesView, but the other two toolbars come from
        // the constructor; after these three calls exactly one toolbar is visible.
        View toolbar = includesView.findViewById(R.id.mainToolBar);
        toolbar.setVisibility(View.VISIBLE);
        toolbarProfile.setVisibility(View.GONE);
        toolbarDiscount.setVisibility(View.GONE);

        TextView textViewMainTitle = toolbar.findViewById(R.id.textViewMainTitle);
        textViewMainTitle.setVisibility(View.VISIBLE);
        // The title comes from the string resource id of the Bonuses menu entry.
        textViewMainTitle.setText(MenuRecordType.Bonuses.getStringId());

        BonusesFragment presentsFragment = new BonusesFragment();
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Replacement targets the container by its view id, so presentsView needs an id that the
        // activity's fragment manager can resolve.
        transaction.replace(presentsView.getId(), presentsFragment);
        transaction.commit();
        // Runs the commit at once, so the fragment is attached when setView returns.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void setFragment(Fragment fragment) {

    }
}

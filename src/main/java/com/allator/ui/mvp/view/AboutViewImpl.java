/*
 * Shows the About screen: only the main toolbar stays visible, with the about title, and a new
 * AboutFragment slides into the given container. The constructor takes the two secondary toolbars
 * to hide. Each setView call supplies the container and the root view that holds the main toolbar.
 */
package com.allator.ui.mvp.view;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allator.R;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.fragments.AboutFragment;

public class AboutViewImpl {

    private BaseActivity context;
    private View toolbarProfile, toolbarDiscount;
    private AboutFragment fragment;

    public AboutViewImpl(BaseActivity context, View toolbarProfile, View toolbarDiscount) {
        this.context = context;
        this.toolbarProfile = toolbarProfile;
        this.toolbarDiscount = toolbarDiscount;
    }

    public void setView(View containerView, View rootView) {

        final View mainToolBar = rootView.findViewById(R.id.mainToolBar);
        mainToolBar.setVisibility(View.VISIBLE);
        toolbarProfile.setVisibility(View.GONE);
        toolbarDiscount.setVisibility(View.GONE);
        final TextView textViewMainTitle = mainToolBar.findViewById(R.id.textViewMainTitle);
        textViewMainTitle.setVisibility(View.VISIBLE);
        textViewMainTitle.setText(R.string.about);

        fragment = new AboutFragment();
        FragmentManager fm = context.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(containerView.getId(), fragment);
        fragmentTransaction.commit();
        // Runs the commit right away, so the new fragment is attached before setView returns
        // rather than on a later main-loop pass.
        fm.executePendingTransactions();
    }

}

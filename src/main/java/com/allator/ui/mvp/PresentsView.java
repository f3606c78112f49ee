/*
 * Lets the presents tab receive its two views and the fragment it shows.
 */
package com.allator.ui.mvp;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Presents (bonuses) tab.
 */
public interface PresentsView {
    void setView(View presentsView, View includesView);

    void setFragment(Fragment fragment);
}

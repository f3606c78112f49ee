package com.allator.ui.mvp;

import android.view.View;

/**
 * Places tab: the place list with its category filter popup.
 */
public interface PlacesView {
    void setView(View fragmentContainer, View toolBarContainer);

    void onCategoryFilterClick();

    boolean isPopupShowing();

    void dismissPopup();
}

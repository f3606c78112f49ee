package com.allator.ui.mvp;

import android.view.View;

/**
 * Offers tab: offers of one type, or the service orders.
 */
public interface OffersView {
    void setView(View containerView, View rootView);

    void setType(int offerType);

    void filterServiceOrders(boolean isMy);
}

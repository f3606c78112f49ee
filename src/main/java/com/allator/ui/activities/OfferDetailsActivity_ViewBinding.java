/*
 * Binds OfferDetailsActivity's four view fields and sends clicks on the route row to routeTo()
 * through a debouncing listener. unbind clears the fields, detaches the listener, and throws if it
 * is called a second time.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;
import com.allator.ui.views.TooltipView;

public class OfferDetailsActivity_ViewBinding implements Unbinder {

    private OfferDetailsActivity target;

    private View routeLayout;

    /**
     * Searches the activity's decor view.
     */
    public OfferDetailsActivity_ViewBinding(OfferDetailsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public OfferDetailsActivity_ViewBinding(final OfferDetailsActivity target, View source) {

        this.target = target;

        View view;

        // Each lookup throws if the id is missing, and the quoted text names the field in that
        // error.
        target.tooltipLayoutMapButton = Utils.findRequiredView(source, R.id.tooltipLayoutMapButton, "field 'tooltipLayoutMapButton'");
        target.tooltipViewMapButton = Utils.findRequiredViewAsType(source, R.id.tooltipViewMapButton, "field 'tooltipViewMapButton'", TooltipView.class);
        target.imageButtonMap = Utils.findRequiredViewAsType(source, R.id.imageButtonMap, "field 'imageButtonMap'", ImageButton.class);
        target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.imageViewTitle, "field 'toolbarTitle'", ImageView.class);

        // The route row is kept so that unbind can remove its listener; routeTo() takes no view
        // argument.
        view = Utils.findRequiredView(source, R.id.routeLayout, "method 'routeTo'");
        routeLayout = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0){
                target.routeTo();
            }

        });
    }

    @Override
    public void unbind() {

        OfferDetailsActivity target = this.target;

        // target is set to null on the first unbind, so a repeat call fails here.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.tooltipLayoutMapButton = null;
        target.tooltipViewMapButton = null;
        target.imageButtonMap = null;
        target.toolbarTitle = null;

        // Detaching the listener drops the anonymous listener's reference to the activity.
        routeLayout.setOnClickListener(null);
        routeLayout = null;
    }
}

/*
 * Attaches a debounced click listener to routeLayout that calls routeTo on
 * BonusTransactDetailsActivity, and detaches it in unbind; no fields are bound.
 */
package com.allator.ui.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class BonusTransactDetailsActivity_ViewBinding implements Unbinder {
    private BonusTransactDetailsActivity target;

    /**
     * Kept so unbind can remove the listener from the same view.
     */
    private View view7f090211;

    public BonusTransactDetailsActivity_ViewBinding(BonusTransactDetailsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public BonusTransactDetailsActivity_ViewBinding(final BonusTransactDetailsActivity target,
                                                    View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.routeLayout, "method 'routeTo'");
        view7f090211 = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so routeTo runs once per tap burst.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.routeTo();
            }
        });
    }

    @Override
    public void unbind() {
        // Calling unbind a second time throws, because target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        view7f090211.setOnClickListener(null);
        view7f090211 = null;
    }
}

/*
 * Binds PlaceCategoryFragment's splashLayoutBlank, scrollViewPlaces and searchView to the views
 * with matching ids in the inflated root, and sets them back to null in unbind. ButterKnife.bind
 * creates it from onCreateView, and the fragment calls unbind in onDestroyView.
 */
package com.allator.ui.fragments;

import android.view.View;
import android.widget.ScrollView;
import android.widget.SearchView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

public class PlaceCategoryFragment_ViewBinding implements Unbinder {
    private PlaceCategoryFragment target;

    public PlaceCategoryFragment_ViewBinding(PlaceCategoryFragment target, View source) {
        this.target = target;

        // findRequiredView throws when an id is missing from the layout, and
        // findRequiredViewAsType also checks the view's type.
        target.splashLayoutBlank = Utils.findRequiredView(source, R.id.splashLayoutBlank, "field 'splashLayoutBlank'");
        target.scrollViewPlaces = Utils.findRequiredViewAsType(source, R.id.scrollViewPlaces, "field 'scrollViewPlaces'", ScrollView.class);
        target.searchView = Utils.findRequiredViewAsType(source, R.id.searchViewPlaces, "field 'searchView'", SearchView.class);
    }

    @Override
    public void unbind() {
        PlaceCategoryFragment target = this.target;
        // target is cleared first, so a second unbind throws IllegalStateException instead of
        // clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.splashLayoutBlank = null;
        target.scrollViewPlaces = null;
        target.searchView = null;
    }
}

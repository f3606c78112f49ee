/*
 * Wires BonusesFragment to its layout. The constructor finds the list, the refresh layout and the
 * button row in source, stores them in the fragment's fields, and sends buttonScanCheck clicks to
 * target.scanCheck. unbind clears those same fields and the click listener, and may run only once.
 */
package com.allator.ui.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

/**
 * Binds the views and the scan button of BonusesFragment; unbind reverses this.
 */
public class BonusesFragment_ViewBinding implements Unbinder {
  private BonusesFragment target;

  private View viewButtonScanCheck;

  @UiThread
  public BonusesFragment_ViewBinding(final BonusesFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup fails when the id is absent or the view has another type; the quoted text
    // names the field in that error.
    target.recyclerViewBonuses = Utils.findRequiredViewAsType(source, R.id.recyclerViewBonuses, "field 'recyclerViewBonuses'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.layoutBtn = Utils.findRequiredView(source, R.id.layoutBtn, "field 'layoutBtn'");
    // buttonScanCheck has no field; the view is kept only so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.buttonScanCheck, "method 'scanCheck'");
    viewButtonScanCheck = view;
    // A debouncing listener drops taps that come before the previous click's reset, so a double
    // tap runs scanCheck once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.scanCheck();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BonusesFragment target = this.target;
    // A null target marks bindings already cleared, so a second unbind throws instead of silently
    // passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewBonuses = null;
    target.swipeRefreshLayout = null;
    target.layoutBtn = null;

    // The anonymous listener captures target, so removing it stops the button from keeping the
    // fragment reachable.
    viewButtonScanCheck.setOnClickListener(null);
    viewButtonScanCheck = null;
  }
}

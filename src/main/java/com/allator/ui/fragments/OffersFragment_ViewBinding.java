/*
 * ButterKnife binding for OffersFragment. The constructor looks up the refresh layout and the
 * offers grid by id and stores them in the fragment's fields. unbind() nulls both fields and
 * forgets the fragment; a second call throws IllegalStateException.
 */
package com.allator.ui.fragments;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

public class OffersFragment_ViewBinding implements Unbinder {
  private OffersFragment target;

  @UiThread
  public OffersFragment_ViewBinding(OffersFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.recyclerViewOffers = Utils.findRequiredViewAsType(source, R.id.recyclerViewOffers, "field 'recyclerViewOffers'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OffersFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.recyclerViewOffers = null;
  }
}

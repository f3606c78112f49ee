/*
 * The constructor finds the place panel's views and writes them into MapFragment's fields. It then
 * sets debounced click listeners on the offers toggle, the route button and both zoom buttons,
 * which call the fragment's methods, and keeps each of those views here. unbind nulls the
 * fragment's fields, takes the listeners off the kept views and drops them. Because the first
 * unbind clears the target, a second one throws.
 */
package com.allator.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

/**
 * Binds MapFragment's place panel, its route and zoom buttons and the offers toggle. The pavilion
 * line and the offers toggle are optional, so a layout without them leaves those fields null.
 */
public class MapFragment_ViewBinding implements Unbinder {
  private MapFragment target;

  /**
   * Kept only so unbind can remove its listener; stays null when the layout has no fabBubble.
   */
  private View viewFabBubble;

  private View viewFabRoute;

  private View viewZoomIn;

  private View viewZoomOut;

  @UiThread
  public MapFragment_ViewBinding(final MapFragment target, View source) {
    this.target = target;

    View view;
    target.textViewPlaceTitle = Utils.findRequiredViewAsType(source, R.id.textViewPlaceTitle, "field 'textViewPlaceTitle'", TextView.class);
    target.textViewMapcode = Utils.findOptionalViewAsType(source, R.id.textViewMapcode, "field 'textViewMapcode'", TextView.class);
    target.textViewPlaceCategory = Utils.findRequiredViewAsType(source, R.id.textViewPlaceCategory, "field 'textViewPlaceCategory'", TextView.class);
    target.textViewWorkTime = Utils.findRequiredViewAsType(source, R.id.textViewWorkTime, "field 'textViewWorkTime'", TextView.class);
    // These three are bound as plain View, with no type check.
    target.textViewTo = Utils.findRequiredView(source, R.id.textViewTo, "field 'textViewTo'");
    target.textViewFrom = Utils.findRequiredView(source, R.id.textViewFrom, "field 'textViewFrom'");
    target.placeSlidingView = Utils.findRequiredView(source, R.id.slidingRoot, "field 'placeSlidingView'");
    // Plain findViewById rather than a required lookup, so a missing fabBubble yields null and
    // gets no listener.
    view = source.findViewById(R.id.fabBubble);
    target.fabBubble = view;
    viewFabBubble = view;
    if (view != null) {
      // Butterknife's debounced listener ignores a click that follows another one too quickly.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // showOffers gets the toggle itself, whose selected state it flips.
          target.showOffers(p0);
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.fabRoute, "method 'onRouteFabClick'");
    viewFabRoute = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRouteFabClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonZoomIn, "method 'zoomIn'");
    viewZoomIn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.zoomIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonZoomOut, "method 'zoomOut'");
    viewZoomOut = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.zoomOut();
      }
    });
  }

  @Override
  public void unbind() {
    MapFragment target = this.target;
    // The first unbind nulled the target, so a repeated call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textViewPlaceTitle = null;
    target.textViewMapcode = null;
    target.textViewPlaceCategory = null;
    target.textViewWorkTime = null;
    target.textViewTo = null;
    target.textViewFrom = null;
    target.placeSlidingView = null;
    target.fabBubble = null;

    // Guarded because the toggle is optional; the other three views come from required lookups, so
    // they are always set.
    if (viewFabBubble != null) {
      viewFabBubble.setOnClickListener(null);
      viewFabBubble = null;
    }
    // Clearing the listener drops its reference to target, so the button no longer keeps the
    // fragment reachable.
    viewFabRoute.setOnClickListener(null);
    viewFabRoute = null;
    viewZoomIn.setOnClickListener(null);
    viewZoomIn = null;
    viewZoomOut.setOnClickListener(null);
    viewZoomOut = null;
  }
}

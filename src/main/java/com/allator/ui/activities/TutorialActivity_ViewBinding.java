/*
 * Fills TutorialActivity's pager, indicator and toolbar fields with views found by id, either
 * under a given root view or, with the one-argument constructor, under the window's decor view.
 * unbind() nulls those fields again and may run only once per binding.
 */
package com.allator.ui.activities;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity_ViewBinding implements Unbinder {
  private TutorialActivity target;

  public TutorialActivity_ViewBinding(TutorialActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TutorialActivity_ViewBinding(TutorialActivity target, View source) {
    this.target = target;

    // Fails at bind time if the id is absent from the layout or the view is not of the requested
    // type.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", ViewPager.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.circleIndicator, "field 'indicator'", CircleIndicator.class);
    target.toolbar = Utils.findRequiredView(source, R.id.mainToolBar, "field 'toolbar'");
  }

  @Override
  public void unbind() {
    TutorialActivity target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.indicator = null;
    target.toolbar = null;
  }
}

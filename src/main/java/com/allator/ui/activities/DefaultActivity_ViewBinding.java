/*
 * Uses ButterKnife to look up the DefaultActivity layout's views and store them in its fields, and
 * clears them again on unbind. The one-argument constructor searches under the window's decor
 * view, and the two-argument one searches any given root. Each lookup is required, so a missing id
 * throws, and the two typed lookups also throw when the view has another class. unbind drops its
 * own reference first, so a second call throws IllegalStateException before any field is touched.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

public class DefaultActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; that null is what makes a repeated unbind fail.
   */
  private DefaultActivity target;

  public DefaultActivity_ViewBinding(DefaultActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public DefaultActivity_ViewBinding(DefaultActivity target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredView(source, R.id.rootLayout, "field 'rootLayout'");
    target.textViewBonusCount = Utils.findRequiredViewAsType(source, R.id.textViewBonusCount, "field 'textViewBonusCount'", TextView.class);
    target.layoutMapSearch = Utils.findRequiredView(source, R.id.layoutMapSearch, "field 'layoutMapSearch'");
    target.layoutSearchRoot = Utils.findRequiredView(source, R.id.layoutSearchRoot, "field 'layoutSearchRoot'");
    target.imageButtonSearchMap = Utils.findRequiredView(source, R.id.imageButtonSearchMap, "field 'imageButtonSearchMap'");
    target.imageButtonSearchMapClose = Utils.findRequiredView(source, R.id.imageButtonSearchMapClose, "field 'imageButtonSearchMapClose'");
    target.editTextSearch = Utils.findRequiredViewAsType(source, R.id.editTextSearch, "field 'editTextSearch'", EditText.class);
  }

  @Override
  public void unbind() {
    DefaultActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.textViewBonusCount = null;
    target.layoutMapSearch = null;
    target.layoutSearchRoot = null;
    target.imageButtonSearchMap = null;
    target.imageButtonSearchMapClose = null;
    target.editTextSearch = null;
  }
}

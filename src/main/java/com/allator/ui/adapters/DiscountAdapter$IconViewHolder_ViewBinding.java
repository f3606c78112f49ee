/*
 * Fills a discount row holder's two text fields from the inflated layout, and unbind clears them
 * once. Both lookups are required, so a layout missing either id fails at bind time. A second
 * unbind throws because target is already null.
 */
package com.allator.ui.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

public class DiscountAdapter$IconViewHolder_ViewBinding implements Unbinder {
  private DiscountAdapter.IconViewHolder target;

  public DiscountAdapter$IconViewHolder_ViewBinding(DiscountAdapter.IconViewHolder target,
      View source) {
    this.target = target;

    target.textViewInfo = Utils.findRequiredViewAsType(source, R.id.textViewInfo, "field 'textViewInfo'", TextView.class);
    target.textViewPercent = Utils.findRequiredViewAsType(source, R.id.textViewPercent, "field 'textViewPercent'", TextView.class);
  }

  @Override
  public void unbind() {
    DiscountAdapter.IconViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textViewInfo = null;
    target.textViewPercent = null;
  }
}

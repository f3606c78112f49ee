/*
 * Binds the views of a BonusDetailsActivity into its fields and links a click on routeLayout to
 * the activity's routeTo. The constructor looks up each view by id under a root view. unbind
 * reverses the binding by nulling those fields and removing the click listener, and an instance
 * can be unbound only once.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;
import com.allator.ui.views.TooltipView;

public class BonusDetailsActivity_ViewBinding implements Unbinder {
  private BonusDetailsActivity target;

  private View view7f090211;

  public BonusDetailsActivity_ViewBinding(BonusDetailsActivity target) {
    // Uses the window's decor view as root, so any view in the activity's layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  public BonusDetailsActivity_ViewBinding(final BonusDetailsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent under source, so a layout missing any bound view
    // fails here at binding time rather than later.
    target.tooltipLayoutMapButton = Utils.findRequiredView(source, R.id.tooltipLayoutMapButton, "field 'tooltipLayoutMapButton'");
    target.tooltipViewMapButton = Utils.findRequiredViewAsType(source, R.id.tooltipViewMapButton, "field 'tooltipViewMapButton'", TooltipView.class);
    target.imageButtonMap = Utils.findRequiredViewAsType(source, R.id.imageButtonMap, "field 'imageButtonMap'", ImageButton.class);
    target.payButton = Utils.findRequiredView(source, R.id.pay, "field 'payButton'");
    target.textViewOpTitle = Utils.findRequiredViewAsType(source, R.id.textViewOpTitle, "field 'textViewOpTitle'", TextView.class);
    target.textViewInfo = Utils.findRequiredViewAsType(source, R.id.textViewInfo, "field 'textViewInfo'", TextView.class);
    target.imageViewBarcode = Utils.findRequiredViewAsType(source, R.id.imageViewBarcode, "field 'imageViewBarcode'", ImageView.class);
    target.textViewTimer = Utils.findRequiredViewAsType(source, R.id.textViewTimer, "field 'textViewTimer'", TextView.class);
    view = Utils.findRequiredView(source, R.id.routeLayout, "method 'routeTo'");
    view7f090211 = view;
    // The debouncing listener drops a click that follows right after another, so a quick double
    // tap calls routeTo once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.routeTo();
      }
    });
  }

  @Override
  public void unbind() {
    BonusDetailsActivity target = this.target;
    // target also serves as the bound flag: it is nulled first, so a second unbind throws instead
    // of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tooltipLayoutMapButton = null;
    target.tooltipViewMapButton = null;
    target.imageButtonMap = null;
    target.payButton = null;
    target.textViewOpTitle = null;
    target.textViewInfo = null;
    target.imageViewBarcode = null;
    target.textViewTimer = null;

    // The clicked view is kept in a field only so its listener can be removed here.
    view7f090211.setOnClickListener(null);
    view7f090211 = null;
  }
}

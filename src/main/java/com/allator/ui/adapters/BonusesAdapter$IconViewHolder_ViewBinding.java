/*
 * Connects a bonus row holder to the views of its inflated layout, and later disconnects them. The
 * constructor finds each view by id, stores it in the holder's fields, and puts a debounced click
 * on rootLayout that calls onTitle. unbind clears those fields and the click so the holder no
 * longer keeps the views. A second unbind throws, because target is cleared the first time.
 */
package com.allator.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class BonusesAdapter$IconViewHolder_ViewBinding implements Unbinder {
  private BonusesAdapter.IconViewHolder target;

  private View rootLayoutView;

  public BonusesAdapter$IconViewHolder_ViewBinding(final BonusesAdapter.IconViewHolder target, View source) {
    this.target = target;

    View view;
    // Optional lookups leave the field null when the layout lacks the id, so the header and item
    // layouts can differ. Required lookups throw when the id is missing, so both layouts must
    // contain textViewTitle and rootLayout.
    target.imageViewBonus = Utils.findOptionalViewAsType(source, R.id.imageViewBonus, "field 'imageViewBonus'", ImageView.class);
    target.textViewTitle = Utils.findRequiredViewAsType(source, R.id.textViewTitle, "field 'textViewTitle'", TextView.class);
    target.textViewPrice = Utils.findOptionalViewAsType(source, R.id.textViewPrice, "field 'textViewPrice'", TextView.class);
    target.textViewMark = Utils.findOptionalViewAsType(source, R.id.textViewMark, "field 'textViewMark'", TextView.class);
    target.container = source.findViewById(R.id.container);
    view = Utils.findRequiredView(source, R.id.rootLayout, "field 'rootLayout'");
    target.rootLayout = view;
    rootLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTitle();
      }
    });
  }

  @Override
  public void unbind() {
    BonusesAdapter.IconViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageViewBonus = null;
    target.textViewTitle = null;
    target.textViewPrice = null;
    target.textViewMark = null;
    target.container = null;
    target.rootLayout = null;

    rootLayoutView.setOnClickListener(null);
    rootLayoutView = null;
  }
}

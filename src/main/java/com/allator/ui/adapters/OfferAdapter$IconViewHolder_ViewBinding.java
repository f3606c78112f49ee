/*
 * Connects an offer row holder to its layout. The constructor stores the offer image, the loading
 * indicator and the title view, each found by id. unbind clears them so the holder drops its
 * views. Every lookup is required, so the layout must contain all three ids, and unbinding twice
 * throws IllegalStateException.
 */
package com.allator.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

public class OfferAdapter$IconViewHolder_ViewBinding implements Unbinder {
  private OfferAdapter.IconViewHolder target;

  public OfferAdapter$IconViewHolder_ViewBinding(OfferAdapter.IconViewHolder target, View source) {
    this.target = target;

    target.imageViewOfferImage = Utils.findRequiredViewAsType(source, R.id.imageViewOfferImage, "field 'imageViewOfferImage'", ImageView.class);
    target.progressBarDefault = Utils.findRequiredView(source, R.id.progressBarDefault, "field 'progressBarDefault'");
    target.textViewOfferTitle = Utils.findRequiredViewAsType(source, R.id.textViewOfferTitle, "field 'textViewOfferTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    OfferAdapter.IconViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageViewOfferImage = null;
    target.progressBarDefault = null;
    target.textViewOfferTitle = null;
  }
}

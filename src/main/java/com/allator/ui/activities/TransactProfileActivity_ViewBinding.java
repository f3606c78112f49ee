/*
 * Binds TransactProfileActivity's annotated view fields to the views with matching ids under a
 * root view, and nulls them again on unbind. The one-argument constructor uses the activity
 * window's decor view as that root. unbind may run only once.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;
import com.allator.ui.views.RoundedImageView;

public class TransactProfileActivity_ViewBinding implements Unbinder {
  private TransactProfileActivity target;

  public TransactProfileActivity_ViewBinding(TransactProfileActivity target) {
    // The decor view is the window's root, so every view in the content layout can be found under
    // it.
    this(target, target.getWindow().getDecorView());
  }

  public TransactProfileActivity_ViewBinding(TransactProfileActivity target, View source) {
    this.target = target;

    // Fails with an error naming the field when the id is missing or the view has a different
    // type.
    target.imageViewAvatar = Utils.findRequiredViewAsType(source, R.id.imageViewAvatar, "field 'imageViewAvatar'", RoundedImageView.class);
    target.editTextName = Utils.findRequiredViewAsType(source, R.id.editTextName, "field 'editTextName'", EditText.class);
    target.textViewBalls = Utils.findRequiredViewAsType(source, R.id.textViewBalls, "field 'textViewBalls'", TextView.class);
    target.textViewPhone = Utils.findRequiredViewAsType(source, R.id.textViewPhone, "field 'textViewPhone'", TextView.class);
    target.editTextEmail = Utils.findRequiredViewAsType(source, R.id.editTextEmail, "field 'editTextEmail'", EditText.class);
    target.textViewSex = Utils.findRequiredViewAsType(source, R.id.textViewSex, "field 'textViewSex'", TextView.class);
    target.spinnerDate = Utils.findRequiredViewAsType(source, R.id.spinnerDate, "field 'spinnerDate'", TextView.class);
    target.listViewTransactionMenu = Utils.findRequiredViewAsType(source, R.id.listViewTransactionMenu, "field 'listViewTransactionMenu'", ListView.class);
  }

  @Override
  public void unbind() {
    TransactProfileActivity target = this.target;
    // A second unbind throws, because the first unbind nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each bound field is nulled, so the activity no longer references its views.
    target.imageViewAvatar = null;
    target.editTextName = null;
    target.textViewBalls = null;
    target.textViewPhone = null;
    target.editTextEmail = null;
    target.textViewSex = null;
    target.spinnerDate = null;
    target.listViewTransactionMenu = null;
  }
}

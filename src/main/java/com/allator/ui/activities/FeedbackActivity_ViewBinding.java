/*
 * Uses ButterKnife to look up FeedbackActivity's views, and attaches addPhoto to the add-photo
 * button; unbind undoes both. The email field, the message field and the add-photo button are
 * required and throw when missing. The search field and the buttonCancel view are looked up
 * optionally and may stay null, which is why the activity checks editTextSearch for null. Clicks
 * go through a debouncing listener. unbind works only once: it clears the fields and detaches that
 * listener.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
  private FeedbackActivity target;

  /**
   * Kept only so that unbind can detach the click listener.
   */
  private View viewButtonAddPhoto;

  public FeedbackActivity_ViewBinding(FeedbackActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
    this.target = target;

    target.editTextSearch = Utils.findOptionalViewAsType(source, R.id.editTextSearch, "field 'editTextSearch'", EditText.class);
    target.editTextEmail = Utils.findRequiredViewAsType(source, R.id.editTextEmail, "field 'editTextEmail'", EditText.class);
    target.editTextMessage = Utils.findRequiredViewAsType(source, R.id.editTextMessage, "field 'editTextMessage'", EditText.class);
    target.buttonSearchIcon = Utils.findOptionalViewAsType(source, R.id.buttonCancel, "field 'buttonSearchIcon'", Button.class);
    viewButtonAddPhoto = Utils.findRequiredView(source, R.id.buttonAddPhoto, "method 'addPhoto'");
    viewButtonAddPhoto.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.addPhoto();
      }
    });
  }

  @Override
  public void unbind() {
    FeedbackActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextSearch = null;
    target.editTextEmail = null;
    target.editTextMessage = null;
    target.buttonSearchIcon = null;

    viewButtonAddPhoto.setOnClickListener(null);
    viewButtonAddPhoto = null;
  }
}

/*
 * Fills UserBonusActivity's two mode buttons with views found by id under a given root or under
 * the window's decor view. unbind() nulls both fields and may run only once.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

public class UserBonusActivity_ViewBinding implements Unbinder {
  private UserBonusActivity target;

  public UserBonusActivity_ViewBinding(UserBonusActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserBonusActivity_ViewBinding(UserBonusActivity target, View source) {
    this.target = target;

    // Throws if either id is missing from the layout or the view is not a Button.
    target.buttonActivated = Utils.findRequiredViewAsType(source, R.id.buttonActivated, "field 'buttonActivated'", Button.class);
    target.buttonNotActivated = Utils.findRequiredViewAsType(source, R.id.buttonNotActivated, "field 'buttonNotActivated'", Button.class);
  }

  @Override
  public void unbind() {
    UserBonusActivity target = this.target;
    // target is cleared on the first call, so calling unbind again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonActivated = null;
    target.buttonNotActivated = null;
  }
}

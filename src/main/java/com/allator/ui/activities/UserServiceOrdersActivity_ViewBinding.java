/*
 * Fills UserServiceOrdersActivity's order ListView with the view found by id under a given root or
 * under the window's decor view. unbind() nulls the field and may run only once.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

public class UserServiceOrdersActivity_ViewBinding implements Unbinder {
  private UserServiceOrdersActivity target;

  public UserServiceOrdersActivity_ViewBinding(UserServiceOrdersActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserServiceOrdersActivity_ViewBinding(UserServiceOrdersActivity target, View source) {
    this.target = target;

    target.listViewOrders = Utils.findRequiredViewAsType(source, R.id.listViewOrders, "field 'listViewOrders'", ListView.class);
  }

  @Override
  public void unbind() {
    UserServiceOrdersActivity target = this.target;
    // target is nulled on the first call, so repeating unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listViewOrders = null;
  }
}

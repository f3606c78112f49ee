/*
 * Connects ProfileFragment to its layout. The constructor looks up each view by id and stores it
 * in the fragment's field. For clickable views it also installs a listener that calls the matching
 * fragment method. unbind reverses this by nulling those fields and removing the listeners, and it
 * may run only once. ProfileFragment gets an instance from ButterKnife.bind in onCreateView and
 * calls unbind in onDestroyView.
 */
package com.allator.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class ProfileFragment_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, and a null target marks the bindings as cleared.
   */
  private ProfileFragment target;

  /**
   * Views with click listeners are kept so unbind can remove the listeners. The exit and convert
   * views have no field in the fragment and are reachable only here.
   */
  private View viewAvatar;

  private View viewName;

  private View viewSex;

  private View viewDate;

  private View viewExit;

  private View viewConvert;

  @UiThread
  public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException, naming this description, when the id is
    // absent from the layout; castView throws when the view has another type.
    view = Utils.findRequiredView(source, R.id.imageViewAvatar, "field 'imageViewAvatar' and method 'changeAvatar'");
    target.imageViewAvatar = Utils.castView(view, R.id.imageViewAvatar, "field 'imageViewAvatar'", ImageView.class);
    viewAvatar = view;
    // DebouncingOnClickListener drops clicks that arrive before a reset posted to the main thread
    // runs, so a double tap calls changeAvatar once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeAvatar();
      }
    });
    view = Utils.findRequiredView(source, R.id.editTextName, "field 'editTextName' and method 'setCursorVisible'");
    target.editTextName = Utils.castView(view, R.id.editTextName, "field 'editTextName'", EditText.class);
    viewName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setCursorVisible();
      }
    });
    // Views without click handling are only looked up and type-checked.
    target.textViewPhone = Utils.findRequiredViewAsType(source, R.id.textViewPhone, "field 'textViewPhone'", TextView.class);
    target.editTextEmail = Utils.findRequiredViewAsType(source, R.id.editTextEmail, "field 'editTextEmail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.textViewSex, "field 'textViewSex' and method 'setSex'");
    target.textViewSex = Utils.castView(view, R.id.textViewSex, "field 'textViewSex'", TextView.class);
    viewSex = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // setSex receives the clicked view, which it uses as the popup anchor.
        target.setSex(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.spinnerDate, "field 'spinnerDate' and method 'setBirthDate'");
    target.spinnerDate = Utils.castView(view, R.id.spinnerDate, "field 'spinnerDate'", TextView.class);
    viewDate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setBirthDate();
      }
    });
    target.scrollViewRoot = Utils.findRequiredViewAsType(source, R.id.scrollViewRoot, "field 'scrollViewRoot'", ScrollView.class);
    target.tvBalls = Utils.findRequiredViewAsType(source, R.id.tvBalls, "field 'tvBalls'", TextView.class);
    target.listViewTransactionMenu = Utils.findRequiredViewAsType(source, R.id.listViewTransactionMenu, "field 'listViewTransactionMenu'", ListView.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    target.textViewName = Utils.findRequiredViewAsType(source, R.id.textViewName, "field 'textViewName'", TextView.class);
    // Still required without a field: a layout lacking buttonExit fails here.
    view = Utils.findRequiredView(source, R.id.buttonExit, "method 'exit'");
    viewExit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exit();
      }
    });
    view = Utils.findRequiredView(source, R.id.llConvert, "method 'startConvert'");
    viewConvert = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startConvert();
      }
    });
  }

  @Override
  public void unbind() {
    ProfileFragment target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, fragment code that reads these fields gets null, which is why ProfileFragment
    // also unregisters its receivers in onDestroyView.
    target.imageViewAvatar = null;
    target.editTextName = null;
    target.textViewPhone = null;
    target.editTextEmail = null;
    target.textViewSex = null;
    target.spinnerDate = null;
    target.scrollViewRoot = null;
    target.tvBalls = null;
    target.listViewTransactionMenu = null;
    target.swipeRefresh = null;
    target.textViewName = null;

    // Removing the listeners stops the views from calling into the fragment after unbinding.
    viewAvatar.setOnClickListener(null);
    viewAvatar = null;
    viewName.setOnClickListener(null);
    viewName = null;
    viewSex.setOnClickListener(null);
    viewSex = null;
    viewDate.setOnClickListener(null);
    viewDate = null;
    viewExit.setOnClickListener(null);
    viewExit = null;
    viewConvert.setOnClickListener(null);
    viewConvert = null;
  }
}

/*
 * Binds SendRegCodeFragment to its layout: the constructor finds every required view by id, stores
 * the views in the fragment's fields and routes clicks on the agreement view, the sex label and
 * the Enter button to onClickEula, setSex and sendCode. Each lookup throws when the id is missing
 * or the view has another type. unbind, called from onDestroyView, sets the fields to null and
 * removes the three listeners. Any later access to those fields then sees null.
 */
package com.allator.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class SendRegCodeFragment_ViewBinding implements Unbinder {
  private SendRegCodeFragment target;

  /**
   * Each clickable view is stored here so that unbind can detach its listener.
   */
  private View view7f090084;

  private View view7f0902ce;

  private View view7f09006a;

  @UiThread
  public SendRegCodeFragment_ViewBinding(final SendRegCodeFragment target, View source) {
    this.target = target;

    View view;
    target.editTextPassword = Utils.findRequiredViewAsType(source, R.id.editTextPassword, "field 'editTextPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.cbConfirmEula, "field 'cbConfirmEula' and method 'onClickEula'");
    target.cbConfirmEula = view;
    view7f090084 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEula();
      }
    });
    target.textViewEula = Utils.findRequiredViewAsType(source, R.id.textViewEula, "field 'textViewEula'", TextView.class);
    // layoutInfo is only toggled between visible and gone, so it is kept as a plain View without a
    // type check.
    target.layoutInfo = Utils.findRequiredView(source, R.id.layoutInfo, "field 'layoutInfo'");
    target.editTextEmail = Utils.findRequiredViewAsType(source, R.id.editTextEmail, "field 'editTextEmail'", EditText.class);
    target.editTextName = Utils.findRequiredViewAsType(source, R.id.editTextName, "field 'editTextName'", EditText.class);
    // textViewSex is both a field and a click target: castView checks that it is a TextView, and
    // the clicked view p0 is passed to setSex, where it becomes the popup anchor.
    view = Utils.findRequiredView(source, R.id.textViewSex, "field 'textViewSex' and method 'setSex'");
    target.textViewSex = Utils.castView(view, R.id.textViewSex, "field 'textViewSex'", TextView.class);
    view7f0902ce = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setSex(p0);
      }
    });
    target.editTextPromo = Utils.findRequiredViewAsType(source, R.id.editTextPromo, "field 'editTextPromo'", EditText.class);
    target.etDate = Utils.findRequiredViewAsType(source, R.id.etDate, "field 'etDate'", EditText.class);
    view = Utils.findRequiredView(source, R.id.buttonEnter, "method 'sendCode'");
    view7f09006a = view;
    // Debounced like the other listeners, so a fast double tap on Enter reaches sendCode only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendCode();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SendRegCodeFragment target = this.target;
    // Clearing the target first makes a repeated unbind throw IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextPassword = null;
    target.cbConfirmEula = null;
    target.textViewEula = null;
    target.layoutInfo = null;
    target.editTextEmail = null;
    target.editTextName = null;
    target.textViewSex = null;
    target.editTextPromo = null;
    target.etDate = null;

    // Removing the listeners stops a late click from calling into a fragment whose fields are
    // already null.
    view7f090084.setOnClickListener(null);
    view7f090084 = null;
    view7f0902ce.setOnClickListener(null);
    view7f0902ce = null;
    view7f09006a.setOnClickListener(null);
    view7f09006a = null;
  }
}

/*
 * Binds SendRegCodeFragmentSimple to its layout: the constructor looks up each required view by
 * id, stores it in the fragment's field and attaches click listeners that call onClickEula and
 * sendCode. A missing id or a view of the wrong type makes the lookup throw, with the quoted
 * description in the message. unbind undoes this by clearing the fragment fields and detaching the
 * listeners. The fragment calls it from onDestroyView.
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

public class SendRegCodeFragmentSimple_ViewBinding implements Unbinder {
  private SendRegCodeFragmentSimple target;

  /**
   * The clickable views are kept here so that unbind can remove their listeners.
   */
  private View view7f090084;

  private View view7f09006a;

  @UiThread
  public SendRegCodeFragmentSimple_ViewBinding(final SendRegCodeFragmentSimple target,
      View source) {
    this.target = target;

    View view;
    target.editTextPassword = Utils.findRequiredViewAsType(source, R.id.editTextPassword, "field 'editTextPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.cbConfirmEula, "field 'cbConfirmEula' and method 'onClickEula'");
    target.cbConfirmEula = view;
    view7f090084 = view;
    // DebouncingOnClickListener ignores repeat taps that arrive before the main thread handles the
    // next message, which keeps a quick double tap from starting two toggles.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEula();
      }
    });
    target.textViewEula = Utils.findRequiredViewAsType(source, R.id.textViewEula, "field 'textViewEula'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonEnter, "method 'sendCode'");
    view7f09006a = view;
    // The Enter button is not stored in the fragment; only its click is routed to sendCode.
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
    SendRegCodeFragmentSimple target = this.target;
    // The target is cleared before anything else, so a second unbind throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextPassword = null;
    target.cbConfirmEula = null;
    target.textViewEula = null;

    // Listeners are removed so the views no longer hold references back to the fragment.
    view7f090084.setOnClickListener(null);
    view7f090084 = null;
    view7f09006a.setOnClickListener(null);
    view7f09006a = null;
  }
}

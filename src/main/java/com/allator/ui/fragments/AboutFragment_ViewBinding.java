/*
 * The constructor looks up the required webView in the source view and writes it into the
 * fragment's field; unbind then nulls both that field and its own target, so a second unbind
 * throws IllegalStateException.
 */
package com.allator.ui.fragments;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

/**
 * Binds the WebView of AboutFragment; unbind clears the field again.
 */
public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  @UiThread
  public AboutFragment_ViewBinding(AboutFragment target, View source) {
    this.target = target;

    // Required lookup: a layout without R.id.webView, or with another view type there, makes the
    // binding fail here.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AboutFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
  }
}

/*
 * Binds ConvertActivity's annotated view fields and click methods to views in its layout, and
 * releases them again. The constructor looks up each id under the source view, which is the
 * window's decor view when the one-argument constructor is used. It casts each view to its field's
 * type and stores it in the activity. For tvLeft, tvRight and btConvert it adds debouncing click
 * listeners that call onLeft, onRight and convert. Those three views are kept so that unbind can
 * detach their listeners after nulling the activity's fields.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class ConvertActivity_ViewBinding implements Unbinder {
  private ConvertActivity target;

  private View tvLeftView;
  private View tvRightView;
  private View btConvertView;

  public ConvertActivity_ViewBinding(ConvertActivity target) {
    // The decor view is the root that the ids are searched under.
    this(target, target.getWindow().getDecorView());
  }

  public ConvertActivity_ViewBinding(final ConvertActivity target, View source) {
    this.target = target;

    View view;
    // When the id is absent, ButterKnife's lookup throws, and its message names this description.
    view = Utils.findRequiredView(source, R.id.tvLeft, "field 'tvLeft' and method 'onLeft'");
    target.tvLeft = Utils.castView(view, R.id.tvLeft, "field 'tvLeft'", TextView.class);
    tvLeftView = view;
    // The debouncing listener drops rapid repeat clicks, so one tap runs onLeft once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvRight, "field 'tvRight' and method 'onRight'");
    target.tvRight = Utils.castView(view, R.id.tvRight, "field 'tvRight'", TextView.class);
    tvRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRight();
      }
    });
    // The cast checks the view against the given class; a layout view of another type fails with
    // the field name in its message.
    target.tvTipBalls = Utils.findRequiredViewAsType(source, R.id.tvTipBalls, "field 'tvTipBalls'", TextView.class);
    target.tvTipRubs = Utils.findRequiredViewAsType(source, R.id.tvTipRubs, "field 'tvTipRubs'", TextView.class);
    target.tvSumBalls = Utils.findRequiredViewAsType(source, R.id.tvSumBalls, "field 'tvSumBalls'", TextView.class);
    target.tvSumRubs = Utils.findRequiredViewAsType(source, R.id.tvSumRubs, "field 'tvSumRubs'", TextView.class);
    target.tvText = Utils.findRequiredViewAsType(source, R.id.tvText, "field 'tvText'", TextView.class);
    target.sbConvert = Utils.findRequiredViewAsType(source, R.id.sbConvert, "field 'sbConvert'", SeekBar.class);
    target.swAuto = Utils.findRequiredViewAsType(source, R.id.swAuto, "field 'swAuto'", Switch.class);
    target.ivUpdated = Utils.findRequiredViewAsType(source, R.id.ivUpdated, "field 'ivUpdated'", ImageView.class);
    // btConvert has no field, only a click method, so it is found without a cast.
    view = Utils.findRequiredView(source, R.id.btConvert, "method 'convert'");
    btConvertView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.convert();
      }
    });
  }

  @Override
  public void unbind() {
    ConvertActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvLeft = null;
    target.tvRight = null;
    target.tvTipBalls = null;
    target.tvTipRubs = null;
    target.tvSumBalls = null;
    target.tvSumRubs = null;
    target.tvText = null;
    target.sbConvert = null;
    target.swAuto = null;
    target.ivUpdated = null;

    // Removing the listeners drops their references to the activity, as the anonymous listeners
    // hold the final target.
    tvLeftView.setOnClickListener(null);
    tvLeftView = null;
    tvRightView.setOnClickListener(null);
    tvRightView = null;
    btConvertView.setOnClickListener(null);
    btConvertView = null;
  }
}

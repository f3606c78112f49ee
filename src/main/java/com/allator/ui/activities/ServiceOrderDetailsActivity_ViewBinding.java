/*
 * Connects ServiceOrderDetailsActivity to its layout in the ButterKnife style. The constructor
 * looks up each view by id in the given root, by default the activity's decor view, assigns it to
 * the activity's package-private field and attaches debounced click listeners that forward to the
 * activity's handlers. The clickable views are also kept in this object, so unbind can remove
 * their listeners after clearing the activity's fields. unbind may run once; a second call throws.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class ServiceOrderDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a repeated unbind is detected.
   */
  private ServiceOrderDetailsActivity target;

  /**
   * Views carrying click listeners, kept here so unbind can detach them; buttonBook and
   * buttonBookCancel exist only here, with no activity field.
   */
  private View spinnerDateLayout;
  private View spinnerTimeLayout;
  private View textViewServiceDescriptionEdit;
  private View textViewServiceDescriptionView;
  private View routeLayout;
  private View buttonBook;
  private View buttonBookCancel;

  public ServiceOrderDetailsActivity_ViewBinding(ServiceOrderDetailsActivity target) {
    // Without an explicit root, lookups search the whole window's view tree.
    this(target, target.getWindow().getDecorView());
  }

  public ServiceOrderDetailsActivity_ViewBinding(final ServiceOrderDetailsActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails when the id is missing from the layout or the view has another
    // type, naming the field in the error.
    target.editTextPhone = Utils.findRequiredViewAsType(source, R.id.editTextPhone, "field 'editTextPhone'", EditText.class);
    target.spinnerDate = Utils.findRequiredViewAsType(source, R.id.spinnerDate, "field 'spinnerDate'", TextView.class);
    target.spinnerTime = Utils.findRequiredViewAsType(source, R.id.spinnerTime, "field 'spinnerTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.spinnerDateLayout, "field 'spinnerDateLayout' and method 'setDate'");
    target.spinnerDateLayout = view;
    spinnerDateLayout = view;
    // DebouncingOnClickListener ignores a click arriving right after another one, so a rapid
    // double tap calls setDate only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setDate();
      }
    });
    view = Utils.findRequiredView(source, R.id.spinnerTimeLayout, "field 'spinnerTimeLayout' and method 'setTime'");
    target.spinnerTimeLayout = view;
    spinnerTimeLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setTime();
      }
    });
    target.editTextPeopleCount = Utils.findRequiredViewAsType(source, R.id.editTextPeopleCount, "field 'editTextPeopleCount'", EditText.class);
    target.editTextComment = Utils.findRequiredViewAsType(source, R.id.editTextComment, "field 'editTextComment'", EditText.class);
    target.textViewPhone = Utils.findRequiredViewAsType(source, R.id.textViewPhone, "field 'textViewPhone'", TextView.class);
    target.spinnerDateView = Utils.findRequiredViewAsType(source, R.id.spinnerDateView, "field 'spinnerDateView'", TextView.class);
    target.spinnerTimeView = Utils.findRequiredViewAsType(source, R.id.spinnerTimeView, "field 'spinnerTimeView'", TextView.class);
    target.textViewPeopleCount = Utils.findRequiredViewAsType(source, R.id.textViewPeopleCount, "field 'textViewPeopleCount'", TextView.class);
    target.textViewComment = Utils.findRequiredViewAsType(source, R.id.textViewComment, "field 'textViewComment'", TextView.class);
    // The view is found untyped first so it can both take a listener and be cast to TextView for
    // the field.
    view = Utils.findRequiredView(source, R.id.textViewServiceDescriptionEdit, "field 'textViewServiceDescriptionEdit' and method 'clickDescription2'");
    target.textViewServiceDescriptionEdit = Utils.castView(view, R.id.textViewServiceDescriptionEdit, "field 'textViewServiceDescriptionEdit'", TextView.class);
    textViewServiceDescriptionEdit = view;
    // Both description views route their clicks to the same clickDescription2 handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDescription2();
      }
    });
    view = Utils.findRequiredView(source, R.id.textViewServiceDescriptionView, "field 'textViewServiceDescriptionView' and method 'clickDescription2'");
    target.textViewServiceDescriptionView = Utils.castView(view, R.id.textViewServiceDescriptionView, "field 'textViewServiceDescriptionView'", TextView.class);
    textViewServiceDescriptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDescription2();
      }
    });
    target.serviceEditRoot = Utils.findRequiredView(source, R.id.serviceEditRoot, "field 'serviceEditRoot'");
    target.serviceViewRoot = Utils.findRequiredView(source, R.id.serviceViewRoot, "field 'serviceViewRoot'");
    view = Utils.findRequiredView(source, R.id.routeLayout, "field 'routeLayout' and method 'routeTo'");
    target.routeLayout = view;
    routeLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.routeTo();
      }
    });
    // Only the click handler is bound, since the activity has no field for this button.
    view = Utils.findRequiredView(source, R.id.buttonBook, "method 'book'");
    buttonBook = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.book();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonBookCancel, "method 'bookCancel'");
    buttonBookCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.bookCancel();
      }
    });
  }

  @Override
  public void unbind() {
    ServiceOrderDetailsActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every view field in the activity so the activity no longer references the layout.
    target.editTextPhone = null;
    target.spinnerDate = null;
    target.spinnerTime = null;
    target.spinnerDateLayout = null;
    target.spinnerTimeLayout = null;
    target.editTextPeopleCount = null;
    target.editTextComment = null;
    target.textViewPhone = null;
    target.spinnerDateView = null;
    target.spinnerTimeView = null;
    target.textViewPeopleCount = null;
    target.textViewComment = null;
    target.textViewServiceDescriptionEdit = null;
    target.textViewServiceDescriptionView = null;
    target.serviceEditRoot = null;
    target.serviceViewRoot = null;
    target.routeLayout = null;

    // Removing the listeners drops their references to the activity held by the views.
    spinnerDateLayout.setOnClickListener(null);
    spinnerDateLayout = null;
    spinnerTimeLayout.setOnClickListener(null);
    spinnerTimeLayout = null;
    textViewServiceDescriptionEdit.setOnClickListener(null);
    textViewServiceDescriptionEdit = null;
    textViewServiceDescriptionView.setOnClickListener(null);
    textViewServiceDescriptionView = null;
    routeLayout.setOnClickListener(null);
    routeLayout = null;
    buttonBook.setOnClickListener(null);
    buttonBook = null;
    buttonBookCancel.setOnClickListener(null);
    buttonBookCancel = null;
  }
}

/*
 * Binds six view fields of PhotoRecognizeResActivity and sends clicks on its three checkboxes to
 * confirmData, passing the clicked view, whose id confirmData switches on. unbind clears the
 * fields, detaches each listener, and throws on a second call.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class PhotoRecognizeResActivity_ViewBinding implements Unbinder {

    private PhotoRecognizeResActivity target;

    private View checkBoxSum;
    private View checkBoxDate;
    private View checkBoxPlace;

    /**
     * Searches the activity's decor view.
     */
    public PhotoRecognizeResActivity_ViewBinding(PhotoRecognizeResActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public PhotoRecognizeResActivity_ViewBinding(final PhotoRecognizeResActivity target, View source) {

        this.target = target;

        View view;

        // Each lookup throws if the id is missing, and the quoted text names the field in that
        // error; the AsType form also checks that the view is a TextView.
        target.textViewSum = Utils.findRequiredViewAsType(source, R.id.textViewSum, "field 'textViewSum'", TextView.class);
        target.textViewPlace = Utils.findRequiredViewAsType(source, R.id.textViewPlace, "field 'textViewPlace'", TextView.class);
        target.textViewDate = Utils.findRequiredViewAsType(source, R.id.textViewDate, "field 'textViewDate'", TextView.class);
        target.viewSum = Utils.findRequiredView(source, R.id.viewSum, "field 'viewSum'");
        target.viewPlace = Utils.findRequiredView(source, R.id.viewPlace, "field 'viewPlace'");
        target.viewDate = Utils.findRequiredView(source, R.id.viewDate, "field 'viewDate'");

        // All three checkboxes share one handler; passing p0 lets confirmData tell them apart by
        // id. The debouncing listener drops repeat clicks that arrive before the first one is
        // handled.
        view = Utils.findRequiredView(source, R.id.checkBoxSum, "method 'confirmData'");
        checkBoxSum = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0){
                target.confirmData(p0);
            }

        });

        // Each checkbox view is kept in its own field so that unbind can reach it.
        view = Utils.findRequiredView(source, R.id.checkBoxDate, "method 'confirmData'");
        checkBoxDate = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0){
                target.confirmData(p0);
            }

        });

        view = Utils.findRequiredView(source, R.id.checkBoxPlace, "method 'confirmData'");
        checkBoxPlace = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0){
                target.confirmData(p0);
            }

        });
    }

    @Override
    public void unbind() {

        PhotoRecognizeResActivity target = this.target;

        // target is set to null on the first unbind, so a repeat call fails here.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.textViewSum = null;
        target.textViewPlace = null;
        target.textViewDate = null;
        target.viewSum = null;
        target.viewPlace = null;
        target.viewDate = null;

        // Removing each listener drops that listener's reference to the activity.
        checkBoxSum.setOnClickListener(null);
        checkBoxSum = null;

        checkBoxDate.setOnClickListener(null);
        checkBoxDate = null;

        checkBoxPlace.setOnClickListener(null);
        checkBoxPlace = null;
    }
}

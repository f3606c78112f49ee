/*
 * Connects the four @BindView fields of BonusTransactDetailsActivityWB to their views by id, and
 * unbind clears them again. Binding fails with a message that names the field if a required view
 * is absent or has the wrong type.
 */
package com.allator.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.allator.R;

public class BonusTransactDetailsActivityWB_ViewBinding implements Unbinder {
    private BonusTransactDetailsActivityWB target;

    public BonusTransactDetailsActivityWB_ViewBinding(BonusTransactDetailsActivityWB target) {
        // Without an explicit root, the views are looked up in the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    public BonusTransactDetailsActivityWB_ViewBinding(BonusTransactDetailsActivityWB target, View source) {
        this.target = target;

        target.textViewInfo = Utils.findRequiredViewAsType(source, R.id.textViewInfo, "field 'textViewInfo'", TextView.class);
        target.imageViewBarcode = Utils.findRequiredViewAsType(source, R.id.imageViewBarcode, "field 'imageViewBarcode'", ImageView.class);
        target.payView = Utils.findRequiredView(source, R.id.pay, "field 'payView'");
        target.textViewTimer = Utils.findRequiredViewAsType(source, R.id.textViewTimer, "field 'textViewTimer'", TextView.class);
    }

    @Override
    public void unbind() {
        BonusTransactDetailsActivityWB target = this.target;
        // A second unbind call throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textViewInfo = null;
        target.imageViewBarcode = null;
        target.payView = null;
        target.textViewTimer = null;
    }
}

/*
 * Builds a dialog with no title and a transparent background, takes its content from the arguments
 * bundle, and resizes it on each resume. onCreateView reads the bundle from getArguments, so
 * arguments must be set before the dialog is shown. setOkListener has to be called before the view
 * is created for OK to use it.
 */
package com.allator.ui.dialogs;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.allator.R;

/**
 * Shows a caption and a description with an OK button and, when "cancelTitle" is given, a cancel
 * button. Both dismiss unless an OK listener replaces that of OK.
 */
public class AppmallDialog extends DialogFragment {

    /**
     * Read only in onCreateView, so setting it later does not rewire a button already shown. It is
     * a plain field, not saved state, so after recreation OK falls back to dismissing.
     */
    private View.OnClickListener okListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent; the window's size is set in onResume instead.
        View view = inflater.inflate(R.layout.appdialog, null, false);

        // The default action of the cancel button, and of OK when no listener is set.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        Bundle bundle = getArguments();
        // Without "okTitle" the OK button shows R.string.ok, and without "cancelTitle" the cancel
        // button is hidden.
        String okTitle = bundle.getString("okTitle");
        String cancelTitle = bundle.getString("cancelTitle");

        ((TextView) view.findViewById(R.id.textViewCaption)).setText(bundle.getString("caption"));
        ((TextView) view.findViewById(R.id.textViewDescription)).setText(bundle.getString("description"));

        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        if (cancelTitle != null) {
            buttonCancel.setText(cancelTitle);
            buttonCancel.setOnClickListener(listener);
        } else {
            buttonCancel.setVisibility(View.GONE);
        }

        Button buttonOK = view.findViewById(R.id.buttonOK);
        buttonOK.setText(okTitle == null ? getString(R.string.ok) : okTitle);
        buttonOK.setOnClickListener(okListener != null ? okListener : listener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The width is three quarters of the screen's shorter side, e.g. 1080x1920 gives 810, so
        // it stays the same in both orientations. The height wraps the content.
        getDialog().getWindow().setLayout(Math.min(size.x, size.y) * 3/4, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // With no title bar and a transparent window, only the inflated layout and its own
        // background are drawn.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    public void setOkListener(View.OnClickListener listener) {
        okListener = listener;
    }
}

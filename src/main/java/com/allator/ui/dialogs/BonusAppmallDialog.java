/*
 * Shows a title-less dialog with a caption, description, price, an OK button and an optional
 * cancel button, all read from the fragment's arguments. Both buttons dismiss by default;
 * listeners given through the setters before the view is created replace that. onResume sizes the
 * window to three quarters of the screen's shorter side.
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

public class BonusAppmallDialog extends DialogFragment {

    private Button buttonCancel;
    private Button buttonOK;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.appdialog_bonus, null, false);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        // Arguments must be set; the keys are caption, description, okTitle, cancelTitle and
        // price, and a missing price shows as 0.
        Bundle bundle = getArguments();

        String caption = bundle.getString("caption");
        String description = bundle.getString("description");
        String okTitle = bundle.getString("okTitle");
        String cancelTitle = bundle.getString("cancelTitle");
        int price = bundle.getInt("price");

        // The cancel button is looked up and wired only when a cancel title is given, so
        // cancelListener is applied only then too.
        if (cancelTitle != null) {
            buttonCancel = view.findViewById(R.id.buttonCancel);
            buttonCancel.setText(cancelTitle);
            buttonCancel.setOnClickListener(listener);
        }
        buttonOK = view.findViewById(R.id.buttonOK);
        // Drops each " - " from the OK title, e.g. "Buy - 50" becomes "Buy50" while "A-B" is left
        // unchanged; a null title falls back to the ok string.
        if(okTitle != null && okTitle.contains("-")) okTitle = okTitle.replace(" - ", "");
        buttonOK.setText(okTitle == null ? getString(R.string.ok) : okTitle);
        buttonOK.setOnClickListener(listener);

        TextView textViewCaption = view.findViewById(R.id.textViewCaption);
        textViewCaption.setText(caption);

        TextView textViewDescription = view.findViewById(R.id.textViewDescription);
        textViewDescription.setText(description);

        TextView textViewPrice = view.findViewById(R.id.textViewPrice);
        textViewPrice.setText(String.valueOf(price));

        // Set after the default, so it replaces dismissal; the setters only take effect if called
        // before onCreateView runs.
        if (okListener != null) {
            buttonOK.setOnClickListener(okListener);
        }

        if (cancelListener != null && buttonCancel != null) {
            buttonCancel.setOnClickListener(cancelListener);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Dialog dialog = getDialog();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Multiplying before dividing keeps integer math from losing the fraction: a 1080 by 1920
        // screen gives 1080*3/4 = 810 pixels wide, with the height wrapping content.
        int width = Math.min(size.x, size.y) * 3/4;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    public void setOkListener(Button.OnClickListener listener) {
        okListener = listener;
    }

    public void setCancelListener(Button.OnClickListener listener) {
        cancelListener = listener;
    }
}

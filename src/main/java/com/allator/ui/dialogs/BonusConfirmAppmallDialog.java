/*
 * Shows a title-less dialog that asks for a code and sends it back through a ResultReceiver taken
 * from the arguments. The price row, the description text and the cancel behaviour depend on the
 * arguments and on listeners set before the dialog is built. onResume sizes the window to five
 * sixths of the screen's shorter side.
 */
package com.allator.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.allator.R;

public class BonusConfirmAppmallDialog extends DialogFragment {

    private View.OnClickListener cancelListener;
    private DialogInterface.OnCancelListener rejectListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.appdialog_bonus_paid, null, false);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        Bundle bundle = getArguments();

        // Arguments must be set; they hold fromInfoDesk, price and the ResultReceiver under the
        // key receiver.
        boolean fromInfoDesk = bundle.getBoolean("fromInfoDesk");
        int price =  bundle.getInt("price");
        final ResultReceiver resultReceiver = bundle.getParcelable("receiver");

        // From the info desk, the layout's description is replaced by the infoDeskText string.
        if(fromInfoDesk) {
            TextView textViewDescription = view.findViewById(R.id.textViewDescription);
            textViewDescription.setText(getString(R.string.infoDeskText));
        }

        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(listener);

        Button buttonOK = view.findViewById(R.id.buttonOK);
        // A zero or missing price hides the whole title layout instead of showing 0.
        if(price != 0) {
            TextView textViewPrice = view.findViewById(R.id.textViewPrice);
            textViewPrice.setText(String.valueOf(price));
        } else {
            view.findViewById(R.id.titleLayout).setVisibility(View.GONE);
        }
        
        final EditText editText = view.findViewById(R.id.editTextCode);

        buttonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String code = editText.getText().toString();
                // Empty input does nothing and keeps the dialog open; otherwise the code goes out
                // with result code 0 under the key code, and then the dialog closes.
                if (code.length() > 0) {
                    Bundle resultData = new Bundle();
                    resultData.putString("code", code);
                    resultReceiver.send(0, resultData);
                    dismiss();
                }
            }
        });

        // Replaces the default dismissal, so closing the dialog from the cancel button is left to
        // the caller's listener.
        if (cancelListener != null) {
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
        // E.g. a 1080 by 1920 screen gives 1080*5/6 = 900 pixels wide; multiplying first keeps the
        // integer division from losing the fraction.
        int width = Math.min(size.x, size.y) * 5/6;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // rejectListener is read only here, so setRejectListener must come before the dialog is
        // created for it to be attached.
        dialog.setOnCancelListener(rejectListener);
        return dialog;
    }

    public void setCancelListener(Button.OnClickListener listener) {
        cancelListener = listener;
    }
    
    public void setRejectListener(DialogInterface.OnCancelListener listener) {
        rejectListener = listener;
    }
}

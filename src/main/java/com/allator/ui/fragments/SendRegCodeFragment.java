/*
 * Shows the screen where the user enters the code sent by SMS and, for a user who is not yet
 * registered, profile fields; the Enter button sends either a plain login or an extended login
 * with those fields through UserRegLoginLoader. The host sets msisdn and registered through the
 * setters before the view is created, because onCreateView reads msisdn into the prompt and
 * registered to hide the profile block, and sendCode reads both again. Success comes back as a
 * local broadcast on the ActionsEnum.Login action name. The receiver registered in onCreateView
 * handles it by opening MainActivity, and onDestroyView unregisters it and clears the view
 * bindings.
 */
package com.allator.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.allator.R;
import com.allator.beans.ServiceData;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.UserRegLoginLoader;
import com.allator.ui.activities.MainActivity;
import com.allator.ui.activities.RegistrationActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.Slot;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class SendRegCodeFragment extends Fragment {

    /**
     * Bound fields are filled by ButterKnife.bind in onCreateView and set back to null by unbind
     * in onDestroyView, so they are usable only between those two calls.
     */
    @BindView(R.id.editTextPassword)
    EditText editTextPassword;
    /**
     * A plain View stands in for the checkbox: its selected state is the agreement flag that
     * onClickEula toggles and sendCode checks.
     */
    @BindView(R.id.cbConfirmEula)
    View cbConfirmEula;
    @BindView(R.id.textViewEula)
    TextView textViewEula;
    @BindView(R.id.layoutInfo)
    View layoutInfo;
    @BindView(R.id.editTextEmail)
    EditText editTextEmail;
    @BindView(R.id.editTextName)
    EditText editTextName;
    @BindView(R.id.textViewSex)
    TextView textViewSex;
    @BindView(R.id.editTextPromo)
    EditText editTextPromo;
    @BindView(R.id.etDate)
    EditText etDate;

    private LoginReceiver loginReceiver;
    private View view;
    private Unbinder unbinder;
    private RegistrationActivity parentActivity;
    /**
     * Holds the code only after it has passed the length and agreement checks in sendCode.
     */
    private String pass;
    /**
     * Stays 0 until setMsisdn is called; the same value is shown in the prompt, used for a resend
     * and used for login.
     */
    private long msisdn;
    private UserInfo userInfo;
    /**
     * False by default, which selects the new-user path: the profile block is shown and
     * loginExtended is used.
     */
    private boolean registered;
    /**
     * Holds the labels from R.array.sex; sendCode turns the label currently shown back into its
     * position in this adapter.
     */
    private ArrayAdapter<String> adapter;
    private ListPopupWindow listPopupWindow;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reg_sendcode, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The host activity must be a RegistrationActivity, or this cast throws
        // ClassCastException.
        parentActivity = (RegistrationActivity) getActivity();

        TextView textViewInputCode = view.findViewById(R.id.textViewInputCode);
        // msisdn is a long, so the format specifier in sms_sent_text must accept a long.
        textViewInputCode.setText(String.format(getString(R.string.sms_sent_text), msisdn));

        // Resend asks the loader to restore the password for the same msisdn and shows progress
        // while the request runs.
        view.findViewById(R.id.buttonResendSms).setOnClickListener(v -> {
            parentActivity.showProgress(true);
            //TODO попробовать заменить создание нового лоадера на использование синглтона
            UserRegLoginLoader loader = new UserRegLoginLoader(parentActivity);
            loader.restorePassword(msisdn);
        });

        loginReceiver = new LoginReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.Login.name());
        // Registered with the view and paired with the unregister in onDestroyView, so a Login
        // broadcast is handled only while this view exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(loginReceiver, intentFilter);

        ServiceData serviceData = DaoUtils.readServiceData();
        String eula = serviceData == null ? "" : serviceData.getRulesLink();

        if (eula != null && !eula.startsWith("http")) {
            eula = "http://" + eula;
        }

        // Wraps the link in an anchor; Html.fromHtml turns it into a URL span, and the
        // LinkMovementMethod set next is what makes a tap on it open the link.
        eula = "<a href=\"" + eula + "\">Согласен с правилами</a>";

        textViewEula.setText(Html.fromHtml(eula));
        textViewEula.setMovementMethod(LinkMovementMethod.getInstance());

        // A registered user only logs in, so the profile fields are hidden, and sendCode skips
        // them on the same flag.
        if (registered) {
            layoutInfo.setVisibility(View.GONE);
        }

        userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);

        listPopupWindow = new ListPopupWindow(getContext());
        String[] data = getResources().getStringArray(R.array.sex);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, data);
        listPopupWindow.setAdapter(adapter);
        // Copies the chosen label into textViewSex, which is the text sendCode later maps back to
        // a number; the lambda parameter named view hides the field of the same name.
        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            textViewSex.setText(adapter.getItem(position));
            listPopupWindow.dismiss();
        });

        UnderscoreDigitSlotsParser parser = new UnderscoreDigitSlotsParser();
        // The mask has eight digit slots with fixed dots, and a terminated mask accepts nothing
        // past the last slot, so typing 01021990 shows "01.02.1990", which is the dd.MM.yyyy form
        // parsed in sendCode.
        Slot[] slots = parser.parseSlots("__.__.____");
        MaskImpl mask = MaskImpl.createTerminated(slots);
        MaskFormatWatcher watcher = new MaskFormatWatcher(mask);
        watcher.installOn(etDate);

        return view;
    }



    @OnClick(R.id.cbConfirmEula)
    public void onClickEula() {
        // Each click flips the selected state, and that state is the agreement flag.
        cbConfirmEula.setSelected(!cbConfirmEula.isSelected());
    }

    @OnClick(R.id.buttonEnter)
    public void sendCode() {
        String password = editTextPassword.getText().toString();
        // Checks run in order, code length first and then agreement, and either failure only shows
        // a message without starting a request.
        if (password.length() < 5) {
            parentActivity.showMessage(getString(R.string.notify), getString(R.string.please_enter_code));

        } else if (!cbConfirmEula.isSelected()) {
            parentActivity.showMessage(getString(R.string.notify), getString(R.string.please_get_agreement));

        } else {
            pass = password;
            parentActivity.showProgress(true);
            UserRegLoginLoader loader = new UserRegLoginLoader(getContext());
            // A registered user sends only msisdn and the code.
            if (registered) {
                loader.login(msisdn, pass);
            } else {
                String email = editTextEmail.getText().toString();
                String name = editTextName.getText().toString();
                // getPosition returns -1 when the label is not in the array, for example when
                // nothing has been chosen, so sex becomes 0; the first array item gives 1.
                int sex = adapter.getPosition(textViewSex.getText().toString()) + 1;
                String promo = editTextPromo.getText().toString();

                String dateStr = etDate.getText().toString();
                String date = null;
                // Converts the entered date, so "01.02.1990" becomes "1990-02-01". An incomplete
                // entry such as "01.02" throws ParseException, leaving date null, and that null is
                // still sent. The default lenient parser rolls "31.02.1990" over to "1990-03-03".
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    Date d = format.parse(dateStr);
                    date = new SimpleDateFormat("yyyy-MM-dd").format(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                // This check runs after showProgress, so it must hide the progress again when name
                // or email is empty.
                if (name.isEmpty() || email.isEmpty()) {
                    parentActivity.showMessage(getString(R.string.error), getString(R.string.err_fields_not_filled));
                    parentActivity.hideProgress();
                } else {
                    loader.loginExtended(msisdn, pass, email, name, sex, date, promo);
                }
            }
        }
    }

    public void setMsisdn(long msisdn) {
        this.msisdn = msisdn;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // The fragment is still attached in onDestroyView, so getContext() here reaches the same
        // LocalBroadcastManager that was used for registering.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginReceiver);
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    @OnClick(R.id.textViewSex)
    public void setSex(View anchor) {
        // The popup opens under the tapped textViewSex.
        listPopupWindow.setAnchorView(anchor);
        listPopupWindow.show();
    }

    /**
     * The intent contents are not read; receiving the Login action alone counts as success.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Login is broadcast on success only (a failed login comes as BaseHandler's alert):
            // open MainActivity and close the registration screen.
            parentActivity.hideProgress();
            // MainActivity is started before finish(), so the registration activity is closed and
            // Back does not return to it.
            Intent newIntent = new Intent(parentActivity, MainActivity.class);
            startActivity(newIntent);
            parentActivity.finish();
        }
    }

}

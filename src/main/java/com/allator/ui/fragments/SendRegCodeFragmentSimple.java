/*
 * Shows the same SMS code screen for a number that is already registered: the profile block is
 * always hidden and Enter only logs in with msisdn and the code. The host calls setMsisdn before
 * the view is created, because onCreateView shows the number in the prompt. A local Login
 * broadcast received while the view exists opens MainActivity and finishes the registration
 * activity. onDestroyView unregisters that receiver and clears the bindings.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class SendRegCodeFragmentSimple extends Fragment {

    @BindView(R.id.editTextPassword)
    EditText editTextPassword;
    @BindView(R.id.cbConfirmEula)
    View cbConfirmEula;
    @BindView(R.id.textViewEula)
    TextView textViewEula;

    private LoginReceiver loginReceiver;
    private View view;
    private Unbinder unbinder;
    /**
     * The host activity must be a RegistrationActivity, or the cast in onCreateView throws
     * ClassCastException.
     */
    private RegistrationActivity parentActivity;
    private String pass;
    /**
     * Stays 0 until setMsisdn is called; it is used by the prompt, by resend and by login.
     */
    private long msisdn;
    private UserInfo userInfo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reg_sendcode, container, false);
        unbinder = ButterKnife.bind(this, view);
        parentActivity = (RegistrationActivity) getActivity();

        TextView textViewInputCode = view.findViewById(R.id.textViewInputCode);
        // The layout is shared with the full form, so layoutInfo is looked up directly and hidden
        // instead of being bound.
        textViewInputCode.setText(String.format(getString(R.string.sms_sent_text), msisdn));
        // a known user only logs in: the new user's fields are not shown
        view.findViewById(R.id.layoutInfo).setVisibility(View.GONE);

        view.findViewById(R.id.buttonResendSms).setOnClickListener(v -> {
            parentActivity.showProgress(true);
            //TODO попробовать заменить создание нового лоадера на использование синглтона
            UserRegLoginLoader loader = new UserRegLoginLoader(parentActivity);
            loader.restorePassword(msisdn);
        });

        loginReceiver = new LoginReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.Login.name());
        // Paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(loginReceiver, intentFilter);

        ServiceData serviceData = DaoUtils.readServiceData();
        String eula = serviceData == null ? "" : serviceData.getRulesLink();

        if (eula != null && !eula.startsWith("http")) {
            eula = "http://" + eula;
        }

        eula = "<a href=\"" + eula + "\">Согласен с правилами</a>";

        textViewEula.setText(Html.fromHtml(eula));
        // Without this movement method the anchor built above shows as a link but does not respond
        // to taps.
        textViewEula.setMovementMethod(LinkMovementMethod.getInstance());

        userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);

        return view;
    }

    @OnClick(R.id.cbConfirmEula)
    public void onClickEula() {
        cbConfirmEula.setSelected(!cbConfirmEula.isSelected());
    }

    @OnClick(R.id.buttonEnter)
    public void sendCode() {
        String password = editTextPassword.getText().toString();
        // A code shorter than 5 characters, or an agreement that is not ticked, only shows a
        // message and no request is started.
        if (password.length() < 5) {
            parentActivity.showMessage(getString(R.string.notify), getString(R.string.please_enter_code));

        } else if (!cbConfirmEula.isSelected()) {
            parentActivity.showMessage(getString(R.string.notify), getString(R.string.please_get_agreement));

        } else {
            pass = password;
            parentActivity.showProgress(true);
            UserRegLoginLoader loader = new UserRegLoginLoader(getContext());
            // Progress stays on until the Login broadcast hides it.
            loader.login(msisdn, pass);
        }
    }

    public void setMsisdn(long msisdn) {
        this.msisdn = msisdn;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginReceiver);
    }

    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Login is broadcast on success only (a failed login comes as BaseHandler's alert),
            // which ends the registration activity.
            parentActivity.hideProgress();
            // MainActivity is started and the registration activity is finished, so Back does not
            // return to this screen.
            Intent newIntent = new Intent(parentActivity, MainActivity.class);
            startActivity(newIntent);
            parentActivity.finish();
        }
    }

}

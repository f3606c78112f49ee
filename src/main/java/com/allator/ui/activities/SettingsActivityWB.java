/*
 * Shows and saves the user's three subscription flags (email, SMS and push) as switches. onCreate
 * registers two local broadcast receivers, then starts a load whose result sets both the flags and
 * the switches and hides the progress. Toggling a switch writes its flag through onCheckedChanged,
 * and doSave sends all three flags. The update receiver either shows an error or marks a thank-you
 * dialog as pending. The shown and resumed fields hold that dialog back until the activity is
 * resumed, and its OK button closes the screen.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.GA;
import com.allator.R;
import com.allator.beans.ScreenName;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.UserSubscriptionsLoader;
import com.allator.ui.dialogs.AppmallDialog;

public class SettingsActivityWB extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * The three flags mirror the switches. Each stays false until the load result or a toggle sets
	 * it, and doSave sends whatever values they hold.
	 */
	private boolean push;
	private boolean sms;
	private boolean email;
	private SettingsLoadedReceiver receiver;
	private SettingsUpdatedReceiver updateSettingsReceiver;
	private Switch checkedTextViewEmail;
	private Switch checkedTextViewPush;
	private Switch checkedTextViewSms;
	/**
	 * True between onResumeFragments and onPause.
	 */
	private boolean resumed = false;
	/**
	 * Starts true so that onResumeFragments shows nothing until a successful save clears it.
	 */
	private boolean shown = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		GA.sendScreenEvent(ScreenName.SubscriptionPage.name());
		// Both receivers are registered before the loader runs, so its result broadcast has a
		// listener.
		receiver = new SettingsLoadedReceiver();
		updateSettingsReceiver = new SettingsUpdatedReceiver();
		IntentFilter intentFilter =
				new IntentFilter(ActionsEnum.LoadUserSubscriptions.name());
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				intentFilter);
		intentFilter =
				new IntentFilter(ActionsEnum.UpdateUserSubscriptions.name());
		LocalBroadcastManager.getInstance(this).registerReceiver(
				updateSettingsReceiver,
				intentFilter);
		checkedTextViewEmail = findViewById(R.id.checkedTextViewEmail);
		checkedTextViewSms = findViewById(R.id.checkedTextViewSMS);
		checkedTextViewPush = findViewById(R.id.checkedTextViewPush);
		checkedTextViewEmail.setOnCheckedChangeListener(this);
		checkedTextViewPush.setOnCheckedChangeListener(this);
		checkedTextViewSms.setOnCheckedChangeListener(this);
		// Progress stays visible until SettingsLoadedReceiver hides it.
		showProgress(true);
		new UserSubscriptionsLoader().load(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registrations in onCreate, so a result that arrives while paused is still
		// handled.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateSettingsReceiver);
	}

	public void back(View view) {
		finish();
	}

	public void doSave(View view) {
		showProgress(true);
		// Progress is hidden by SettingsUpdatedReceiver on both success and failure.
		new UserSubscriptionsLoader().save(this, email, sms, push);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The cast relies on only the three switches using this listener. An id outside the three
		// cases changes no flag.
		Switch switchView = (Switch) buttonView;
		switch (buttonView.getId()) {
			case R.id.checkedTextViewEmail:
				email = switchView.isChecked();
				break;
			case R.id.checkedTextViewPush:
				push = switchView.isChecked();
				break;
			case R.id.checkedTextViewSMS:
				sms = switchView.isChecked();
				break;
		}
	}

	private class SettingsLoadedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as false.
			email = intent.getBooleanExtra("email", false);
			sms = intent.getBooleanExtra("sms", false);
			push = intent.getBooleanExtra("push", false);
			// setChecked calls onCheckedChanged when a switch's state changes, which writes the
			// same value back to its field.
			checkedTextViewEmail.setChecked(email);
			checkedTextViewSms.setChecked(sms);
			checkedTextViewPush.setChecked(push);
			hideProgress();
		}
	}

	private class SettingsUpdatedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideProgress();
			if (intent.getBooleanExtra("success", false)) {
				// Marks the thank-you dialog as pending; showMessage() clears the mark. Shown here
				// while resumed, otherwise by the next onResumeFragments.
				shown = false;
				if (resumed) {
					if (!shown) {
						showMessage();
					}
				}
			} else {
				// On failure an error dialog is shown, and the screen stays open so the user can
				// save again.
				showMessage(getString(R.string.error), getString(R.string.settings_not_stored));
			}
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		resumed = true;
		// Shows a dialog left pending by a save that finished while paused. showMessage then sets
		// shown, so later resumes skip it.
		if (!shown) {
			showMessage();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	private void showMessage() {
		final AppmallDialog appmallDialog = new AppmallDialog();
		Bundle bundle = new Bundle();
		appmallDialog.setArguments(bundle);
		bundle.putString("caption", getString(R.string.thanks));
		bundle.putString("description", getString(R.string.settings_stored));
		appmallDialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				appmallDialog.dismiss();
				// OK both closes the dialog and finishes the activity.
				finish();
			}
		});
		appmallDialog.show(getSupportFragmentManager(), "dialog");
		// Clears the pending mark so the dialog is not shown a second time.
		shown = true;
	}
}

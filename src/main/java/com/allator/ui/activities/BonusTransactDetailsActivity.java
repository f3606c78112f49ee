/*
 * Shows one bonus with its place and lets the user activate it by entering a verification code.
 * onCreate registers three local broadcast receivers, then takes its state from the saved bundle
 * or the launching intent, and init reads the bonus and place from the local database. When either
 * is missing, a request goes to AppmallService and the matching receiver re-reads the database and
 * calls fillUI again. Activation runs from inputCode through the confirmation dialog's
 * ResultReceiver to sendVerificationCode, and ActivateBonusLoadedReceiver handles the answer. The
 * activated, wasPurchase and isFortune flags choose both the activated layout and where back()
 * navigates.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.allator.BaseApplication;
import com.allator.R;
import com.allator.beans.BonusDetails;
import com.allator.beans.PlaceDetails;
import com.allator.dao.DaoUtils;
import com.allator.dao.DatabaseHelper;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;
import com.allator.loaders.BonusDetailsLoader;
import com.allator.ui.dialogs.BonusConfirmAppmallDialog;
import com.allator.ui.utils.TabEnum;

import java.util.Date;
import java.util.Locale;

public class BonusTransactDetailsActivity extends BaseActivity {


	/**
	 * Filled by init or BonusLoadedReceiver; gotoMap, routeTo and PlaceDetailsLoadedReceiver read
	 * its place id from it.
	 */
	private BonusDetails bonusDetails;
	/**
	 * While null, inputCode shows a warning instead of opening the code dialog.
	 */
	private PlaceDetails placeDetails;
	private BonusLoadedReceiver receiver;
	private PlaceDetailsLoadedReceiver placeReceiver;
	private ActivateBonusLoadedReceiver activateBonusReceiver;
	/**
	 * Comes from the saved bundle or the "bonusId" extra, defaulting to 0 when the extra is
	 * absent.
	 */
	private int bonusId;
	
	/**
	 * When true, fillUI switches to the verification-code layout, and back() goes to
	 * UserBonusActivity.
	 */
	private boolean activated;
	/**
	 * Read from BaseApplication storage only on a fresh start; it is not kept in the saved bundle.
	 */
	private boolean wasPurchase;
	private boolean isFortune;
	/**
	 * Fully qualified class name that back() resolves with Class.forName to return to the caller.
	 */
	private String prevActivity;

	/**
	 * Text shown in the verification-code block; a successful activation replaces it with the
	 * server's transaction number.
	 */
	private String transactCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bonus_transact_details);
		ButterKnife.bind(this);
		
		// The map button, route row and divider start hidden; fillUI hides them again when the
		// place has no mapcode.
		findViewById(R.id.imageButtonMap).setVisibility(View.GONE);
		findViewById(R.id.routeLayout).setVisibility(View.GONE);
		findViewById(R.id.textViewDivider).setVisibility(View.GONE);
		
		// Receivers are registered before init runs, so the broadcast answering a service request
		// made in init has a listener; they stay registered until onDestroy.
		receiver = new BonusLoadedReceiver();
		IntentFilter filter = new IntentFilter(ActionsEnum.LoadBonusDetails.name());
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		
		mHandler = new Handler();
		
		placeReceiver = new PlaceDetailsLoadedReceiver();
		filter = new IntentFilter(ActionsEnum.LoadPlaceDetails.name());
		LocalBroadcastManager.getInstance(this).registerReceiver(placeReceiver, filter);	
		
		activateBonusReceiver = new ActivateBonusLoadedReceiver();
		filter = new IntentFilter(ActionsEnum.BonusActivate.name());
		LocalBroadcastManager.getInstance(this).registerReceiver(activateBonusReceiver, filter);	

		// The saved bundle takes priority, so a recreated screen keeps the activated flag and
		// transaction code set after activation instead of the launch intent's values.
		if (savedInstanceState != null) {
			bonusId = savedInstanceState.getInt("bonusId");
			prevActivity = savedInstanceState.getString("activity");
			activated = savedInstanceState.getBoolean("activated");
			transactCode = savedInstanceState.getString("transaction_num");
			isFortune = savedInstanceState.getBoolean("isFortune");
		}
		else {
			bonusId = getIntent().getIntExtra("bonusId", 0);
			prevActivity = getIntent().getStringExtra("activity");
			activated = getIntent().getBooleanExtra("activated", false);			
			transactCode = getIntent().getStringExtra("transaction_num");
			isFortune = getIntent().getBooleanExtra("isFortune", false);
			// A caller passed in "activity" is stored, so a later launch without that extra falls
			// back to the last stored caller.
			SharedPreferences sharedPreferences = getSharedPreferences("prefs", MODE_PRIVATE);
			if (prevActivity != null) {				
				SharedPreferences.Editor ed = sharedPreferences.edit();			
				ed.putString("prevActivityForBonusDetails", prevActivity);			
				ed.apply();
			}
			else {
				prevActivity = sharedPreferences.getString("prevActivityForBonusDetails", null);			
			}
			
			wasPurchase = BaseApplication.loadBoolean("wasPurchase");
		}
			
		init();
	}
	
	/**
	 * Replaces the title image with the verification-code block and hides the pay button.
	 */
	private void setActivatedView() {
		
		View vercode = findViewById(R.id.layoutVercode);
		
		TextView textViewVerCode = findViewById(R.id.textViewVercode);
		textViewVerCode.setText("" + transactCode);
		
		View image = findViewById(R.id.imageViewTitle);
		image.setVisibility(View.GONE);
		vercode.setVisibility(View.VISIBLE);
		
		TextView textView = findViewById(R.id.textViewActivatedDate);
		// Uses the launch intent's "activatedTime"; when it is absent (0), the current time is
		// shown, as after an activation done on this screen.
		long date = getIntent().getLongExtra("activatedTime", 0L);
		if (date == 0)
			date = (new Date()).getTime();
		textView.setText(DateFormat.format("dd.MM.yyyy в HH:mm", date));	
		
		findViewById(R.id.pay).setVisibility(View.GONE);
	}
	
	/**
	 * The local database is tried first, and the service is called only on a miss; its answer
	 * arrives in BonusLoadedReceiver, which calls fillUI.
	 */
	private void init() {

		bonusDetails = DaoUtils.readBonusDetails(bonusId);		
		
		if (bonusDetails != null) {	
			placeDetails = DaoUtils.readPlaceDetails(bonusDetails.getPlaceId());
			fillUI(bonusDetails, placeDetails);
		}
		else {
			showProgress(true);
			Intent intent = new Intent(this, AppmallService.class);
			intent.setAction(ActionsEnum.LoadBonusDetails.name());
			intent.putExtra("bonusId", bonusId);
			startService(intent);		
		}
 	}
	
	/**
	 * With a null place, it only requests the place and shows progress, leaving the views
	 * untouched; PlaceDetailsLoadedReceiver calls it again once the place is stored.
	 */
	private void fillUI(BonusDetails bonusDetails, PlaceDetails placeDetails) {
		
		if (placeDetails == null) {
			showProgress(true);
			Intent intent = new Intent(this, AppmallService.class);
			intent.setAction(ActionsEnum.LoadPlaceDetails.name());
			intent.putExtra("placeId", bonusDetails.getPlaceId());
			startService(intent);		
		}
		else {
			
			ImageView imageView = findViewById(R.id.imageViewTitle);
			Glide.with(this).load(bonusDetails.getImage()).into(imageView);
			
			TextView textView = findViewById(R.id.textViewBonusTitle);
			textView.setText(bonusDetails.getTitle());
			
			textView = findViewById(R.id.textViewPlaceTitle);
			textView.setText(placeDetails.getTitle());
			
			textView = findViewById(R.id.textViewMapcode);
			// Appends the mapcode to the label text already in the view, or appends nothing but a
			// space when the place has no mapcode.
			textView.setText(textView.getText() + " " + (placeDetails.getMapcode() == null ? "" : placeDetails.getMapcode()));
			
			textView = findViewById(R.id.textViewWorkTime);
			textView.setText(placeDetails.getHours());
			
			textView = findViewById(R.id.textViewInfo);
			textView.setText(Html.fromHtml(bonusDetails.getText() != null ? bonusDetails.getText() : ""));	
			
			// Runs after the common fields are set, so the activated layout hides the title image
			// that Glide just loaded.
			if (activated) {
				setActivatedView();
			}
			
			if (placeDetails.getMapcode() == null) {
				findViewById(R.id.imageButtonMap).setVisibility(View.GONE);
				findViewById(R.id.routeLayout).setVisibility(View.GONE);
				findViewById(R.id.textViewDivider).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match the intent extras read in onCreate, so both restore paths use the same
		// names.
		outState.putInt("bonusId", bonusId);
		outState.putString("activity", prevActivity);
		outState.putBoolean("activated", activated);
		outState.putString("transaction_num", transactCode);
		outState.putBoolean("isFortune", isFortune);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(placeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(activateBonusReceiver);
	}	
	
	@Override
	public void back(View view) {
		try {
			if (isFortune) {
				finish();
			}
			else if (wasPurchase || activated) {
				moveToUserBonusActivity(true);
			}
			else {
				Intent intent;
				if (prevActivity != null) {
					Class prevActivityClass = Class.forName(prevActivity);			
					intent = new Intent(this, prevActivityClass);
				}
				else {
					intent = new Intent(this, MainActivity.class);
				}
				intent.putExtra("tab", TabEnum.Presents.name());
				startActivity(intent);		
				finish();
			}
		} catch (ClassNotFoundException e) {		
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onBackPressed() {
		// Sends the hardware back key through the same routing as the on-screen back button
		// instead of just finishing.
		back(null);
	}
	
	/**
	 * Opens the confirmation dialog with price 0 and passes a ResultReceiver whose callback sends
	 * the entered code.
	 */
	public void inputCode(View view) {

		if (placeDetails == null) {
			showMessage(getString(R.string.attention), "Не полностью загружены данные о магазине. Попробуйте` еще раз.");
		}
		else {		
			String  infoDesk1 = getString(R.string.infoDesk1),
					infoDesk2 = getString(R.string.infoDesk2);
			String placeTitle = placeDetails.getTitle();
			// The title has its spaces removed and is lower-cased with a Russian locale before
			// being compared with the two info-desk strings; for example, "Info Desk" becomes
			// "infodesk".
			placeTitle = placeTitle != null ? placeTitle.replace(" ", "") : "";
			
			placeTitle = placeTitle.toLowerCase(new Locale("ru"));
			
			BonusConfirmAppmallDialog dialog = new BonusConfirmAppmallDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("price", 0);
			bundle.putBoolean("fromInfoDesk", placeTitle.equals(infoDesk1) || placeTitle.equals(infoDesk2));
			// The Handler is created on the UI thread, so onReceiveResult, and with it
			// sendVerificationCode, runs there.
			bundle.putParcelable("receiver", new ResultReceiver(new Handler()) {
				
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					String code = resultData.getString("code");
					sendVerificationCode(code);
				}
			});
			dialog.setArguments(bundle);
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	}
	
	/**
	 * Clears the stored wasPurchase flag so that later fresh launches of this screen do not
	 * redirect again.
	 */
	private void moveToUserBonusActivity(boolean showActivate) {
		
    	Intent intent = new Intent(this, UserBonusActivity.class);  
    	intent.putExtra("showActivated", showActivate);
    	
    	BaseApplication.storeBoolean("wasPurchase", false);    	
    	startActivity(intent);
    	finish();
	}
	
	/**
	 * Passes this screen's state and class name, so the map's back button can reopen this screen
	 * in the same state.
	 */
	public void gotoMap(View v) {
    	Intent intent = new Intent(this, MainActivity.class);
    	intent.putExtra("tab", TabEnum.Map.name());
    	intent.putExtra("placeId", bonusDetails.getPlaceId());
    	intent.putExtra("bonusId", bonusDetails.getId());
    	intent.putExtra("showBackButtonOnMap", true);
    	intent.putExtra("activated", activated);
    	intent.putExtra("closeDrawer", true);
    	intent.putExtra("isFortune", isFortune);
   	 	intent.putExtra("transaction_num", transactCode); 	 	
   	 	intent.putExtra("activity", BonusTransactDetailsActivity.class.getCanonicalName());    	
    	startActivity(intent);		
	}
	
	@Override
	@OnClick(R.id.routeLayout)
	protected void routeTo() {
    	// Same extras as gotoMap plus routeTo=true, asking the map tab to build a route to the
    	// place.
    	Intent intent = new Intent(this, MainActivity.class);
    	intent.putExtra("tab", TabEnum.Map.name());
    	intent.putExtra("routeTo", true);
    	intent.putExtra("placeId", bonusDetails.getPlaceId());
    	intent.putExtra("bonusId", bonusDetails.getId());
    	intent.putExtra("showBackButtonOnMap", true);
    	intent.putExtra("closeDrawer", true);
    	intent.putExtra("activated", activated);   
    	intent.putExtra("isFortune", isFortune);
    	intent.putExtra("transaction_num", transactCode); 
    	intent.putExtra("activity", BonusTransactDetailsActivity.class.getCanonicalName());
    	startActivity(intent);		
	}   		
	
	private class PlaceDetailsLoadedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				hideProgress();
				System.out.println("PlaceDetailsLoadedReceiver onReceive");

				// Re-reads the database instead of the intent, so it relies on the service having
				// stored the place before broadcasting.
				placeDetails = DaoUtils.getDbHelper().getPlaceDetailsDao().queryForId(bonusDetails.getPlaceId());	
				
				fillUI(bonusDetails, placeDetails);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private class BonusLoadedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				hideProgress();
				DatabaseHelper dbHelper = DaoUtils.getDbHelper();
				RuntimeExceptionDao<BonusDetails, Integer> dao = dbHelper.getBonusDetailsDao();				
				// Reloads by bonusId, then looks up its place; if the place is still missing,
				// fillUI requests it next.
				bonusDetails = dao.queryForId(bonusId);		
				
				placeDetails = dbHelper.getPlaceDetailsDao().queryForId(bonusDetails.getPlaceId());	
																
				fillUI(bonusDetails, placeDetails);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	private class ActivateBonusLoadedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				hideProgress();				
				// A missing "result" extra counts as failure and shows the "message" extra as an
				// error.
				boolean result = intent.getBooleanExtra("result", false);
				// On success, the transaction number replaces transactCode, the bonus is marked
				// activated (kept on recreation) and wasPurchase is persisted, so back() leads to
				// the user's bonuses even after a restart.
				if (result) {
					
					transactCode = intent.getStringExtra("transactionNum");
					activated = true;
					setActivatedView();
					findViewById(R.id.pay).setVisibility(View.GONE); 
					wasPurchase = true;
					BaseApplication.storeBoolean("wasPurchase", wasPurchase);
				}
				else {					
					showMessage(getString(R.string.error), intent.getStringExtra("message"));
				}			

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Progress stays visible until ActivateBonusLoadedReceiver hides it.
	 */
	private void sendVerificationCode(String code) {
		showProgress(true);
		BonusDetailsLoader loader = new BonusDetailsLoader();
		loader.activate(this, code, bonusId);  		
	}
}

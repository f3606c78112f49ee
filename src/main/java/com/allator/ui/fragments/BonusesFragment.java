/*
 * Lists bonuses in a pull-to-refresh RecyclerView, filled from local storage and refreshed through
 * BonusesLoader. A refresh turns the spinner on and starts the loader. A local broadcast with the
 * LoadBonuses or LoadUserAccount action refills the list from storage and stops the spinner, while
 * StopSplash only stops it. Tapping a row opens its details, and the scan button checks
 * permissions and login before opening a screen chosen by the user's vtype.
 */
package com.allator.ui.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.allator.R;
import com.allator.beans.Bonus;
import com.allator.beans.ServiceData;
import com.allator.beans.Status;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.BonusesLoader;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.activities.BonusDetailsActivity;
import com.allator.ui.activities.PhotoTutorialActivity;
import com.allator.ui.activities.QRActivityEnter;
import com.allator.ui.activities.RegistrationActivity;
import com.allator.ui.adapters.BonusesAdapter;
import com.allator.ui.utils.TabEnum;
import com.allator.ui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BonusesFragment extends Fragment {

	private Unbinder unbinder;
	private BonusesAdapter bonusesAdapter;
	private BonusesReceiver bonusesReceiver;
	private List<Bonus> bonuses;
	private BaseActivity parentActivity;
	/**
	 * -1 means no place filter, since populateLists filters only for values above 0; it reads this
	 * field on every call.
	 */
	private int placeId = -1;
	private StopSplashReceiver receiver = new StopSplashReceiver();
	/**
	 * The request code that onRequestPermissionsResult looks for.
	 */
	protected final int PERM_REQUEST = 10111;

	private static final String TAG = 
			BonusesFragment.class.getName();
	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}
	
	@BindView(R.id.recyclerViewBonuses)
	RecyclerView recyclerViewBonuses;
	
	@BindView(R.id.swipeRefreshLayout)
	SwipeRefreshLayout swipeRefreshLayout;
	@BindView(R.id.layoutBtn)
	View layoutBtn;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bonuses, container, false);
		unbinder = ButterKnife.bind(this, v);

		parentActivity = (BaseActivity) getActivity();
		
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerViewBonuses.setLayoutManager(linearLayoutManager);
		
		bonuses = new ArrayList<Bonus>();
		
		// The adapter reports a tap as a 1-based position in resultCode; a value of 0 or less
		// opens nothing.
		bonusesAdapter = new BonusesAdapter(bonuses, new ResultReceiver(
				new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Utils.storeInt(parentActivity, "bPosition", resultCode);
				
				Intent intent = new Intent(parentActivity, BonusDetailsActivity.class);
				if (resultCode > 0) {
					Utils.storeInt(getContext(), "bonus_pos", resultCode);
					// Position 3 maps to bonuses.get(2). The position is also saved as bonus_pos
					// so that populateLists can scroll back to it.
					intent.putExtra("bonusId", bonuses.get(resultCode-1).getId());
					intent.putExtra("activity", BonusesFragment.this.getActivity().getClass().getCanonicalName());
					intent.putExtra("tab", "exit");
					BonusesFragment.this.startActivity(intent);
				}
			}
		});
		recyclerViewBonuses.setAdapter(bonusesAdapter);
		
		bonusesReceiver = new BonusesReceiver();
		IntentFilter filter = new IntentFilter(
				ActionsEnum.LoadBonuses.name());
		// A loaded account rebinds the header with its balance.
		filter.addAction(ActionsEnum.LoadUserAccount.name());
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				bonusesReceiver, filter);
		
		Status status = DaoUtils.readStatus();
		// If the stored bonuses are already up to date, the list is filled at once; otherwise the
		// spinner stays on until a broadcast arrives.
		if (status != null && status.isBonusUpdatedDone()) {
			swipeRefreshLayout.setRefreshing(false);
			parentActivity.hideProgress();
			populateLists();
		} else {
			swipeRefreshLayout.setRefreshing(true);
		}
		
		ViewTreeObserver vto = v.getViewTreeObserver();
		// Fires after the first layout, starts one refresh, then removes itself so that later
		// layouts do not reload.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	Log.i(BonusesFragment.class.getName(), "OnGlobalLayoutListener");
		    	updateBonuses();
		        ViewTreeObserver obs = v.getViewTreeObserver();
		        obs.removeOnGlobalLayoutListener(this);
		    }

		});
		
		
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateBonuses();
			}
		});
		
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, 
				new IntentFilter(ActionsEnum.StopSplash.name()));
		
		ServiceData data = DaoUtils.readServiceData();
		// The receipt scan button is shown only when the service data flag equals 1.
		layoutBtn.setVisibility(data.getReceiptButton() == 1 ? View.VISIBLE : View.GONE);
		
		return v;
	}

	private void updateBonuses() {
		// Posting defers the work to a later pass of this thread's message loop.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// By then the fragment may be hidden or its views unbound. ButterKnife's unbind
				// clears the bound fields, so the null check skips a load that runs after
				// onDestroyView.
				if (isVisible()) {
					if (swipeRefreshLayout != null) {
						swipeRefreshLayout.setRefreshing(true);
						BonusesLoader bonusesLoader = new BonusesLoader();
						bonusesLoader.load(BonusesFragment.this.getContext(), true);
					}
				}
			}
		});
	}
	
	/**
	 * Synchronized on the fragment so that two calls cannot interleave their clear and addAll.
	 */
	private synchronized void populateLists() {
		try {
			// Only one place's presents once setPlaceId chose a place (PlaceBonusActivityAero).
			List<Bonus> stored = placeId > 0 ? DaoUtils.getDbHelper().getBonusDao().queryForEq("placeId", placeId) : DaoUtils.readBonuses();
			
			// Refills in place, so the list object given to the adapter's constructor is the one
			// that changes.
			bonuses.clear();
			bonuses.addAll(stored);
			
			bonusesAdapter.notifyDataSetChanged();
			
			// bonus_pos holds the last tapped 1-based position: 5 scrolls to position 4, while 0
			// or 1 leaves the scroll alone.
			int position = Utils.loadInt(getContext(), "bonus_pos");
			if (position > 1) {
				recyclerViewBonuses.scrollToPosition(position - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			parentActivity.showMessage(getString(R.string.error), getString(R.string.request_to_developer));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Both receivers are unregistered before unbind, so neither touches swipeRefreshLayout
		// after its field is cleared.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bonusesReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
		
		unbinder.unbind();
	}
	
	/**
	 * Handles both the LoadBonuses and LoadUserAccount actions: it reloads the list from storage,
	 * then stops the spinner.
	 */
	private class BonusesReceiver extends BroadcastReceiver {
		
		@Override	
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "BonuseReceiver onReceive in bonuses fragment");

			populateLists();
			swipeRefreshLayout.setRefreshing(false);
		}		
	}

	/**
	 * Only stops the spinner; the list is not reloaded.
	 */
	private class StopSplashReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@OnClick(R.id.buttonScanCheck)
	public void scanCheck() {
		String[] perms = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA
		};
		
		boolean needRequestPerm = false;
		
		// A single missing permission is enough to request all three again.
		for (String s : perms) {
			if (ContextCompat.checkSelfPermission(getContext(), s) != PackageManager.PERMISSION_GRANTED) {
				needRequestPerm = true;
				break;
			}
		}
		
		if (needRequestPerm) {
			requestPermissions(perms, PERM_REQUEST);
		} else {
			try {
				// Without an auth key the user is sent to registration, with Presents stored as
				// the tab to show after login.
				if (UserInfo.AUTH_KEY == null) {
					Utils.storeString(getContext(), "tabAfterLogin", TabEnum.Presents.name());
					Intent intent = new Intent(getContext(), RegistrationActivity.class);
					startActivity(intent);
					return;
				}				
				
				Utils.storeBoolean(getContext(), "photoTutorialStarted", true);
				UserInfo userInfo = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
				if (userInfo != null) {
					Intent intent = null;
					int vtype = userInfo.getVtype();
					
					// vtype 1 or 2 opens the QR scanner and 3 opens the photo tutorial.
					if (vtype == 1 || vtype == 2) { // scanning qr-codes
						intent = new Intent(getContext(), QRActivityEnter.class);
					} else if (vtype == 3) {
						intent = new Intent(getContext(), PhotoTutorialActivity.class);
					}
							
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean grantPerm = false;
		// Success needs the matching request code and a non-empty result in which every entry is
		// granted. An empty array, as when the request is interrupted, counts as refused and shows
		// the message.
		if (requestCode == PERM_REQUEST) {
			if (grantResults.length > 0) {
				grantPerm = true;
				for (int res : grantResults) {
					if (res != PackageManager.PERMISSION_GRANTED) {
						grantPerm = false;
						break;
					}
				}
			}
				
		}
		if (!grantPerm) {
			Utils.sendMessage(getContext(), getString(R.string.message), getString(R.string.perm_error));
		} else {
			// Calling scanCheck again re-checks the now granted permissions and continues to the
			// login and scanner routing.
			scanCheck();
		}
	}
}

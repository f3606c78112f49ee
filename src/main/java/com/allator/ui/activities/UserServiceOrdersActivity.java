/*
 * Lists service orders. Each onResume shows progress and calls ServiceOrderLoader.load. When a
 * local LoadServiceOrders broadcast arrives, the receiver reads all orders through DaoUtils, keeps
 * the booked ones with status 1, 2 or 5, and installs a new adapter. Tapping a row stores its
 * position under bPosition and opens ServiceOrderDetailsActivity with the order id and this
 * class's canonical name.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.allator.R;
import com.allator.beans.ServiceOrder;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ServiceOrderLoader;
import com.allator.ui.adapters.ServiceOrdersAdapter;
import com.allator.ui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class UserServiceOrdersActivity extends BaseActivity {
	/**
	 * Holds the full unfiltered list, so list positions do not index into it.
	 */
	private List<ServiceOrder> serviceOrders;
	private ServiceOrdersReceiver serviceOrdersReceiver;
	@BindView(R.id.listViewOrders)
	ListView listViewOrders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_services);
		ButterKnife.bind(this);

		listViewOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The stored position refers to the filtered list shown in the adapter.
				Utils.storeInt(UserServiceOrdersActivity.this, "bPosition", position);
				Intent intent = new Intent(UserServiceOrdersActivity.this, ServiceOrderDetailsActivity.class);
				// The order is taken from the adapter rather than from serviceOrders because only
				// the adapter's filtered list matches the tapped position.
				ServiceOrder order = (ServiceOrder) listViewOrders.getAdapter().getItem(position);
				intent.putExtra("orderId", order.getId());
				intent.putExtra("activity", UserServiceOrdersActivity.class.getCanonicalName());
				startActivity(intent);
			}
		});
		// Registered for the activity's whole lifetime, so a broadcast that arrives while the
		// activity is paused still rebuilds the list.
		serviceOrdersReceiver = new ServiceOrdersReceiver();
		IntentFilter intentFilter = new IntentFilter(ActionsEnum.LoadServiceOrders.name());
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceOrdersReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceOrdersReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads again on every resume, so the list is refreshed when the user returns from the
		// details screen.
		showProgress(true);
		new ServiceOrderLoader().load(this);
	}

	private class ServiceOrdersReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "BonuseReceiver onReceive in serviceOrders fragment");
			populateLists();
			hideProgress();
		}
	}

	/**
	 * Builds a fresh adapter on each broadcast, and an empty result gives an empty list. If
	 * anything throws, the error is printed, an error message is shown, and the previous adapter
	 * stays.
	 */
	private synchronized void populateLists() {
		try {
			serviceOrders = DaoUtils.readServiceOrders();
			List<ServiceOrder> filteredList = new ArrayList<>();
			// For example, an order with booked 1 and status 5 is kept, one with booked 0 and
			// status 1 is dropped, and one with booked 2 and status 3 is dropped.
			for (ServiceOrder order : serviceOrders) {
				int statusId = order.getStatusId();
				// only booked orders with status 1, 2 or 5
				if (order.getBooked() > 0 && (statusId == 1 || statusId == 2 || statusId == 5)) {
					filteredList.add(order);
				}
			}
			ServiceOrdersAdapter listAdapter = new ServiceOrdersAdapter(this, R.layout.list_item_orders, filteredList);
			listViewOrders.setAdapter(listAdapter);

		} catch (Exception e) {
			e.printStackTrace();
			showMessage(getString(R.string.error), getString(R.string.request_to_developer));
		}
	}
}

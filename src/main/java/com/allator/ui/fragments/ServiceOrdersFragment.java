/*
 * Shows a list of service orders, optionally narrowed to one place and to booked orders with
 * certain statuses, and opens order details on tap. onCreateView registers a local broadcast
 * receiver for the LoadServiceOrders action, sets up the pull-to-refresh frame and click handlers,
 * and reads the filter flag from the arguments. onResume shows progress and starts a
 * ServiceOrderLoader. When the matching broadcast arrives, the receiver rebuilds the list from the
 * local database and hides progress. The serviceOrders field is shared by populateLists and the
 * click handler, so it must hold exactly the list the adapter shows; onDestroyView unregisters the
 * receiver and releases the ButterKnife binding.
 */
package com.allator.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.allator.R;
import com.allator.beans.ServiceOrder;
import com.allator.dao.DaoUtils;
import com.allator.dao.DatabaseHelper;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ServiceOrderLoader;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.activities.ServiceOrderDetailsActivity;
import com.allator.ui.activities.UserServiceOrdersActivity;
import com.allator.ui.adapters.ServiceOrdersAdapter;
import com.allator.ui.utils.Utils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

public class ServiceOrdersFragment extends Fragment {

    private final static String TAG = ServiceOrdersFragment.class.getName();

    private Unbinder unbinder;
    private BaseActivity       parentActivity;
    private ListView           listViewOrders;
    /**
     * Id of the place whose orders are shown. Any value of zero or below, including the default
     * -1, means all orders; set it through setPlaceId before the receiver runs populateLists.
     */
    private int                placeId = -1;
    private boolean            filter; // фильтровать только актуальные
    private ServiceOrdersReceiver serviceOrdersReceiver;
    /**
     * Orders behind the current adapter. Row positions index straight into it, so it is replaced
     * with the filtered list whenever filter is on.
     */
    private List<ServiceOrder>    serviceOrders;



    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_orders, container, false);
        // The Unbinder is kept so that onDestroyView can release the binding.
        unbinder = ButterKnife.bind(this,view);

        listViewOrders        = view.findViewById(R.id.listViewOrders);
        serviceOrdersReceiver = new ServiceOrdersReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.LoadServiceOrders.name());
        // Registered per view and unregistered in onDestroyView, so broadcasts reach this fragment
        // only while its view exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(serviceOrdersReceiver,intentFilter);
        parentActivity = (BaseActivity) getActivity();

        final PtrFrameLayout ptrFrame = view.findViewById(R.id.store_house_ptr_frame);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pulling down only logs and ends the refresh at once; orders are reloaded in
                // onResume, not here.
                Log.i("check status by tag", "start");
                ptrFrame.refreshComplete();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull gesture may start only when the list is scrolled to its top, as decided
                // by the library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // Sets how far the header must be pulled before a refresh begins.
        ptrFrame.setOffsetToRefresh(40);

        ptrFrame.addPtrUIHandler(new PtrUIHandler() {
            @Override
            public void onUIReset(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshComplete(PtrFrameLayout frame) {

            }

            @Override
            public void onUIPositionChange(PtrFrameLayout frame, boolean
                    isUnderTouch, byte status, PtrIndicator ptrIndicator) {

            }
        });

        // The fragment must be created with an arguments Bundle. A true value under "my" turns the
        // filter on, and a missing key reads as false.
        filter = getArguments().getBoolean("my");
        listViewOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Saves the tapped row position under "bPosition" before the details screen opens.
                Utils.storeInt(parentActivity, "bPosition", position);
                Intent intent = new Intent(parentActivity, ServiceOrderDetailsActivity.class);
                // The order id is taken from serviceOrders at the same position. This is valid
                // because populateLists keeps that field equal to the adapter's list. The
                // launching activity's class name goes under "activity".
                intent.putExtra("orderId", serviceOrders.get(position).getId());
                intent.putExtra("activity",getActivity().getClass().getCanonicalName());
                startActivity(intent);
            }
        });
        view.findViewById(R.id.buttonMyOrders).setOnClickListener(
                v -> startActivity(new Intent(parentActivity, UserServiceOrdersActivity.class)));
        return view;
    }

    /**
     * Rebuilds the list on the calling thread; synchronized so that overlapping calls on this
     * instance cannot interleave their field updates. With placeId above zero it looks up the
     * place and queries orders whose placeTitle column equals that place's title; otherwise it
     * reads all orders through DaoUtils. Any exception, such as queryForId returning null for an
     * unknown place, is printed and reported with a generic error message, and the previous
     * adapter stays in place.
     */
    private synchronized void populateLists() {
        try {
            DatabaseHelper dbHelper = DaoUtils.getDbHelper();
            RuntimeExceptionDao<ServiceOrder,Integer> serviceOrderDao = dbHelper.getServiceOrderDao();
            List<ServiceOrder> serviceOrdersShow;
            if ((placeId>0)){
                String placeTitle = dbHelper.getPlaceDao().queryForId(placeId).getTitle();
                serviceOrders = serviceOrderDao.queryForEq("placeTitle",placeTitle);
            } else {
                serviceOrders = DaoUtils.readServiceOrders();
            }
            serviceOrdersShow = serviceOrders;
            if (filter) {
                serviceOrdersShow = new ArrayList<ServiceOrder>();
                for (ServiceOrder order:serviceOrders){
                    int status = order.getStatusId();
                    // Keeps an order only when its booked count is above zero and its status id is
                    // 1, 2 or 5. For example, booked 2 with status 5 is kept, while booked 0 with
                    // status 1, or booked 3 with status 3, is dropped.
                    if (order.getBooked()>0 && (status==1||status==2||status==5)){
                        serviceOrdersShow.add(order);
                    }
                }
            }
            // клики по строкам должны соответствовать показанному списку
            serviceOrders = serviceOrdersShow;
            listViewOrders.setAdapter(new ServiceOrdersAdapter(parentActivity,R.layout.list_item_orders,serviceOrdersShow));
        } catch (Exception e){
            e.printStackTrace();
            parentActivity.showMessage(getString(R.string.error),getString(R.string.request_to_developer));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Добываем ордера.
        parentActivity.showProgress(true);
        // A new loader starts on every resume, so returning to the screen always refetches.
        // Progress stays visible until the receiver hides it.
        ServiceOrderLoader serviceOrderLoader = new ServiceOrderLoader();
        serviceOrderLoader.load(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the same receiver object from the same LocalBroadcastManager instance used
        // in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(serviceOrdersReceiver);
        unbinder.unbind();
    }

    private class ServiceOrdersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG,"BonuseReceiver onReceive in serviceOrders fragment");
            // Rebuilds the list first, then hides the progress shown in onResume. hideProgress
            // runs even when populateLists caught an error.
            populateLists();
            parentActivity.hideProgress();
        }
    }
}

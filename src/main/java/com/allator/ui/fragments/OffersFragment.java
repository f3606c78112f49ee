/*
 * Lists offers for one place in a two-column staggered grid, filled from the local database
 * through DaoUtils. Its arguments give the place, the offer type and a hideTab flag. Two local
 * broadcast receivers drive the refresh indicator: LoadOffers reloads the list and stops it, and
 * StopSplash only stops it. If the stored Status says offers are already updated, the list is
 * filled at once; otherwise the indicator spins. After the first layout, the last tapped position
 * is restored and an OffersLoader run starts. Tapping an offer saves its position under
 * "offer_pos" and opens OfferDetailsActivity.
 */
package com.allator.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.allator.R;
import com.allator.beans.Offer;
import com.allator.beans.Status;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.OffersLoader;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.activities.OfferDetailsActivity;
import com.allator.ui.adapters.OfferAdapter;
import com.allator.ui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OffersFragment extends Fragment {

    private static final String TAG = OffersFragment.class.getName();
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recyclerViewOffers)
    RecyclerView recyclerViewOffers;
    private List<Offer> offers;
    private OfferAdapter adapter;
    private Unbinder unbinder;
    private int placeId = -1;
    private BaseActivity parentActivity;
    private OffersReceiver offersReceiver;
    private int categoryId = -1;
    private int pos;
    /**
     * A negative value reads every offer for the place; zero or more filters by type and category.
     */
    private int offerType = 1;
    private boolean hideTab = false;
    private StopSplashReceiver receiver = new StopSplashReceiver();

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offers, container, false);
        unbinder = ButterKnife.bind(this, view);
        parentActivity = (BaseActivity) getActivity();

        // Arguments must be set before the view is created. Missing int keys read as 0.
        Bundle args = getArguments();
        placeId = args.getInt("placeId");
        offerType = args.getInt("offerType");
        hideTab = args.getBoolean("hideTab");

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerViewOffers.setLayoutManager(layoutManager);
        offers = new ArrayList<>();
        // The adapter reports a tap through resultCode, which holds the list position; resultData
        // is not read.
        adapter = new OfferAdapter(offers, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                pos = resultCode;
                // Saving the position lets the grid scroll back to this offer when the list is
                // shown again.
                Utils.storeInt(getContext(), "offer_pos", pos);
                Offer offer = offers.get(pos);
                Intent intent = new Intent(getActivity(), OfferDetailsActivity.class);
                intent.putExtra("offerId", offer.getId());
                intent.putExtra("activity", getActivity().getClass().getCanonicalName());
                // Extras tell OfferDetailsActivity which activity opened it and that the tab is
                // "exit".
                intent.putExtra("tab", "exit");
                startActivity(intent);
            }
        });
        recyclerViewOffers.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        updateOffers();
                    }
                }
        );

        offersReceiver = new OffersReceiver();
        IntentFilter filter = new IntentFilter(ActionsEnum.LoadOffers.name());
        // Registered before the status check, so a LoadOffers broadcast arriving after creation
        // still fills the list.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(offersReceiver, filter);

        Status status = DaoUtils.readStatus();
        // With no Status row, or offers not yet updated, the list stays empty and spinning until a
        // broadcast arrives.
        if(status != null && status.isOffersUpdatedDone()) {
            parentActivity.hideProgress();
            swipeRefreshLayout.setRefreshing(false);
            populateLists(offerType);
        }else{
            swipeRefreshLayout.setRefreshing(true);
        }


        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once: the listener removes itself below. Every new view therefore scrolls
                // back and starts a reload, even when the list was just filled from the database.
                pos = Utils.loadInt(getContext(), "offer_pos");
                recyclerViewOffers.smoothScrollToPosition(pos);
                updateOffers();
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter(ActionsEnum.StopSplash.name()));
        return view;
    }

    private void updateOffers() {
        // Posted to the main looper so setRefreshing runs after the current work; the LoadOffers
        // or StopSplash receiver is what turns the indicator off.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                OffersLoader offersLoader = new OffersLoader();
                offersLoader.load(getContext());
            }
        });
    }

    /**
     * Clears and refills the shared offers list in place, since the adapter holds that same list,
     * then notifies it.
     */
    private synchronized void populateLists(int offerType) {
        try {
            offers.clear();
            if(offerType < 0){
                offers.addAll(DaoUtils.readOffers(placeId));
            }else {
                offers.addAll(DaoUtils.readOffers(offerType, placeId, categoryId));
            }
            adapter.notifyDataSetChanged();
            int savedPos = Utils.loadInt(getContext(), "offer_pos");
            // Position 0 is already at the top, so only later positions scroll.
            if (savedPos > 0) {
                recyclerViewOffers.smoothScrollToPosition(savedPos);
            }
        } catch (Exception e) {
            // Any failure while reading or showing offers ends in an error dialog, not a crash.
            parentActivity.showMessage(getString(R.string.error), getString(R.string.request_to_developer));
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both receivers touch swipeRefreshLayout, so they must be removed before unbind nulls the
        // bound views.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(offersReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        unbinder.unbind();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class StopSplashReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private class OffersReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "OffersReceiver onReceive in offers fragment");
            populateLists(offerType);
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}

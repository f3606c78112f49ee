package com.allator.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allator.R;
import com.allator.beans.DiscountCard;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.UserInfoLoader;
import com.allator.ui.adapters.DiscountAdapter;

import java.util.ArrayList;

/**
 * The user's discount card: its number and discount categories. The stored card is shown at once
 * and again when the loaded one arrives.
 */
public class DiscountFragment extends Fragment {

    private TextView textViewCardNumber;
    private RecyclerView recyclerViewDiscount;
    private CardReceiver receiver;

    public DiscountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount, container, false);
        textViewCardNumber = view.findViewById(R.id.textViewCardNumber);
        recyclerViewDiscount = view.findViewById(R.id.recyclerViewDiscount);
        recyclerViewDiscount.setLayoutManager(new LinearLayoutManager(getContext()));
        showCard();

        receiver = new CardReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,
                new IntentFilter(ActionsEnum.LoadDiscountCard.name()));
        // getCard answers through the loader's own context, so it is given one here.
        new UserInfoLoader(getContext()).getCard(getContext());
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void showCard() {
        DiscountCard card = DaoUtils.readDiscountCard();
        if (card == null) {
            textViewCardNumber.setText(R.string.no_discount_card);
            recyclerViewDiscount.setAdapter(new DiscountAdapter(new ArrayList<DiscountCard.Cat>()));
        } else {
            textViewCardNumber.setText(getString(R.string.discount_card_number, card.getNumber()));
            recyclerViewDiscount.setAdapter(new DiscountAdapter(card.getCats() == null
                    ? new ArrayList<DiscountCard.Cat>() : card.getCats()));
        }
    }

    private class CardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCard();
        }
    }
}

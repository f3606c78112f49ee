/*
 * Inflates the discount layout and at once draws the card that DaoUtils has stored, then registers
 * a local receiver for the LoadDiscountCard action and asks UserInfoLoader for the card. Each such
 * broadcast simply reruns showCard, which reads storage again; the intent's contents are never
 * read. The receiver lives from onCreateView to onDestroyView. The barcode image is built pixel by
 * pixel from the BitMatrix that ZXing returns.
 */
package com.allator.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

/**
 * The user's discount card: its number, also as a CODE_128 barcode, and discount categories. The
 * stored card is shown at once and again when the loaded one arrives.
 */
public class DiscountFragment extends Fragment {

    private TextView textViewCardNumber;
    private ImageView imageViewBarcode;
    private RecyclerView recyclerViewDiscount;
    /**
     * A new receiver is made with each view, registered in onCreateView and unregistered in
     * onDestroyView.
     */
    private CardReceiver receiver;

    public DiscountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount, container, false);
        textViewCardNumber = view.findViewById(R.id.textViewCardNumber);
        imageViewBarcode = view.findViewById(R.id.imageViewBarcode);
        recyclerViewDiscount = view.findViewById(R.id.recyclerViewDiscount);
        recyclerViewDiscount.setLayoutManager(new LinearLayoutManager(getContext()));
        // The views must already be found here, since showCard writes to all three of them; the
        // screen then shows the stored card while the request is running.
        showCard();

        receiver = new CardReceiver();
        // Registered before getCard is called, so a LoadDiscountCard broadcast sent in answer to
        // this request is caught.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,
                new IntentFilter(ActionsEnum.LoadDiscountCard.name()));
        // getCard answers through the loader's own context, so it is given one here.
        new UserInfoLoader(getContext()).getCard(getContext());
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; without it a later broadcast would make
        // showCard write into the views of a destroyed layout.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void showCard() {
        DiscountCard card = DaoUtils.readDiscountCard();
        // Nothing is stored yet: placeholder text, no barcode and an empty category list.
        if (card == null) {
            textViewCardNumber.setText(R.string.no_discount_card);
            imageViewBarcode.setImageDrawable(null);
            recyclerViewDiscount.setAdapter(new DiscountAdapter(new ArrayList<DiscountCard.Cat>()));
        } else {
            textViewCardNumber.setText(getString(R.string.discount_card_number, card.getNumber()));
            imageViewBarcode.setImageBitmap(barcode(card.getNumber()));
            // Null categories become an empty list, so the adapter is always given a list.
            recyclerViewDiscount.setAdapter(new DiscountAdapter(card.getCats() == null
                    ? new ArrayList<DiscountCard.Cat>() : card.getCats()));
        }
    }

    /**
     * The number as a CODE_128 barcode of code_width x code_height, as the bonus screens draw
     * theirs; null when it can't be encoded.
     */
    private Bitmap barcode(String number) {
        int width = getResources().getDimensionPixelSize(R.dimen.code_width);
        int height = getResources().getDimensionPixelSize(R.dimen.code_height);
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(number, BarcodeFormat.CODE_128, width, height);
            // One int per pixel, row after row: index i is column i % width of row i / width. For
            // example, with width 300, i = 601 is column 1 of row 2.
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = matrix.get(i % width, i / width) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // On an encoding failure null is returned, and setImageBitmap(null) then leaves the
            // image empty.
            return null;
        }
    }

    private class CardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCard();
        }
    }
}

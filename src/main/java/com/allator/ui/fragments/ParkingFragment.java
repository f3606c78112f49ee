/*
 * Lets the user record a parking spot by turning four wheels: level 1 to 3, a letter A to I, and
 * two digits. The button builds a code such as "C07-2", stores it with the current time through
 * Utils, and broadcasts SaveParking. The fragment's own receiver for that action hides the
 * progress bar and shows a dialog; the dialog's OK button broadcasts CheckParking. The letter and
 * digit wheels colour their text by distance from the selected row through a listener that updates
 * their adapter. The level wheel colours each level by fixed backgrounds.
 */
package com.allator.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.R;
import com.allator.loaders.ActionsEnum;
import com.allator.ui.activities.DefaultActivity;
import com.allator.ui.dialogs.AppmallDialog;
import com.allator.ui.utils.Utils;

import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class ParkingFragment extends Fragment {

    private DefaultActivity parentActivity;
    private SaveParkingReceiver saveParkingReceiver;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must be a DefaultActivity; any other type throws here.
        parentActivity = (DefaultActivity)getActivity();
        IntentFilter filter = new IntentFilter(ActionsEnum.SaveParking.name());
        saveParkingReceiver = new SaveParkingReceiver();
        // Registered for the same action the button sends, so this fragment reacts to its own save
        // as well as to any other SaveParking sender.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(saveParkingReceiver, filter);
        view = inflater.inflate(R.layout.fragment_parking, container, false);
        fillUI();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so a destroyed view gets no dialogs.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(saveParkingReceiver);
    }

    private void fillUI() {
        ViewGroup rootLayout = view.findViewById(R.id.rootLayout);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Integer maths: a 1080-pixel-wide screen gives 900 pixels.
        int calcWidth = screenWidth * 5 / 6;
        // The cast assumes the root layout sits in a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
        params.width = calcWidth;
        rootLayout.setLayoutParams(params);

        Resources resources = getResources();
        int color1 = resources.getColor(R.color.shadow_color_1);
        int color2 = resources.getColor(R.color.shadow_color_2);
        int color3 = resources.getColor(R.color.shadow_color_3);

        List<String> levels = Arrays.asList("1", "2", "3");
        WheelView wheelLevel = view.findViewById(R.id.level);
        wheelLevel.setVisibleItems(3);
        // The level wheel gets no changing listener; its colours depend only on the index.
        wheelLevel.setViewAdapter(new ColorWheelAdapter(getActivity(), levels));
        wheelLevel.setCurrentItem(0);
        wheelLevel.setWheelBackground(R.drawable.wheel_bkg);
        wheelLevel.setShadowColor(color1, color2, color3);

        final List<String> letters = Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I");
        WheelAdapter adapter2 = new WheelAdapter(getActivity(), letters);
        final WheelView wheelLiters = view.findViewById(R.id.liter);
        // The listener keeps adapter2's selected index in step with the wheel so getItem can
        // colour rows by distance.
        wheelLiters.addChangingListener(new TextColorChangingListener(adapter2));
        wheelLiters.setVisibleItems(6);
        wheelLiters.setViewAdapter(adapter2);
        wheelLiters.setCurrentItem(0);
        wheelLiters.setWheelBackground(R.drawable.wheel_bkg);
        wheelLiters.setShadowColor(color1, color2, color3);

        final List<String> digits = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        WheelView wheelNumFirst = view.findViewById(R.id.num_first);
        wheelNumFirst.setVisibleItems(6);
        WheelAdapter wheelAdapter = new WheelAdapter(getActivity(), digits);
        wheelNumFirst.setViewAdapter(wheelAdapter);
        wheelNumFirst.addChangingListener(new TextColorChangingListener(wheelAdapter));
        wheelNumFirst.setCurrentItem(0);
        wheelNumFirst.setWheelBackground(R.drawable.wheel_bkg);
        wheelNumFirst.setShadowColor(color1, color2, color3);

        final WheelView wheelNumSecond = view.findViewById(R.id.num_second);
        wheelNumSecond.setVisibleItems(6);
        WheelAdapter wheelAdapter2 = new WheelAdapter(getActivity(), digits);
        wheelNumSecond.setViewAdapter(wheelAdapter2);
        wheelNumSecond.addChangingListener(new TextColorChangingListener(wheelAdapter2));
        wheelNumSecond.setCurrentItem(0);
        wheelNumSecond.setWheelBackground(R.drawable.wheel_bkg);
        wheelNumSecond.setShadowColor(color1, color2, color3);


        Button buttonRememberParking = view.findViewById(R.id.buttonRememberParking);
        buttonRememberParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LocalBroadcastManager delivers the broadcast later on the main thread, so the
                // progress bar shows until SaveParkingReceiver hides it.
                parentActivity.showProgress(true);
                int curLevel = wheelLevel.getCurrentItem();
                int curLiter = wheelLiters.getCurrentItem();
                int curFirst = wheelNumFirst.getCurrentItem();
                int curSecond = wheelNumSecond.getCurrentItem();

                // Letter, two digits, a dash, then the level. Example: letter index 2, digits 0
                // and 7, and level index 1 give "C07-2".
                String parkingNumber = letters.get(curLiter) + digits.get(curFirst) + digits.get(curSecond) + "-" + levels.get(curLevel);
                Utils.storeString(getContext(), "parkingNumber", parkingNumber);
                Utils.storeLong(getContext(), "parkingTimestamp", System.currentTimeMillis());

                Intent intent = new Intent(ActionsEnum.SaveParking.name());
                intent.putExtra("success", true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });

    }

    private class SaveParkingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "success" extra is not read; every SaveParking broadcast gets the thanks dialog.
            parentActivity.hideProgress();
            final AppmallDialog dialog = new AppmallDialog();
            Bundle bundle = new Bundle();
            bundle.putString("caption", getString(R.string.thanks));
            bundle.putString("description", getString(R.string.parking_number_stored));
            dialog.setArguments(bundle);
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Announces the stored spot before the dialog closes.
                    Intent intent = new Intent(ActionsEnum.CheckParking.name());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    dialog.dismiss();
                }
            });
            dialog.show(parentActivity.getSupportFragmentManager(), "dialog");
        }
    }

    private class ColorWheelAdapter extends AbstractWheelTextAdapter {

        final List<String> data;

        protected ColorWheelAdapter(final Context context, final List<String> data) {
            // NO_RESOURCE makes the whole item layout the row; setItemTextResource then puts the
            // text into its wheel_name view.
            super(context, R.layout.parking_colorwheel_view_layout, NO_RESOURCE);
            this.data = data;
            setItemTextResource(R.id.wheel_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            TextView wheelName = view.findViewById(R.id.wheel_name);
            wheelName.setTextColor(getResources().getColor(android.R.color.white));
            // Levels 1, 2 and 3 get green, brown and accent backgrounds. Any other index keeps the
            // layout's default.
            switch (index) {
                case 0:
                    wheelName.setBackgroundResource(R.drawable.rounded_rect_solid_green);
                    break;
                case 1:
                    wheelName.setBackgroundResource(R.drawable.rounded_rect_solid_brown);
                    break;
                case 2:
                    wheelName.setBackgroundResource(R.drawable.rounded_rect_solid_accent);
                    break;
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            return data.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return data.get(index);
        }
    }

    private class WheelAdapter extends AbstractWheelTextAdapter {

        private final List<String> data;
        /**
         * Index of the selected row; it starts at 0 to match setCurrentItem(0).
         */
        private int val;

        public void setVal(int val) {
            this.val = val;
        }

        protected WheelAdapter(final Context context, final List<String> data) {
            super(context, R.layout.parking_wheel_view_layout, NO_RESOURCE);
            this.data = data;
            setItemTextResource(R.id.wheel_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            TextView wheelName = view.findViewById(R.id.wheel_name);
            // Reset on every call, since the wheel may hand back a cached view.
            view.setBackground(new ColorDrawable(getResources().getColor(R.color.transparent)));
            // Example: with val 4, row 4 gets colour 1, rows 3 and 5 get colour 2, and every other
            // row gets colour 3.
            if(index == val){
                wheelName.setTextColor(getResources().getColor(R.color.wheel_text_color_1));
            }else if(Math.abs(index - val) == 1){
                wheelName.setTextColor(getResources().getColor(R.color.wheel_text_color_2));
            }else{
                wheelName.setTextColor(getResources().getColor(R.color.wheel_text_color_3));
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            return data.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return data.get(index);
        }
    }

    private class TextColorChangingListener implements OnWheelChangedListener {

        private WheelAdapter adapter;

        private TextColorChangingListener(WheelAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onChanged(WheelView wheelView, int prev, int curNum) {
            adapter.setVal(curNum);
            // Has the wheel rebuild its rows so getItem recolours them against the new index.
            wheelView.invalidateWheel(true);
        }
    }
}

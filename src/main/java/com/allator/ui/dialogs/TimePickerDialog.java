/*
 * Shows a two-wheel dialog for hours 0..23 and minutes 0..59, and passes the chosen pair to an
 * InterchangeListener when OK is tapped. Each wheel has a DayWheelAdapter, whose item text is a
 * zero-padded number. Each also has a TextColorChangingListener that stores the selected index so
 * that getItem can color that row black. The constructor builds everything, and onAttachedToWindow
 * then sets the window width from the display size.
 */
package com.allator.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.allator.R;
import com.allator.ui.InterchangeListener;

import java.util.GregorianCalendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TimePickerDialog extends Dialog {
	
	private Resources res;
	private Button buttonOK;
	private InterchangeListener<int[]> listener;
	
	/**
	 * Holds the selected index in val for the color check in getItem; it stays 0 until the first
	 * change.
	 */
	private class DatePickerAdapter extends NumericWheelAdapter {	
		protected int val;
		public void setVal(int val) {
			this.val = val;
		}
		public DatePickerAdapter(Context context, int minValue, int maxValue, String format) {
			super(context, minValue, maxValue, format);
		}
	}
	
	private class DayWheelAdapter extends DatePickerAdapter {	
		
		protected DayWheelAdapter(Context context, int minValue, int maxValue, String format) {
			super(context, minValue, maxValue, format);
			setItemResource(R.layout.day_wheel_view_layout);
			setItemTextResource(R.id.wheel_name);
		}
	
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
		    View view = super.getItem(index, cachedView, parent);
		    TextView textView = view.findViewById(R.id.wheel_name);
		    // Rows can be recycled, so both branches set the color explicitly.
		    if(index == val) {
		    	textView.setTextColor(context.getResources().getColor(android.R.color.black));
		    } else {
		    	textView.setTextColor(context.getResources().getColor(R.color.text_secondary));
		    }
		    return view;
		}
		
		@Override
	    public CharSequence getItemText(int index) {
			if(format == null) {
				// With no format the index is printed directly and padded to two digits, so 7
				// becomes "07" and 42 stays "42". This equals the value only because both wheels
				// start at 0.
				if (index < 10){
					return String.format("0%d", index);
				} else {
					return String.valueOf(index);
				}
			} else {
				// The format path treats the index as a month with day 0; neither wheel in this
				// dialog passes a format.
				if (index >= 0 && index < getItemsCount()) {
					int value = index;
					GregorianCalendar calendar = new GregorianCalendar(0, value, 0);
					return String.format(format, calendar);
				} else {				
					return null;
				}
			}
		}
	}
	
	/**
	 * Stores each new index in the adapter and redraws the wheel, so the highlighted row follows
	 * the scroll.
	 */
	private class TextColorChangingListener implements OnWheelChangedListener {
		
		private DatePickerAdapter adapter;
		
		private TextColorChangingListener(DatePickerAdapter adapter) {
			this.adapter = adapter;
		}
		
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
        	adapter.setVal(newValue);
        	wheel.invalidateWheel(true);
        }
    }
	 
	public TimePickerDialog(Context context, int hours, int minutes, InterchangeListener<int[]> listener) {
		super(context);
		
		this.listener = listener;
		
		// Must come before setContentView, which installs the window content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.timepicker, null);
        setContentView(v);
        
        buttonOK = v.findViewById(R.id.buttonOK);
        buttonOK.setText(context.getString(R.string.ok));
        
        // The time layout reuses the day and month ids for the hour and minute wheels.
        final WheelView hourWheel = v.findViewById(R.id.day);
        final DayWheelAdapter hourAdapter = new DayWheelAdapter(context, 0, 23, null);
        hourWheel.setViewAdapter(hourAdapter);
        hourWheel.addChangingListener(new TextColorChangingListener(hourAdapter));
        hourWheel.setVisibleItems(3); 
        // Hours and minutes are used as wheel indices unchanged, which matches the values because
        // both ranges start at 0.
        hourWheel.setCurrentItem(hours);   
        hourWheel.setWheelBackground(R.drawable.wheel_bkg);
        hourWheel.setShadowColor(0xFFFFFFFF, 0xAAFFFFFF, 0x33FFFFFF);
        
        final WheelView minuteWheel = v.findViewById(R.id.month);
        final DayWheelAdapter minuteAdapter = new DayWheelAdapter(context, 0, 59, null);
        minuteWheel.setViewAdapter(minuteAdapter);
        minuteWheel.addChangingListener(new TextColorChangingListener(minuteAdapter));
        minuteWheel.setVisibleItems(3); 
        minuteWheel.setCurrentItem(minutes);   
        minuteWheel.setWheelBackground(R.drawable.wheel_bkg);
        minuteWheel.setShadowColor(0xFFFFFFFF, 0xAAFFFFFF, 0x33FFFFFF);

        buttonOK.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// Returns {hour, minute}. Adding the hour adapter's minimum of 0 leaves
						// the index as it is, so indices 9 and 5 give {9, 5}.
						int[] data = new int[] { hourWheel.getCurrentItem() 
								+ hourAdapter.getMinValue(), minuteWheel.getCurrentItem() };
						listener.dataChanged(data);
						
						TimePickerDialog.this.dismiss();
					}
				});
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    
	    Display display = getWindow().getWindowManager().getDefaultDisplay();
	    // Load the display size
	    Point size = new Point();
	    display.getSize(size);
	    // Set the width of the dialog to 5/6 of the smaller screen dimension
	    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(getWindow().getAttributes());
		// Integer math with multiplication first: a 720 by 1280 display gives 720 * 5 / 6 = 600
		// pixels.
		layoutParams.width = Math.min(size.x, size.y) * 5 / 6;
		getWindow().setAttributes(layoutParams);
	}
}

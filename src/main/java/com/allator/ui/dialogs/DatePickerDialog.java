/*
 * Shows a dialog with three wheels for day, month and year, and passes the chosen date to an
 * InterchangeListener when OK is tapped. Each wheel gets its own adapter and a
 * TextColorChangingListener. The listener records the selected index in the adapter and redraws
 * the wheel, so getItem paints that row black and every other row in the secondary color. The
 * constructor builds the whole view, and onAttachedToWindow then sizes the window against the
 * display.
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

public class DatePickerDialog extends Dialog {
	
	private Resources res;
	private Button buttonOK;
	private InterchangeListener<int[]> listener;
	
	/**
	 * Keeps the wheel's selected index in val, which getItem compares with each row index to
	 * choose its text color; val stays 0 until the wheel reports a change.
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
	
	/**
	 * Used for the day wheel with a null format, so the text falls through to the numeric adapter
	 * and reads minValue + index; with minValue 1, index 0 shows 1.
	 */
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
		    // Item views can be recycled, so both branches must set the color, or a row could keep
		    // the black it had as the selected row.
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
				return super.getItemText(index);
			}
			if (index >= 0 && index < getItemsCount()) {
				int value = index;
				// With a format, the index itself is the month argument and day 0 steps back one
				// month, so index 1 formats as a January date.
				GregorianCalendar calendar = new GregorianCalendar(0, value, 0);
	            return String.format(format, calendar);
	        }
	        return null;
	    }
	}
	
	/**
	 * Serves the month wheel (1..12 with "%tB", the full month name) and the year wheel (1917 to
	 * next year with no format, so plain numbers).
	 */
	private class MonthYearAdapter extends DatePickerAdapter {	
		protected MonthYearAdapter(Context context, int minValue, int maxValue, String format) {
			super(context, minValue, maxValue, format);
			setItemResource(R.layout.day_wheel_view_layout);
			setItemTextResource(R.id.wheel_name);
		}
		
		@Override
	    public View getItem(int index, View convertView, ViewGroup parent) {
		    View view = super.getItem(index, convertView, parent);
		    TextView textView = view.findViewById(R.id.wheel_name);
		    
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
	        	return super.getItemText(index);
	        }
	        if (index >= 0 && index < getItemsCount()) {
	            // Adding minValue and then using day 0 cancel out: on the month wheel index 0
	            // gives value 1, which rolls back to the last day of January, so "%tB" prints
	            // January.
	            int value = minValue + index;
	            // day 0 rolls back to the last day of the previous month
				GregorianCalendar calendar = new GregorianCalendar(0, value, 0);
	            return String.format(format, calendar);
	        }
	        return null;
	    }
	}	
	
	/**
	 * Attached to every wheel so that a scroll stores the new index in the adapter;
	 * invalidateWheel(true) has the wheel rebuild its rows so the colors follow the new selection.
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
	 
	/**
	 * day and month are used directly as wheel indices. The day wheel shows index + 1, and the
	 * month wheel index 0 is January. year must be in 1917..next year.
	 */
	public DatePickerDialog(Context context, int day, int month, int year, InterchangeListener<int[]> listener) {
		super(context);
		
		this.listener = listener;
		
		// The no-title feature has to be requested before setContentView installs the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Fully transparent, so only the inflated layout's own background is visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.datepicker, null);
        setContentView(v);
        
        buttonOK = v.findViewById(R.id.buttonOK);
        buttonOK.setText(context.getString(R.string.ok));
        
        final WheelView dayWheel = v.findViewById(R.id.day);
        // The minimum of 1 is what the OK handler adds back to turn the wheel index into a day of
        // the month.
        final DayWheelAdapter dwheelAdapter = new DayWheelAdapter(context, 1, 31, null);
        dayWheel.setViewAdapter(dwheelAdapter);
        dayWheel.addChangingListener(new TextColorChangingListener(dwheelAdapter));
        dayWheel.setVisibleItems(3); 
        dayWheel.setCurrentItem(day);   
        dayWheel.setWheelBackground(R.drawable.wheel_bkg);
        dayWheel.setShadowColor(0xFFFFFFFF, 0xAAFFFFFF, 0x33FFFFFF);
        
        final WheelView monthWheel = v.findViewById(R.id.month);
        // The month is returned as its raw index, 0 for January, because the OK handler does not
        // add this adapter's minimum value.
        final MonthYearAdapter monthAdapter = new MonthYearAdapter(context, 1, 12, "%tB");
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.addChangingListener(new TextColorChangingListener(monthAdapter));
        monthWheel.setVisibleItems(3); 
        monthWheel.setCurrentItem(month);   
        monthWheel.setWheelBackground(R.drawable.wheel_bkg);
        monthWheel.setShadowColor(0xFFFFFFFF, 0xAAFFFFFF, 0x33FFFFFF);
        
        final WheelView yearWheel = v.findViewById(R.id.year);
        // 1917 to next year (a booking may fall after New Year). The index is year - 1917, so
        // 1990 is index 73.
        final MonthYearAdapter ywheelAdapter = new MonthYearAdapter(context, 1917, new GregorianCalendar().get(GregorianCalendar.YEAR) + 1, null);
        yearWheel.setViewAdapter(ywheelAdapter);
        yearWheel.addChangingListener(new TextColorChangingListener(ywheelAdapter));
        yearWheel.setVisibleItems(3); 
        // Converts the year to a wheel index by subtracting the adapter's minimum, so 2000 becomes
        // index 83.
        yearWheel.setCurrentItem(year - ywheelAdapter.getMinValue());   
        yearWheel.setWheelBackground(R.drawable.wheel_bkg);
        yearWheel.setShadowColor(0xFFFFFFFF, 0xAAFFFFFF, 0x33FFFFFF);
        
        buttonOK.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// The result is {day of month, month index, year}. Day and year add their
						// adapter's minimum back, so indices 14, 2 and 73 give {15, 2, 1990}.
						int[] data = new int[] { dayWheel.getCurrentItem() 
								+ dwheelAdapter.getMinValue(), monthWheel.getCurrentItem(), yearWheel.getCurrentItem() + ywheelAdapter.getMinValue() };
						listener.dataChanged(data);
						
						DatePickerDialog.this.dismiss();
					}
				});
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    
	    // Runs once the window exists, so its attributes can be read and replaced.
	    Display display = getWindow().getWindowManager().getDefaultDisplay();
	    // Load the display size
	    Point size = new Point();
	    display.getSize(size);
	    // Set the width of the dialog to 5/6 of the smaller screen dimension
	    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Copying the current attributes first keeps everything except the width unchanged when
		// setAttributes replaces them.
		layoutParams.copyFrom(getWindow().getAttributes());
		// Multiplying before dividing keeps integer precision: on a 1080 by 1920 display this
		// gives 1080 * 5 / 6 = 900 pixels.
		layoutParams.width = Math.min(size.x, size.y) * 5 / 6;
		getWindow().setAttributes(layoutParams);
	}
}

// Stand-in for the android-wheel library's (kankan.wheel) NumericWheelAdapter.
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Items minValue..maxValue; the text is the number, through format when one is given.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    protected int minValue;
    protected int maxValue;
    protected String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context, NO_RESOURCE, NO_RESOURCE);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public int getMinValue() {
        return minValue;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) return null;
        int value = minValue + index;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }
}

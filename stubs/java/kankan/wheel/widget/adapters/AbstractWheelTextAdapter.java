// Stand-in for the android-wheel library's (kankan.wheel) AbstractWheelTextAdapter.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives a WheelView one view per item, showing getItemText(index): the item layout when one is
 * set (its text view found by id), or a plain TextView.
 */
public abstract class AbstractWheelTextAdapter {

    public static final int NO_RESOURCE = 0;

    protected Context context;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) return null;
        if (convertView == null) {
            // Here NO_RESOURCE gives a centred plain TextView, unlike the library, where
            // NO_RESOURCE yields no view and a plain TextView comes only from
            // TEXT_VIEW_ITEM_RESOURCE.
            if (itemResourceId == NO_RESOURCE) {
                TextView textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(20);
                convertView = textView;
            } else {
                convertView = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
            }
        }
        TextView textView = itemTextResourceId == NO_RESOURCE
                ? (TextView) convertView : convertView.findViewById(itemTextResourceId);
        CharSequence text = getItemText(index);
        // Unlike the library, which skips setting text when the id finds no text view, a missing
        // text view throws here.
        textView.setText(text == null ? "" : text);
        return convertView;
    }
}

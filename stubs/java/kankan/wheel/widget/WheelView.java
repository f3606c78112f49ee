// Stand-in for the android-wheel library's (kankan.wheel, the fork with setWheelBackground and
// setShadowColor) WheelView: a small vertical picker.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Shows visibleItems rows with the current item in the middle. Dragging moves the current item
 * one row per row height, a tap picks the tapped row, and every change of the current item is
 * passed to the changing listeners. The rows are the adapter's item views, laid out in a
 * LinearLayout that is drawn onto this view.
 */
public class WheelView extends View {

    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = 5;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private LinearLayout itemsLayout;
    private GradientDrawable topShadow, bottomShadow;
    private float lastTouchY;
    private boolean moved;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        invalidateWheel(true);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidateWheel(false);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Clamped to the adapter's items. The listeners are called only when the item changes.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) return;
        index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        if (index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
        invalidateWheel(false);
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * Colours of the fade over the top and bottom rows, from the edge towards the middle.
     */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = {start, middle, end};
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    /**
     * Rebuilds the rows from the adapter. The rows are always made anew, so there is no cache to
     * clear whatever clearCaches says.
     */
    public void invalidateWheel(boolean clearCaches) {
        itemsLayout = null;
        requestLayout();
        invalidate();
    }

    /**
     * The rows around the current item; positions outside the adapter's items get an empty row.
     */
    private LinearLayout getItemsLayout() {
        if (itemsLayout == null) {
            itemsLayout = new LinearLayout(getContext());
            itemsLayout.setOrientation(LinearLayout.VERTICAL);
            int first = currentItem - visibleItems / 2;
            for (int i = 0; i < visibleItems; i++) {
                // as the library, the adapter is asked only for its own items
                boolean inRange = viewAdapter != null && first + i >= 0 && first + i < viewAdapter.getItemsCount();
                View item = inRange ? viewAdapter.getItem(first + i, null, itemsLayout) : null;
                itemsLayout.addView(item != null ? item : new View(getContext()),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
        }
        return itemsLayout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View middle = getItemsLayout().getChildAt(visibleItems / 2);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        middle.measure(unspecified, unspecified);
        setMeasuredDimension(resolveSize(middle.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(middle.getMeasuredHeight() * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(), height = getHeight();
        LinearLayout layout = getItemsLayout();
        layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layout.layout(0, 0, width, height);
        layout.draw(canvas);
        int shadowHeight = height / Math.max(1, visibleItems);
        if (topShadow != null) {
            topShadow.setBounds(0, 0, width, shadowHeight);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, height - shadowHeight, width, height);
            bottomShadow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) return false;
        int itemHeight = Math.max(1, getHeight() / Math.max(1, visibleItems));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                moved = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the following items to the middle.
                int steps = (int) ((lastTouchY - event.getY()) / itemHeight);
                if (steps != 0) {
                    moved = true;
                    lastTouchY -= steps * itemHeight;
                    setCurrentItem(currentItem + steps);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    setCurrentItem(currentItem + (int) (event.getY() / itemHeight) - visibleItems / 2);
                }
                break;
        }
        return true;
    }
}

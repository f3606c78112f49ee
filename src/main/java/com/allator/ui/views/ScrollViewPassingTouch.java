package com.allator.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that leaves to its child view (the embedded map) the gestures that start on it, so
 * the map can be moved and zoomed inside the scrolling page.
 */
public class ScrollViewPassingTouch extends ScrollView {

    private View child;
    private boolean passing;
    private final Rect rect = new Rect();

    public ScrollViewPassingTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChild(View child) {
        this.child = child;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            passing = child != null && child.getGlobalVisibleRect(rect)
                    && rect.contains((int) ev.getRawX(), (int) ev.getRawY());
        }
        return !passing && super.onInterceptTouchEvent(ev);
    }
}

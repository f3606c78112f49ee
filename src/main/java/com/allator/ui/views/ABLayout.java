package com.allator.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allator.ui.InterchangeListener;
import com.allator.ui.utils.MapMode;

/**
 * The route panel with the fields A and B. Its owner opens it by giving it a height; an upward
 * swipe on it closes it (height 0) and tells the listener the map is back in MODE_MAP.
 */
public class ABLayout extends LinearLayout {
    private InterchangeListener<String> listener;
    private float downY;
    private final int touchSlop;

    public ABLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(InterchangeListener<String> listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return closeOnSwipeUp(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        closeOnSwipeUp(event);
        return true;
    }

    /**
     * True once the finger has moved up by more than the touch slop; the first such move closes
     * the panel.
     */
    private boolean closeOnSwipeUp(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        }
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE
                || downY - event.getY() <= touchSlop) {
            return false;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params.height != 0) {
            params.height = 0;
            setLayoutParams(params);
            listener.dataChanged(MapMode.MODE_MAP.name());
        }
        return true;
    }
}

/*
 * Draws a white filled triangle with its tip at the middle of the top edge and its base along the
 * bottom edge, filling whatever bounds the layout gives.
 */
package com.allator.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arrow of a tooltip, pointing up at the button the tip is about.
 */
public class TooltipView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private final int size;

    public TooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        size = Math.round(24 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the 24 dp default when unconstrained, takes an exact size from the
        // parent, and shrinks to a smaller at-most limit.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Rebuilt on every draw from the current size, so resizing needs no extra bookkeeping.
        arrow.reset();
        arrow.moveTo(w / 2, 0);
        arrow.lineTo(w, h);
        arrow.lineTo(0, h);
        arrow.close();
        canvas.drawPath(arrow, paint);
    }
}

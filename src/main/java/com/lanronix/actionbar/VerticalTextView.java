/*
 * A TextView that is laid out and drawn a quarter turn round: it measures and frames itself with
 * width and height swapped, then rotates the canvas when drawing.
 */
package com.lanronix.actionbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {

    public VerticalTextView(Context context) {
        super(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Draws the text rotated by 90 degrees.
    @Override
    public void draw(Canvas canvas) {
        canvas.translate(getHeight(), 0);
        canvas.rotate(90);
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specs are swapped going in and the result is swapped coming out, so text that measures
        // 200 by 40 lying flat reports 40 wide and 200 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The superclass gets the same top-left corner with width and height exchanged, so its
        // text layout keeps the flat shape.
        return super.setFrame(l, t, l + (b - t), t + (r - l));
    }
}

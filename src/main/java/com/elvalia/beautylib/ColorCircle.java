/*
 * Custom View that paints a colored disc inside a white ring and, when isSelected is true, also
 * draws an outer cyan ring. MyRecyclerView sets the fill color and isSelected and then invalidates
 * the view. The center and all radii come from the width alone, so a view shorter than 0.84 of its
 * width has its rings clipped at the bottom.
 */
package com.elvalia.beautylib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colorful circle view
 */
public class ColorCircle extends View
{
    /**
     * Fill color is set from outside, as ViewHolder.setItem does. ringPaint and
     * selectedRingPaint are fixed to white and cyan by every constructor.
     */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read only by onDraw, so changing it shows nothing until the view is invalidated.
     */
    public boolean isSelected;
    public Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint selectedRingPaint;

    public ColorCircle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ringPaint.setColor(Color.WHITE);
        selectedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedRingPaint.setColor(Color.CYAN);
    }


    public ColorCircle(Context context) 
    {
        super(context);
        ringPaint.setColor(Color.WHITE);
        selectedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedRingPaint.setColor(Color.CYAN);
    }


    public ColorCircle(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        ringPaint.setColor(Color.WHITE);
        selectedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedRingPaint.setColor(Color.CYAN);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The circles are drawn largest first with Paint's default fill style, so each smaller one
        // covers the middle of the one before and only bands remain. For a width of 100 the radii
        // are 34, 32 and 30, leaving 2-pixel cyan and white bands.
        if (isSelected) {
            canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() * 0.34f, selectedRingPaint);
        }
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() * 0.32f, ringPaint);
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, getWidth() * 0.3f, paint);
    }
}

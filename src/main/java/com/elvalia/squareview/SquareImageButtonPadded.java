/*
 * Measures an ImageButton as a square: the smaller spec size, scaled by a factor chosen from the
 * screen's aspect ratio, plus equal padding that brings the side toward a fraction of the screen's
 * shorter edge. The screen size is read once, in the constructors.
 */
package com.elvalia.squareview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.elvalia.imagesavelib.R;

/**
 * Simple {@link android.widget.ImageButton} that always has (1:1 height/width) aspect ratio.
 * The size is taken from the smaller measured dimension and the screen proportions,
 * with equal padding on all sides.
 */

public class SquareImageButtonPadded extends ImageButton {

    /**
     * Default-display size in pixels; if either is 0, onMeasure skips the aspect branches, min
     * stays 0 and padding falls back to the resource.
     */
    int screenHeight;
    int screenWidth;

    public SquareImageButtonPadded(Context context) {
        super(context);
        getDimens(context);
    }

    public SquareImageButtonPadded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getDimens(context);
    }

    public SquareImageButtonPadded(Context context, AttributeSet attrs) {
        super(context, attrs);
        getDimens(context);
    }

    @SuppressLint("NewApi")
    void getDimens(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //must return minimum calculated size
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // Spec modes are ignored, so only the sizes are compared.
        int newWidth = width;
        if (width > height) {
            newWidth = height;
        }

        float coeff = 1f;
        float preDiv = 5;
        float min = 0f;

        if (screenWidth > 0 && screenHeight > 0)
        {
            float max = (float) Math.max(screenHeight, screenWidth);
            min = (float) Math.min(screenWidth, screenHeight);

            float ratio = min/max;
            // A 1080x1920 screen gives 1080/1920 = 0.5625, below 0.5635, so preDiv 4.2 and coeff
            // 1; 1200x1920 gives 0.625 and takes the last branch.
            if (ratio < (9f/16f+0.001f)) {
                preDiv = 4.2f;
            } else if (ratio < (3f/5f+0.001f)) {
                coeff = 0.9f;
                preDiv = 4.5f;
            } else {
                coeff = 0.9f;
                preDiv = 5f;
            }
        }

        if (coeff > 1.0f) {
            coeff = 1.0f;
        }
        int newWidthScaled = (int) ((float) newWidth * coeff);

        // With min 1080, preDiv 4.2 and a 200 px side: (257.1 - 200) / 2 truncates to 28 px, so
        // the button measures 256 px; a side above about 257 px makes this negative.
        int padding = (int) ((min/preDiv - (float) newWidthScaled)/2.0f);

        if (padding<=0) {
            padding = (int) getResources().getDimension(R.dimen.square_main_square_button_padding);
        }

        // Sets the size directly without calling super; width and height are always equal.
        setMeasuredDimension(newWidthScaled+2*padding, newWidthScaled + 2*padding);
        setPadding(padding,padding,padding,padding);
    }
}

/*
 * Measures an ImageSwitcher as a square: the smaller spec size, scaled by a factor chosen from the
 * screen's aspect ratio, plus equal padding toward a fraction of the screen's shorter edge. The
 * padding is set before the final super.onMeasure, so the children are measured inside it.
 */
package com.elvalia.squareview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageSwitcher;

import com.elvalia.imagesavelib.R;

/**
 * Simple {@link android.widget.ImageSwitcher} that always has (1:1 height/width) aspect ratio.
 * The size is taken from the smaller measured dimension and the screen proportions,
 * with equal padding on all sides.
 */

public class SquareImageSwitcher extends ImageSwitcher {

    public final String TAG = "SquareImageSwitcher";

    /**
     * Default-display size in pixels, read once in the constructors; a 0 in either leaves min at 0
     * and sends onMeasure to the resource padding.
     */
    int screenHeight;
    int screenWidth;

    public SquareImageSwitcher(Context context) {
        super(context);
        getDimens(context);
    }

    public SquareImageSwitcher(Context context, AttributeSet attrs) {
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
        // Children are measured against the original specs here, and again against the square
        // below, so they fit inside its padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //make square view
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int newWidth = width;
        if (width > height) {
            newWidth = height;
        }

        float coeff = 1f;
        float preDiv = 5;
        float min = 0f;

        // Example: a 480x800 screen gives 0.6, below 0.601 but not below 0.5635, so coeff 0.9 and
        // preDiv 4.5; a 1080 px spec then shrinks to 972.
        if (screenWidth > 0 && screenHeight > 0)
        {
            float max = (float) Math.max(screenHeight, screenWidth);
            min = (float) Math.min(screenWidth, screenHeight);

            float ratio = min/max;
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

        // If the scaled side comes within 2 px of min/preDiv or passes it, the cast gives 0 or
        // less and the resource value is used; with min 480 and preDiv 4.5 that limit is about
        // 106.7 px.
        int padding = (int) ((min/preDiv - (float) newWidthScaled)/2.0f);

        if (padding<=0) {
            padding = (int) getResources().getDimension(R.dimen.square_main_square_button_padding);
        }

        // Padding must be in place before the next call, since the FrameLayout measuring inside
        // ImageSwitcher subtracts it from the exact spec when sizing children.
        setPadding(padding,padding,padding,padding);
        // EXACTLY forces both dimensions to the same value, so the final size is square whatever
        // the incoming specs were.
        int squareSpec = View.MeasureSpec.makeMeasureSpec(newWidthScaled + 2*padding, View.MeasureSpec.EXACTLY);
        super.onMeasure(squareSpec, squareSpec);
    }
}

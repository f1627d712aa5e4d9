package com.elvalia.squareview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageSwitcher;

/**
 * Simple {@link android.widget.ImageSwitcher} that always has (1:1 height/width) aspect ratio.
 * The size is derived from the screen dimensions, without padding.
 */

public class SquareImageSwitcherUnPadded extends ImageSwitcher {

    public final String TAG = "SquareSwitcherUnPadded";

    int screenHeight;
    int screenWidth;

    public SquareImageSwitcherUnPadded(Context context) {
        super(context);
        getDimens(context);
    }

    public SquareImageSwitcherUnPadded(Context context, AttributeSet attrs) {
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
        // Measures the children with the incoming specs. The switcher's own size is then set from
        // the screen alone, and the children are measured again against it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //make square view
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        float coeff = 1f;
        float min = 0f;

        if (screenWidth > 0 && screenHeight > 0)
        {
            float max = (float) Math.max(screenHeight, screenWidth);
            min = (float) Math.min(screenWidth, screenHeight);

            float ratio = min/max;
            if (!(ratio < (9f/16f+0.001f))) {
                if (ratio < (3f/5f+0.001f)) {
                    coeff = 0.9f;
                } else {
                    coeff = 0.9f;
                }
            }
        }


        // This value survives only when screenHeight is not positive. min is then still 0, so the
        // size is 0.
        int res = (int)(min/3.8434165f);

        if (screenHeight>0) {
            // On a 1080x1920 screen, portrait or landscape, this gives (1920-1080)/3.6 = 233 px.
            res = (int) ((float) Math.abs(screenHeight - screenWidth) / 3.6f);
        }

        // Both sides get the same value, which keeps the view square; no padding is set here.
        int squareSpec = View.MeasureSpec.makeMeasureSpec(res, View.MeasureSpec.EXACTLY);
        super.onMeasure(squareSpec, squareSpec);

    }
}

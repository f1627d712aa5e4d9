/*
 * Measures the square image views and switchers under different screen qualifiers. It checks that
 * the measured side comes from the screen's proportions, not from the parent's specs. It also
 * checks that a switcher's child fills the square inside the switcher's padding.
 */
package com.elvalia.squareview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SquareViewsTest {

    /**
     * The specs are an exact 50 x 80 on purpose: a width and height that are equal and different
     * from both show the view picked its own side.
     */
    private static void assertSquare(View view, int side) {
        view.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        assertEquals(side, view.getMeasuredWidth());
        assertEquals(side, view.getMeasuredHeight());
    }

    @Test
    public void measuresSquareFromTheScreenProportions() {
        // 9:16 screen: the side grows to about min/4.2 = 85
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi");
        Context context = RuntimeEnvironment.getApplication();
        // 84 comes from the 360 x 640 screen; the padded button and the padded switcher give the
        // same side.
        assertSquare(new SquareImageButtonPadded(context), 84);
        assertSquare(new SquareImageSwitcher(context, null), 84);
        assertSquare(new SquareImageSwitcherUnPadded(context), 77);

        // 4:5 screen: 90 % of the side, grown to about min/5 = 80
        RuntimeEnvironment.setQualifiers("w400dp-h500dp-mdpi");
        assertSquare(new SquareImageButtonPadded(context), 79);
        assertSquare(new SquareImageSwitcherUnPadded(context), 27);

        // landscape 16:9: the un-padded switcher keeps its portrait side
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-mdpi");
        assertSquare(new SquareImageSwitcherUnPadded(context), 77);
    }

    @Test
    public void switchersFitTheirImagesInsideTheSquare() {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi");
        Context context = RuntimeEnvironment.getApplication();
        SquareImageSwitcher padded = new SquareImageSwitcher(context, null);
        SquareImageSwitcherUnPadded unPadded = new SquareImageSwitcherUnPadded(context);
        for (ImageSwitcher switcher : new ImageSwitcher[]{padded, unPadded}) {
            ImageView image = new ImageView(context);
            switcher.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Width is exact at 360 and height is at most 640, as a parent would pass them.
            switcher.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST));
            // Inner is the measured width less the horizontal padding. The child must be measured
            // to that size both ways, so the same inset applies vertically.
            int inner = switcher.getMeasuredWidth() - switcher.getPaddingLeft() - switcher.getPaddingRight();
            assertEquals(inner, image.getMeasuredWidth());
            assertEquals(inner, image.getMeasuredHeight());
        }
    }
}

package com.elvalia.squareview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SquareViewsTest {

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
        assertSquare(new SquareImageButtonPadded(context), 84);
        assertSquare(new SquareImageSwitcher(context, null), 84);
        assertSquare(new SquareImageSwitcherUnPadded(context), 77);

        // 4:5 screen: 90 % of the side, grown to about min/5 = 80
        RuntimeEnvironment.setQualifiers("w400dp-h500dp-mdpi");
        assertSquare(new SquareImageButtonPadded(context), 79);
        assertSquare(new SquareImageSwitcherUnPadded(context), 27);
    }
}

// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView, the banner (ad service; no SDK here).
// loadAd() shows one plain placeholder line on the main looper, without any network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                TextView text = new TextView(getContext());
                text.setText(PlaceholderAd.HEADLINE);
                text.setGravity(Gravity.CENTER);
                text.setBackgroundColor(Color.LTGRAY);
                addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}

// Stand-in for the maker's cross-promotion button, whose promotions of its other apps would come
// from its server (an ad service). It reaches no network: the button shows one placeholder
// promotion, a word and a blank image, and a click opens the promoted package's store page.
package com.elvalia.promodialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

public class PromoButtonHelper {

    public static final String PLACEHOLDER_PACKAGE = "com.elvalia.promo";

    public static ButtonPromoEntity initPromoButton(Context context, String folder, TextView textView, ImageView imageView, int position) {
        ButtonPromoEntity entity = new ButtonPromoEntity(PLACEHOLDER_PACKAGE, "Apps");
        textView.setText(entity.text);
        imageView.setImageDrawable(new ColorDrawable(Color.WHITE));
        return entity;
    }

    public static void clickHandlerForPromoButton(ButtonPromoEntity entity, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + entity.packageName)));
    }
}

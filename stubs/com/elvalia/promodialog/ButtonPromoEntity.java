// Part of the PromoButtonHelper stand-in (the maker's cross-promotion of its other apps, an ad
// service): the one placeholder promotion that the button shows.
package com.elvalia.promodialog;

public class ButtonPromoEntity {
    public final String packageName;
    public final String text;

    public ButtonPromoEntity(String packageName, String text) {
        this.packageName = packageName;
        this.text = text;
    }
}

// Part of the Google Mobile Ads stand-ins (not an SDK class): the words of the one plain placeholder ad.
package com.google.android.gms.ads;

public final class PlaceholderAd {
    public static final String HEADLINE = "Ad";
    public static final String BODY = "Placeholder ad";
    public static final String CALL_TO_ACTION = "Open";

    private PlaceholderAd() {
    }
}

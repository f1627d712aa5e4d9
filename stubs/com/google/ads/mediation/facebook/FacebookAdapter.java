// Stand-in for AdMob's Facebook mediation adapter class (only its class literal is used, to key the
// network extras of an AdRequest).
package com.google.ads.mediation.facebook;

public final class FacebookAdapter {
    private FacebookAdapter() {
    }
}

// Stand-in for Facebook Audience Network's com.facebook.ads.Ad (ad service; no SDK here).
package com.facebook.ads;

public interface Ad {
}

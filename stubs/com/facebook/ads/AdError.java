// Stand-in for Facebook Audience Network's com.facebook.ads.AdError (the stand-ins never fail).
package com.facebook.ads;

public class AdError {
}

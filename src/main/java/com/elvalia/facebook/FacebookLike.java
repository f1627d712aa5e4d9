/*
 * Shows a web page in a full-screen WebView. The URL comes from a string resource, or from a fixed
 * profile page when the launching intent's "isTwitter" extra is true. The page is loaded with
 * JavaScript enabled, and a WebViewClient watches finished pages so that a page landing on the
 * login widget address sends the view back to the chosen URL.
 */
package com.elvalia.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvalia.imagesavelib.R;

/**
 * Activity that shows the Facebook or Twitter page in a WebView.
 */
public class FacebookLike extends Activity {

    /**
     * Set once in onCreate and read later by LikeWebviewClient to reload the same page.
     */
    String redirectUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        redirectUrl = getString(R.string.facebook_redirect_url);

        // Without extras the resource URL stays in place.
        if (extras != null) {
            boolean isTwitter = extras.getBoolean("isTwitter", false);
            if (isTwitter) {
                redirectUrl = "https://twitter.com/examplestudio";
            }
        }

        WebView web = new WebView(this);
        setContentView(web);

        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setSavePassword(false);
        web.getSettings().setBuiltInZoomControls(false);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        web.setHorizontalScrollBarEnabled(false);
        // An opaque dark grey in ARGB, shown behind the page while it loads.
        web.setBackgroundColor(0xFF2E2E2E);

        web.loadUrl(redirectUrl);
        web.setWebViewClient(new LikeWebviewClient());
    }

    private class LikeWebviewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("TAG", "onPageFinished url: " + url);

            // Any URL without this prefix falls through to the default handling.
            if (url.startsWith("http://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php")) {
                view.loadUrl(redirectUrl);
            } else {
                super.onPageFinished(view, url);
            }
        }
    }
}

package com.elvalia.imagesavelib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.elvalia.facebook.FacebookLike;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * The screen that opens after an image is saved (extras "imagePath", "twitter_message",
 * "should_show_ads"): it shows the saved image, shares it, opens the like page and shows the
 * banner when ads are on. Back returns to the caller.
 */
public class SaveImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_image_lib_activity);
        final Bundle extras = getIntent().getExtras();
        final String imagePath = extras.getString("imagePath");

        ((ImageView) findViewById(R.id.save_image_lib_image)).setImageBitmap(ImageUtility.decodeBitmapFromFile(imagePath, 1024));

        AdView adView = (AdView) findViewById(R.id.save_image_lib_ad_view);
        if (extras.getBoolean("should_show_ads")) {
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }

        // The image is handed out through the app's FileProvider, with the message as the text.
        findViewById(R.id.save_image_lib_share).setOnClickListener(v -> {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(imagePath));
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, extras.getString("twitter_message"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.save_image_lib_share)));
        });
        findViewById(R.id.save_image_lib_like).setOnClickListener(v -> startActivity(new Intent(this, FacebookLike.class)));
    }
}

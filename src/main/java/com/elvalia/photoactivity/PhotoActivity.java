/*
 * Base start screen: subclasses supply the layout, the view ids and the editor launch in
 * startShaderActivity(). onCreate builds the toolbar, the banner (hidden for pro users) and an
 * optional show-case that fades to the next image every few seconds until onDestroy. openGallery,
 * takePhoto and openCollage launch pickers, and onActivityResult routes each result by the request
 * code stored at launch. Single photos end up as a file path in imageLoader before the editor
 * starts. Collage picks go to makeCollage, which draws and saves the image and opens the save
 * screen itself, using the style stored by openCollage.
 */
package com.elvalia.photoactivity;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.elvalia.beauty.R;
import com.elvalia.collagelib.Utility;
import com.elvalia.common_libs.CommonLibrary;
import com.elvalia.imagesavelib.ImageUtility;
import com.elvalia.imagesavelib.SaveImageActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the start screen: it sets up the screen from the subclass's ids (content, toolbar,
 * banner, show-case); it lets the user pick a photo from the gallery or take one with the camera
 * and hands it to startShaderActivity() in imageLoader.selectedImagePath; and it makes one collage
 * image of several picked photos, saved in the app folder and shown on the save screen.
 */
public abstract class PhotoActivity extends AppCompatActivity {

    static final int COLLAGE_REQUEST_CODE = 3535;
    /**
     * Milliseconds between show-case images, used as the postDelayed delay.
     */
    static final int SHOW_CASE_INTERVAL = 3000;

    protected Context context;
    protected ImageLoader imageLoader;

    /**
     * The codes last passed to openGallery and takePhoto, -1 until then; onActivityResult matches
     * results against them, and when both are equal the camera branch wins.
     */
    private int galleryRequestCode = -1;
    private int cameraRequestCode = -1;
    /**
     * Set by openCollage and read by makeCollage when the picker returns, so they carry the
     * collage style across the trip to the picker.
     */
    private boolean collageShape;
    private boolean collageCircle;
    private AdView adView;
    private ImageSwitcher showCase;
    private Runnable showCaseRunnable;

    protected abstract int getToolbarId();

    protected abstract int getLayoutResourceId();

    protected abstract int getAdViewId();

    protected abstract void startShaderActivity();

    protected abstract int galleryFragmentContainerId();

    protected abstract boolean isShowCaseActive();

    protected abstract int getShowCaseImageViewId();

    protected abstract int[] getShowCaseImageArray();

    public abstract String getAdMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        imageLoader = new ImageLoader(this);
        setContentView(getLayoutResourceId());
        setSupportActionBar((Toolbar) findViewById(getToolbarId()));
        // the photos and collages are kept in the app folder
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        adView = (AdView) findViewById(getAdViewId());
        // Pro users get no banner; everyone else gets one ad request here.
        if (CommonLibrary.isAppPro(this)) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(new AdRequest.Builder().build());
        }

        if (isShowCaseActive()) {
            final int[] images = getShowCaseImageArray();
            showCase = (ImageSwitcher) findViewById(getShowCaseImageViewId());
            showCase.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    return new ImageView(context);
                }
            });
            showCase.setInAnimation(this, android.R.anim.fade_in);
            showCase.setOutAnimation(this, android.R.anim.fade_out);
            // Shows the first image at once. The runnable then steps the index modulo the array
            // length (with three images: 0, 1, 2, 0) and reposts itself every SHOW_CASE_INTERVAL
            // ms.
            showCase.setImageResource(images[0]);
            showCaseRunnable = new Runnable() {
                int index = 0;

                @Override
                public void run() {
                    index = (index + 1) % images.length;
                    showCase.setImageResource(images[index]);
                    showCase.postDelayed(this, SHOW_CASE_INTERVAL);
                }
            };
            showCase.postDelayed(showCaseRunnable, SHOW_CASE_INTERVAL);
        }
    }

    @Override
    protected void onDestroy() {
        if (showCase != null) {
            // Removes the self-reposting runnable, which would otherwise keep posting to the
            // destroyed view.
            showCase.removeCallbacks(showCaseRunnable);
        }
        adView.destroy();
        super.onDestroy();
    }

    public void openGallery(int requestCode) {
        galleryRequestCode = requestCode;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    public void takePhoto(int requestCode) {
        cameraRequestCode = requestCode;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes straight into cameraFile() through a FileProvider uri with write
        // permission; onActivityResult then reads that same path, not the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", cameraFile()));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The user picks several photos (one when isSingle) for one collage image: a grid, or with
     * isShape each photo inside a plain shape (a circle when isCircle, else a rounded square).
     */
    public void openCollage(boolean isShape, boolean isSingle, boolean isCircle) {
        collageShape = isShape;
        collageCircle = isCircle;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !isSingle);
        startActivityForResult(intent, COLLAGE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored here.
        if (requestCode != galleryRequestCode && requestCode != cameraRequestCode && requestCode != COLLAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            Toast.makeText(this, R.string.photo_not_picked, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean read;
        if (requestCode == COLLAGE_REQUEST_CODE) {
            read = makeCollage(pickedPhotos(data));
        } else if (requestCode == cameraRequestCode) {
            read = imageLoader.setImagePath(cameraFile().getPath());
        } else {
            // Copies the picked content into the cache file "picked" so the editor gets a plain
            // file path; each pick overwrites the previous copy.
            read = data != null && data.getData() != null && imageLoader.loadImage(data.getData(), new File(getCacheDir(), "picked"));
        }
        if (!read) {
            Toast.makeText(this, R.string.photo_not_read, Toast.LENGTH_SHORT).show();
        } else if (requestCode != COLLAGE_REQUEST_CODE) {
            startShaderActivity();
        }
    }

    private File appFolder() {
        // The folder is the external storage root followed by the directory string; mkdirs runs on
        // every call, so an existing folder is fine.
        File folder = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory));
        folder.mkdirs();
        return folder;
    }

    private File cameraFile() {
        return new File(appFolder(), "camera.jpg");
    }

    private static List<Uri> pickedPhotos(Intent data) {
        List<Uri> uris = new ArrayList<>();
        // Multiple selections come back as ClipData and a single pick as getData(); no data gives
        // an empty list, which makeCollage rejects.
        ClipData clipData = data == null ? null : data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * Draws the photos into square cells of a grid, saves the image in the app folder and shows it
     * on the save screen; false when a photo can't be read or the image can't be saved.
     */
    private boolean makeCollage(List<Uri> uris) {
        if (uris.isEmpty()) {
            return false;
        }
        // The grid is the smallest near-square one that fits: for 5 photos, columns = ceil(sqrt 5)
        // = 3 and rows = (5 + 2) / 3 = 2. If the size helper gave 900, each cell would be 300 px
        // with a 7 px margin, and the image 900x600.
        int columns = (int) Math.ceil(Math.sqrt(uris.size()));
        int rows = (uris.size() + columns - 1) / columns;
        int cell = Utility.maxSizeForDimension(this, 1, 950f) / columns;
        int margin = cell / 40;
        Bitmap collage = Bitmap.createBitmap(cell * columns, cell * rows, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < uris.size(); i++) {
            File file = new File(getCacheDir(), "collage_" + i);
            // Each photo is copied to its own cache file and decoded to at most twice the cell
            // size, so its square crop is drawn scaled down; any unreadable photo aborts the whole
            // collage.
            Bitmap photo = imageLoader.copy(uris.get(i), file) ? ImageUtility.decodeBitmapFromFile(file.getPath(), 2 * cell) : null;
            if (photo == null) {
                collage.recycle();
                return false;
            }
            // Cells are filled row by row: photo 4 of a 3-column grid lands at column 1, row 1,
            // i.e. (300, 300).
            int x = (i % columns) * cell, y = (i / columns) * cell;
            RectF dst = new RectF(x + margin, y + margin, x + cell - margin, y + cell - margin);
            int side = Math.min(photo.getWidth(), photo.getHeight());
            // Centre square crop: a 2000x1500 photo gives side 1500, left 250, top 0.
            int left = (photo.getWidth() - side) / 2, top = (photo.getHeight() - side) / 2;
            // save and restore keep each cell's clip path from limiting the cells drawn after it.
            canvas.save();
            if (collageShape) {
                Path shape = new Path();
                if (collageCircle) {
                    shape.addOval(dst, Path.Direction.CW);
                } else {
                    shape.addRoundRect(dst, cell / 8f, cell / 8f, Path.Direction.CW);
                }
                canvas.clipPath(shape);
            }
            canvas.drawBitmap(photo, new Rect(left, top, left + side, top + side), dst, paint);
            canvas.restore();
            // Each photo is recycled once drawn, so only one decoded photo is held at a time.
            photo.recycle();
        }

        // The timestamp gives every collage its own file name.
        File collageFile = new File(appFolder(), "collage_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(collageFile)) {
            collage.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            // The collage bitmap is recycled whether or not the JPEG write succeeded.
            collage.recycle();
        }
        Intent intent = new Intent(this, SaveImageActivity.class);
        intent.putExtra("imagePath", collageFile.getPath());
        intent.putExtra("folder", getString(R.string.directory));
        // The save screen shows its banner only for non-pro users.
        intent.putExtra("should_show_ads", !CommonLibrary.isAppPro(this));
        startActivity(intent);
        return true;
    }
}

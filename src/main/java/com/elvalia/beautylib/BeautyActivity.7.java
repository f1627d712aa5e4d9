package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRendererImage;
import com.elvalia.facearlib.renderer.UlsMaskTryOnImage;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Hosts the background edits for BeautyView. Most tasks first repaint sessionCanvas from
 * savedSessionBitmap, so each run starts from the saved image and replaces the previous result
 * rather than stacking on it.
 */
public class BeautyActivity extends AppCompatActivity {
    boolean isAcneDetecting = false;
    ProgressDialog progressDialog;
    ProgressDialog acneDialog;
    boolean reloadProgressAcne = false;
    boolean isMouthOpen = true;
    BeautyView beautyView;

    int selectedBlushColorIndex;
    int selectedLipColorIndex;

    int[] faceRect;

    public class BlushTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public BlushTask(BeautyView _bv) {
            bv = _bv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null blushDrawPaint means the blush layers were never prepared, so the run leaves
            // the session untouched.
            if (bv.blushDrawPaint != null) {
                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

                // The slider value is scaled to a paint alpha, e.g. progress 40 gives 240;
                // setAlpha expects 0 to 255.
                bv.blushDrawPaint.setAlpha(bv.progress * 6);

                // Holds the base image pixels under the left blush rectangle; the getPixels calls
                // below use the rectangle width as stride.
                int[] tmpBlushPix = new int[bv.leftBlushRect.width() * bv.leftBlushRect.height()];
                bv.blushPaint.setColor(BeautyHelper.colorPaletteBlush[selectedBlushColorIndex]);
                bv.leftBlushCanvas.drawPath(bv.leftBlushPath, bv.blushPaint);

                bv.savedSessionBitmap.getPixels(tmpBlushPix, 0, bv.leftBlushRect.width(), bv.leftBlushRect.left, bv.leftBlushRect.top, bv.leftBlushRect.width(), bv.leftBlushRect.height());
                bv.leftBlushBitmap.getPixels(bv.leftBlushPix, 0, bv.leftBlushRect.width(), 0, 0, bv.leftBlushRect.width(), bv.leftBlushRect.height());

                // Soft-light blends the blush layer against the base pixels; the result lands in
                // leftBlushPix and is written back into the layer bitmap.
                BeautyHelper.colorBlendSoftLight(tmpBlushPix, bv.leftBlushPix);
                bv.leftBlushBitmap.setPixels(bv.leftBlushPix, 0, bv.leftBlushRect.width(), 0, 0, bv.leftBlushRect.width(), bv.leftBlushRect.height());

                if (bv.leftBlushBitmap != null && !bv.leftBlushBitmap.isRecycled()) {
                    beautyView.sessionCanvas.drawBitmap(beautyView.leftBlushBitmap, beautyView.leftBlushRect.left, beautyView.leftBlushRect.top, bv.blushDrawPaint);
                    // After compositing, the zeroed buffer clears the blush layer to fully
                    // transparent, so the next drawPath starts from an empty layer.
                    for (int i = 0; i < tmpBlushPix.length; i++) {
                        tmpBlushPix[i] = 0;
                    }
                    bv.leftBlushBitmap.setPixels(tmpBlushPix, 0, bv.leftBlushRect.width(), 0, 0, bv.leftBlushRect.width(), bv.leftBlushRect.height());

                    // The right cheek repeats the left steps with its own rectangle and buffers,
                    // and runs only when the left layer was usable.
                    tmpBlushPix = new int[bv.rightBlushRect.width() * bv.rightBlushRect.height()];
                    bv.rightBlushCanvas.drawPath(bv.rightBlushPath, bv.blushPaint);
                    bv.savedSessionBitmap.getPixels(tmpBlushPix, 0, bv.rightBlushRect.width(), bv.rightBlushRect.left, bv.rightBlushRect.top, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    bv.rightBlushBitmap.getPixels(bv.rightBlushPix, 0, bv.rightBlushRect.width(), 0, 0, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    BeautyHelper.colorBlendSoftLight(tmpBlushPix, bv.rightBlushPix);
                    bv.rightBlushBitmap.setPixels(bv.rightBlushPix, 0, bv.rightBlushRect.width(), 0, 0, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    if (bv.rightBlushBitmap != null && !bv.rightBlushBitmap.isRecycled()) {
                        beautyView.sessionCanvas.drawBitmap(beautyView.rightBlushBitmap, beautyView.rightBlushRect.left, beautyView.rightBlushRect.top, bv.blushDrawPaint);
                        for (int i = 0; i < tmpBlushPix.length; i++) {
                            tmpBlushPix[i] = 0;
                        }
                        bv.rightBlushBitmap.setPixels(tmpBlushPix, 0, bv.rightBlushRect.width(), 0, 0, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Dismissal happens in onPostExecute on the UI thread.
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                // dismiss can throw when the dialog's window is no longer attached, for example
                // after the activity went away, so the failure is only logged.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class TeethTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public TeethTask(BeautyView _bv) {
            bv = _bv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (bv.teethDrawPaint != null) {
                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, bv.paintBtm);

                // Teeth use a smaller scale than blush and lips, e.g. progress 40 gives alpha 160.
                bv.teethDrawPaint.setAlpha(bv.progress * 4);

                if (bv.teethBitmap != null && !bv.teethBitmap.isRecycled()) {
                    bv.sessionCanvas.drawBitmap(bv.teethBitmap, bv.teethRect.left, bv.teethRect.top, bv.teethDrawPaint);
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class LipColorTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public LipColorTask(BeautyView _bv) {
            bv = _bv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (bv.outerLipPaint != null && bv.outLipPath != null) {
                bv.outerLipPaint.setColor(BeautyHelper.colorPaletteLip[selectedLipColorIndex]);
                bv.lipCanvas.drawPath(bv.outLipPath, bv.outerLipPaint);

                // The inner lip path is painted with its own paint only while the mouth is open;
                // with a closed mouth the inner region is not painted over the outer shape.
                if (isMouthOpen)
                    bv.lipCanvas.drawPath(bv.inLipPath, bv.innerLipPaint);

                int[] src = new int[bv.lipRect.width() * bv.lipRect.height()];
                bv.lipMaskBitmap.getPixels(src, 0, bv.lipRect.width(), 0, 0, bv.lipRect.width(), bv.lipRect.height());

                // Multiplies the lip pixels into the painted mask; the tinted result is kept in
                // src and written back to the mask bitmap.
                BeautyHelper.colorBlendMultiply(bv.lipPixels, src);

                bv.lipMaskBitmap.setPixels(src, 0, bv.lipRect.width(), 0, 0, bv.lipRect.width(), bv.lipRect.height());

                // The session is reset only after the mask is built; the mask is made from
                // lipCanvas and lipPixels, not from the session.
                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, bv.paintBtm);

                bv.lipDrawPaint.setAlpha(bv.progress * 6);

                if (bv.lipMaskBitmap != null && !bv.lipMaskBitmap.isRecycled()) {
                    bv.sessionCanvas.drawBitmap(bv.lipMaskBitmap, bv.lipRect.left, bv.lipRect.top, bv.lipDrawPaint);
                    // Clearing the mask afterwards lets the next run repaint the lip paths on a
                    // transparent layer.
                    for (int i = 0; i < src.length; i++) {
                        src[i] = 0;
                    }
                    bv.lipMaskBitmap.setPixels(src, 0, bv.lipRect.width(), 0, 0, bv.lipRect.width(), bv.lipRect.height());
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class SlimFaceTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public SlimFaceTask(BeautyView _bv) {
            bv = _bv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Crops the face area from the saved copy, so slimming always starts from the
            // unslimmed face.
            Bitmap tmp = Bitmap.createBitmap(bv.savedSessionBitmap, bv.faceRect.left, bv.faceRect.top, bv.faceRect.width(), bv.faceRect.height());

            if (bv.fwf.getInLines() != null && bv.fwf.getOutLines() != null) {
                // Filters the crop in place and pastes it back at the face rectangle's offset.
                bv.fwf.filter(tmp, bv.faceRect.width(), bv.faceRect.height());

                if (tmp != null && !tmp.isRecycled()) {
                    bv.sessionCanvas.drawBitmap(tmp, bv.faceRect.left, bv.faceRect.top, null);
                    tmp.recycle();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // The shared dialog's message is swapped here and restored in onPostExecute, since the
            // other tasks show the same dialog.
            progressDialog.setMessage(getString(R.string.slimming));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressDialog.setMessage(getString(R.string.pleaseWait));
            }
        }
    }

    public class DarkCircleTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public DarkCircleTask(BeautyView _bv) {
            bv = _bv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);
            // The right eye bag is processed only when the left one returned a usable bitmap.
            Bitmap tmp = BeautyHelper.removeDarkCircles(bv.tmpCanvas, bv.leftEyeBag, bv.leftEyeBagPath, bv.mPaintPath, bv.mRectPaint, bv.progress);
            if (tmp != null && !tmp.isRecycled()) {
                bv.sessionCanvas.drawBitmap(tmp, bv.leftRectBag.left, bv.leftRectBag.top, null);
                tmp = BeautyHelper.removeDarkCircles(bv.tmpCanvas, bv.rightEyeBag, bv.rightEyeBagPath, bv.mPaintPath, bv.mRectPaint, bv.progress);
                if (tmp != null && !tmp.isRecycled()) {
                    bv.sessionCanvas.drawBitmap(tmp, bv.rightRectBag.left, bv.rightRectBag.top, null);
                    tmp.recycle();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class BrightenEyeTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public BrightenEyeTask(BeautyView _bv) {
            bv = _bv;
        }

        @Override
        protected Void doInBackground(Void... params) {
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

            // Each eye is skipped on its own when its path is null; brightening uses twice the
            // slider value.
            if (bv.leftEyePath != null)
                BeautyHelper.brightenEyes(
                        bv.sessionCanvas,
                        bv.tmpCanvas,
                        bv.savedSessionBitmap,
                        bv.leftEyePath,
                        bv.leftRectBright,
                        bv.mPaintPath,
                        bv.mRectPaint,
                        bv.paintBtm,
                        bv.progress * 2);

            if (bv.rightEyePath != null)
                BeautyHelper.brightenEyes(
                        bv.sessionCanvas,
                        bv.tmpCanvas,
                        bv.savedSessionBitmap,
                        bv.rightEyePath,
                        bv.rightRectBright,
                        bv.mPaintPath,
                        bv.mRectPaint,
                        bv.paintBtm,
                        bv.progress * 2);

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class BeautyTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;
        Bitmap srcBitmap;

        public BeautyTask(BeautyView _bv, Bitmap source) {
            bv = _bv;
            srcBitmap = source;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and shows no dialog; it only prepares the face AR image
            // pipeline.
            removeDarkCircles(bv.leftEyeLandmarks, bv.rightEyeLandmarks, srcBitmap, new Rect(), bv.sessionCanvas, 15);

            if (bv.sessionBitmap != null) {
                // The current session image becomes the texture before the adjustments and the
                // draw request below.
                UlsMaskTryOnImage.updateTexture(bv.sessionBitmap);
            }

            // Fixed smoothing level 4, with eye, mouth and nose size changes set to 0.
            UlsFaceAR.adjustSmoothLevelImage(4);
            UlsFaceAR.adjustEyeSizeImage(0.0f);
            UlsFaceAR.adjustMouthSizeImage(0.0f);
            UlsFaceAR.adjustNoseSizeImage(0.0f);
            UlsMaskTryOnImage.getCameraFrame();
            // Asks the render thread to redraw with the new settings.
            UlsRendererImage.mRenderThread.getHandler().sendDraw();

            return null;
        }
    }

    public class AcneTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;
        Bitmap srcBitmap;
        String message;

        public AcneTask(BeautyView _bv, Bitmap source, String msg) {
            bv = _bv;
            srcBitmap = source;
            message = msg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            System.out.println(message + " in");
            // An absent or empty face rectangle skips all work; w * h would give zero-length
            // arrays.
            if (bv.faceRect != null && bv.faceRect.width() != 0 && bv.faceRect.height() != 0) {
                int w = bv.faceRect.width();
                int h = bv.faceRect.height();

                int[] srcPixels = new int[w * h];
                srcBitmap.getPixels(srcPixels, 0, w, bv.faceRect.left, bv.faceRect.top, w, h);

                // Same config as the source, so the face crop can be drawn into it unchanged.
                Bitmap healBitmap = Bitmap.createBitmap(w, h, srcBitmap.getConfig());
                if (healBitmap != null&&!healBitmap.isRecycled()) {
                    Canvas c = new Canvas(healBitmap);
                    if (srcBitmap != null && !srcBitmap.isRecycled()) {

                        c.drawBitmap(srcBitmap, bv.faceRect, new Rect(0, 0, w, h), null);

                    // A cancelled task skips the expensive skin and detail steps.
                    if (!isCancelled()) {
                        System.out.println("Girdi");
                        System.out.println("1");
                        BeautyHelper.getSkinRegionMap(healBitmap, srcPixels, bv.faceRect, bv.leftEyeLandmarks, bv.rightEyeLandmarks);
                        // Re-reads the face pixels, replacing whatever getSkinRegionMap left in
                        // srcPixels before the detail map is built.
                        srcBitmap.getPixels(srcPixels, 0, w, bv.faceRect.left, bv.faceRect.top, w, h);

                        System.out.println("2");

                        System.out.println("cikti");
                        int[] healPixels = new int[w * h];
                        healBitmap.getPixels(healPixels, 0, w, 0, 0, w, h);

                        BeautyJNI.generateDetailMapArray(healPixels, srcPixels);
                        // RGB_565 uses 2 bytes per pixel, e.g. a 300x400 face gives getRowBytes()
                        // 600 and a 240000-byte mapping below.
                        bv.detailBitmapAcne = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        bv.detailBitmapAcne.setPixels(healPixels, 0, w, 0, 0, w, h);

                        // Keep the detail map in a memory-mapped temp file and free the bitmap
                        try {
                            File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp");
                            if (file.exists()) {
                                file.delete();
                                file.createNewFile();
                            }
                            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                            FileChannel channel = randomAccessFile.getChannel();
                            // The mapping covers exactly rowBytes * h, which is the size
                            // copyPixelsToBuffer writes.
                            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, bv.detailBitmapAcne.getRowBytes() * h);
                            bv.detailBitmapAcne.copyPixelsToBuffer(map);
                            // If any step above throws before this line, the bitmap stays live;
                            // onPostExecute then uses it directly instead of reloading it from the
                            // buffer.
                            bv.detailBitmapAcne.recycle();
                            channel.close();
                            randomAccessFile.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        healBitmap.recycle();
                    }
                    System.out.println(message + " out");

                }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Marks detection as running; it is cleared only in onPostExecute of a task that was
            // not cancelled.
            isAcneDetecting = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                // Redraws only when a refresh was requested while detection ran, then clears that
                // request.
                if (reloadProgressAcne) {
                    // The detail bitmap is normally recycled after being stored in the file, so it
                    // is reloaded from there first.
                    if (bv.detailBitmapAcne.isRecycled())
                        bv.getAcneBitmapFromBuffer();
                    bv.drawAutoAcne();
                    bv.applyFilter();
                    bv.invalidate();
                    reloadProgressAcne = false;
                }

                isAcneDetecting = false;
                if (acneDialog.isShowing()) {
                    try {
                        acneDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Asks the media scanner to index one file: it connects on construction, scans once connected
     * and disconnects when the scan completes.
     */
    final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConn;
        private String mFilename;
        private String mMimetype;

        public MyMediaScannerConnectionClient (Context ctx, File file, String mimetype) {
            mFilename = file.getAbsolutePath();
            mConn = new MediaScannerConnection(ctx, this);
            mConn.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mConn.scanFile(mFilename, mMimetype);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Each client makes a single scan, so the connection is released here.
            mConn.disconnect();
        }
    }
}

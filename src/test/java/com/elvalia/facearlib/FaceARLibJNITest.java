/*
 * Round-trips a PNG through FaceARLibJNI's native matrix handle. A 3x2 frame is written to a
 * temporary file, loaded with initMat into a handle from createMat, and read back with getMatBytes
 * to check the size, channel order and alpha. Loading a file that does not exist must fail, and
 * deleteMat then frees the handle.
 */
package com.elvalia.facearlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceARLibJNITest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void matFromPngGivesItsSizeAndRgbaBytes() throws Exception {
        Bitmap frame = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF112233);
        // Every pixel is 0xFF112233 except (2,1), which is fully transparent; that pixel is number
        // 5 in row-major order.
        frame.setPixel(2, 1, 0x00000000);
        File png = folder.newFile("mask1.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        long mat = FaceARLibJNI.createMat();
        int[] size = new int[2];
        assertTrue(FaceARLibJNI.initMat(png.getPath(), mat, size));
        assertArrayEquals(new int[]{3, 2}, size);
        // The buffer is twice the 24 bytes requested, and the return value of 24 shows that four
        // bytes per pixel were copied.
        byte[] bytes = new byte[3 * 2 * 4 * 2];
        assertEquals(24, FaceARLibJNI.getMatBytes(mat, 0, 0, 3 * 2 * 4, bytes));
        // The first pixel reads as R, G, B, A, so the matrix holds RGBA order.
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, (byte) 0xFF}, Arrays.copyOfRange(bytes, 0, 4));
        // Byte 5 * 4 + 3 is the alpha of pixel 5, which must read 0.
        assertEquals(0, bytes[5 * 4 + 3]);

        // mask2.png was never created, so initMat must return false on the handle already in use.
        assertFalse(FaceARLibJNI.initMat(new File(folder.getRoot(), "mask2.png").getPath(), mat, size));
        FaceARLibJNI.deleteMat(mat);
    }
}

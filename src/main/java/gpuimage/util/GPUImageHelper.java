package gpuimage.util;

import android.content.Context;
import android.opengl.GLES20;

import gpuimage.GPUImageBeautyFilter;
import gpuimage.GPUImageExternalFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The filters and GL buffers the render threads share. The filters are made at class load
 * without any GL call, because the UI sets their strengths before a render thread exists; their
 * programs are built by gpuImageOnSurfaceChanged on the render thread.
 */
public class GPUImageHelper {

    /** Live camera beautify filter. */
    public static GPUImageBeautyFilter beautifyFilter = new GPUImageBeautyFilter();
    /** Still-image beautify filter. */
    public static GPUImageBeautyFilter beautifyFilterImage = new GPUImageBeautyFilter();
    /** Live camera tone curve; replaced when a new curve is loaded. */
    public static volatile GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
    /** Live camera input: the SurfaceTexture's OES texture into a framebuffer. */
    public static GPUImageExternalFilter cameraInputFilter = new GPUImageExternalFilter();

    public static int[] mFrameBuffers = null;
    public static int[] mFrameBufferTextures = null;
    public static int mFrameWidth = -1;
    public static int mFrameHeight = -1;

    private static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] CUBE_FLIP = {-1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f};

    /** Full-screen quad, upside down: glReadPixels then yields an upright bitmap. */
    public static final FloatBuffer mGLCubeBuffer_0_Flip = floatBuffer(CUBE_FLIP);
    /** Full-screen quad, upright on screen. */
    public static final FloatBuffer mGLCubeBuffer_0_NoFlip = floatBuffer(CUBE);
    /** Texture coordinates without rotation (t = 0 is the image's first row). */
    public static final FloatBuffer mGLTextureBuffer = floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }

    /**
     * Needs the render thread's GL context: builds every filter's program in it, sets the output
     * size and makes two framebuffers of width x height.
     */
    public static void gpuImageOnSurfaceChanged(int width, int height) {
        GPUImageFilter[] filters = {beautifyFilter, beautifyFilterImage, toneCurveFilter, cameraInputFilter};
        for (GPUImageFilter filter : filters) {
            initFilter(filter);
            filter.onOutputSizeChanged(width, height);
        }
        createFrameBuffers(width, height);
    }

    /**
     * Builds the filter's program in the current context, also when it was built before in an
     * earlier render thread's context.
     */
    public static void initFilter(GPUImageFilter filter) {
        if (filter.isInitialized()) {
            filter.onInit();
            filter.onInitialized();
        } else {
            filter.ifNeedInit();
        }
    }

    private static void createFrameBuffers(int width, int height) {
        mFrameBuffers = new int[2];
        mFrameBufferTextures = new int[2];
        for (int i = 0; i < 2; i++) {
            GLES20.glGenFramebuffers(1, mFrameBuffers, i);
            GLES20.glGenTextures(1, mFrameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        mFrameWidth = width;
        mFrameHeight = height;
    }
}

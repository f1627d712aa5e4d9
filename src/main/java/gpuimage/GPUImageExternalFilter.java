/*
 * Draws a SurfaceTexture's external OES texture into whatever framebuffer is bound, multiplying
 * the texture coordinates by a 4x4 transform in the vertex shader. onInit looks up the transform
 * uniform once the base class has built the program. onDrawExternal copies the caller's matrix
 * into a field, binds the OES texture on unit 0 and runs the base draw. During that draw the base
 * class calls onDrawArraysPre, which uploads the stored matrix and points the sampler at unit 0.
 */
package gpuimage;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Copies the camera's external OES texture (a SurfaceTexture) into the current framebuffer,
 * applying the SurfaceTexture's transform matrix.
 */
public class GPUImageExternalFilter extends GPUImageFilter {
    /**
     * Each vec4 texture coordinate is multiplied by textureTransform, and only its xy is passed on
     * to the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 textureTransform;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n" +
            "}";

    /**
     * The extension directive and samplerExternalOES are needed to sample a
     * GL_TEXTURE_EXTERNAL_OES texture, which a plain sampler2D cannot read.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Only valid for the program built in the current GL context, so it must be looked up again
     * whenever onInit rebuilds the program.
     */
    private int textureTransformLocation;
    /**
     * Column-major 4x4 matrix; onDrawExternal overwrites it before every draw.
     */
    private final float[] textureTransform = new float[16];

    public GPUImageExternalFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        android.opengl.Matrix.setIdentityM(textureTransform, 0);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Must run after super.onInit, which creates the program this location is read from.
        textureTransformLocation = GLES20.glGetUniformLocation(getProgram(), "textureTransform");
    }

    /** Draws the OES texture oesTexture with the SurfaceTexture's matrix. */
    public void onDrawExternal(int oesTexture, float[] transform, java.nio.FloatBuffer cube, java.nio.FloatBuffer texture) {
        // transform needs at least 16 elements, or arraycopy throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(transform, 0, textureTransform, 0, 16);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 matches the sampler unit that onDrawArraysPre sets.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        // NO_TEXTURE keeps the base class from binding the id as a 2D texture.
        onDraw(OpenGlUtils.NO_TEXTURE, cube, texture);
        // Leaves no OES texture bound on unit 0 once the draw is done.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    protected void onDrawArraysPre() {
        // transpose must be false in OpenGL ES 2.0, and the stored matrix is already column-major.
        GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, textureTransform, 0);
        GLES20.glUniform1i(getUniformTexture(), 0);
    }
}

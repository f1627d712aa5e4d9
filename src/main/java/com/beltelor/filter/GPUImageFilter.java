/*
 * Holds three pairs of GLSL vertex and fragment sources: a main pair that samples an external OES
 * texture through a texture-coordinate matrix, a mask pair that samples a plain 2D texture and
 * scales its color, and a glasses pair. Null or empty constructor arguments fall back to the
 * defaults, and getters expose the result. init(program) runs the onInit and onInitialized hooks
 * in that order, and the protected setters upload uniforms for subclasses.
 */
package com.beltelor.filter;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;

public class GPUImageFilter {
    String vertexShader;
    String vertexShaderMask;
    String vertexShaderGlasses;
    String fragmentShader;
    String fragmentShaderMask;
    String fragmentShaderGlasses;

    /**
     * Main vertex shader: textureCoord is widened to (x, y, 0, 1), multiplied by textureMatrix and
     * cut back to xy, while position is multiplied by matrix.
     */
    public static final String NO_FILTER_VERTEX_SHADER =
            "precision highp float;\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 textureCoord;\n" +
            "uniform mat4 matrix;\n" +
            "uniform mat4 textureMatrix;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "  textureCoordinate = (textureMatrix * vec4(textureCoord.x, textureCoord.y, 0.0, 1.0)).xy;\n" +
            "  gl_Position = matrix * position; \n" +
            "}";

    /**
     * The mask shader passes textureCoord through unchanged, so it has no textureMatrix uniform to
     * set.
     */
    public static final String NO_FILTER_VERTEX_SHADER_MASK =
        "attribute highp vec4 position;\n" +
        "attribute highp vec2 textureCoord;\n" +
        "varying highp vec2 textureCoordinate;\n" +
        "uniform highp mat4 matrix; \n" +
        "void main() {\n" +
        "  gl_Position = matrix * position;\n" +
        "  textureCoordinate = textureCoord;\n" +
        "}";

    public static final String NO_FILTER_VERTEX_SHADER_GLASSES =
        "";

    /**
     * samplerExternalOES needs the extension line to come first, and the texture bound to
     * inputImageTexture must be an external OES texture, not a plain 2D one.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Only RGB is scaled and alpha is kept: with scaling 0.5, a texel (0.8, 0.4, 0.2, 1.0) becomes
     * (0.4, 0.2, 0.1, 1.0).
     */
    public static final String NO_FILTER_FRAGMENT_SHADER_MASK =
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float scaling;\n" +
            "void main() {\n" +
            "  gl_FragColor = vec4(vec3(scaling),1.)*texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    public static final String NO_FILTER_FRAGMENT_SHADER_GLASSES =
        "";

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_VERTEX_SHADER_MASK, NO_FILTER_VERTEX_SHADER_GLASSES, NO_FILTER_FRAGMENT_SHADER, NO_FILTER_FRAGMENT_SHADER_MASK, NO_FILTER_FRAGMENT_SHADER_GLASSES);
    }

    public GPUImageFilter(String fragmentShader, String fragmentShaderMask, String fragmentShaderGlasses) {
        this(NO_FILTER_VERTEX_SHADER,NO_FILTER_VERTEX_SHADER_MASK, NO_FILTER_VERTEX_SHADER_GLASSES, fragmentShader, fragmentShaderMask, fragmentShaderGlasses);
    }

    /**
     * TextUtils.isEmpty treats null and empty alike, so either one picks the matching default
     * instead of storing a null source.
     */
    public GPUImageFilter(String vertexShader, String vertexShaderMask, String vertexShaderGlasses, String fragmentShader, String fragmentShaderMask, String fragmentShaderGlasses) {
        this.vertexShader = TextUtils.isEmpty(vertexShader) ? NO_FILTER_VERTEX_SHADER : vertexShader;
        this.vertexShaderMask = TextUtils.isEmpty(vertexShaderMask) ? NO_FILTER_VERTEX_SHADER_MASK : vertexShaderMask;
        this.vertexShaderGlasses = TextUtils.isEmpty(vertexShaderGlasses) ? NO_FILTER_VERTEX_SHADER_GLASSES : vertexShaderGlasses;
        this.fragmentShader = TextUtils.isEmpty(fragmentShader) ? NO_FILTER_FRAGMENT_SHADER : fragmentShader;
        this.fragmentShaderMask = TextUtils.isEmpty(fragmentShaderMask) ? NO_FILTER_FRAGMENT_SHADER_MASK : fragmentShaderMask;
        this.fragmentShaderGlasses = TextUtils.isEmpty(fragmentShaderGlasses) ? NO_FILTER_FRAGMENT_SHADER_GLASSES : fragmentShaderGlasses;
    }

    public GPUImageFilter(Context mContext, String fragmentShader, String fragmentShaderMask, String fragmentShaderGlasses) {
        this(NO_FILTER_VERTEX_SHADER,NO_FILTER_VERTEX_SHADER_MASK, NO_FILTER_VERTEX_SHADER_GLASSES, fragmentShader, fragmentShaderMask, fragmentShaderGlasses);
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public String getFragmentShaderMask() {
        return fragmentShaderMask;
    }

    public String getFragmentShaderGlasses() {
        return fragmentShaderGlasses;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getVertexShaderMask() {
        return vertexShaderMask;
    }

    public String getVertexShaderGlasses() {
        return vertexShaderGlasses;
    }

    /**
     * Final, so overrides cannot change the order: onInit always runs before onInitialized with
     * the same program handle.
     */
    public final void init(int program) {
        onInit(program);
        onInitialized();
    }

    /**
     * Empty by default; an override gets the program handle passed to init, for example to look up
     * uniform locations with glGetUniformLocation.
     */
    public void onInit(int program) {

    }

    public void onInitialized() {

    }

    public void onDrawArraysPre() {
    }

    /**
     * glUniform1f writes into the program currently in use on the calling thread's GL context, so
     * the location must belong to that program.
     */
    protected void setFloat(final int location, final float floatValue) {
        GLES20.glUniform1f(location, floatValue);
    }

    /**
     * Uploads one 4x4 matrix, untransposed, as 16 column-major floats from index 0.
     */
    protected void setUniformMatrix4f(final int location, final float[] matrix) {
        GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
    }

}

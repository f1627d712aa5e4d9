/*
 * Runs one fragment shader that warps the sampling coordinate to reshape a face, then optionally
 * smooths the sampled colour. Callers on any thread store landmarks, radii and strengths through
 * the setters into volatile fields, and each array is replaced with a copy. onInit looks up every
 * uniform location once the program is linked. onDrawArraysPre uploads all stored values before
 * each draw, so a change shows on the next frame. With faceCount 0 the shader skips all reshaping,
 * and only smoothing can apply.
 */
package gpuimage;

import android.opengl.GLES20;

import java.util.Arrays;

/**
 * Face beautify filter: eye enlarging, nose, mouth, face-thinness and chin reshaping around the
 * landmarks the render threads hand it, plus skin smoothing (levels 0..5). Landmarks are
 * normalised to 0..1 in texture space; -100 marks a missing point. Setters only store values, so
 * they may be called from any thread, before GL exists; the values reach the shader on the next
 * draw.
 */
public class GPUImageBeautyFilter extends GPUImageFilter {

    /**
     * Each warp maps an output coordinate to the place it samples from, applied in turn for eyes,
     * nose, mouth, face sides and chin before one texture read. bulge uses k = 1 - strength * (1 -
     * d²/r²): with strength 0.5 the centre samples halfway to c, magnifying about 2x, and k
     * reaches 1 at the rim, so there is no seam. shift displaces the sample by (target - c) times
     * ratio², where ratio falls from r²/(r² + |m|²) at c to 0 at the rim. Distances are taken with
     * x multiplied by aspectRatio.
     */
    private static final String BEAUTY_FRAGMENT_SHADER =
            "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float faceCount;\n" +
            "uniform float aspectRatio;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform vec2 eyeLeft; uniform vec2 eyeRight; uniform vec2 eyeRadius; uniform float eyeStrength;\n" +
            "uniform vec2 noseMiddle; uniform vec2 noseLeft; uniform vec2 noseRight; uniform vec2 noseRadius; uniform float noseStrength;\n" +
            "uniform vec2 mouthL; uniform vec2 mouthLM; uniform vec2 mouthM; uniform vec2 mouthRM; uniform vec2 mouthR; uniform float mouthStrength;\n" +
            "uniform vec2 faceLeft; uniform vec2 faceRight; uniform float faceRadius; uniform float faceStrength;\n" +
            "uniform vec2 chinBottom; uniform vec2 chinTop; uniform float chinRadius; uniform float chinStrength;\n" +
            "uniform float smoothLevel;\n" +
            // distances are measured with x stretched by the aspect ratio
            "vec2 sp(vec2 p) { return vec2(p.x * aspectRatio, p.y); }\n" +
            "bool valid(vec2 p) { return p.x > -50.0 && p.y > -50.0; }\n" +
            // scales the disc around c; strength > 0 enlarges
            "vec2 bulge(vec2 uv, vec2 c, float radius, float strength) {\n" +
            "  if (!valid(c) || radius <= 0.0 || strength == 0.0) return uv;\n" +
            "  float dist = length(sp(uv) - sp(c));\n" +
            "  if (dist >= radius) return uv;\n" +
            "  float k = 1.0 - strength * (1.0 - dist * dist / (radius * radius));\n" +
            "  return c + (uv - c) * k;\n" +
            "}\n" +
            // moves the disc around c towards target (local translation warp)
            "vec2 shift(vec2 uv, vec2 c, vec2 target, float radius) {\n" +
            "  if (!valid(c) || !valid(target) || radius <= 0.0) return uv;\n" +
            "  vec2 m = sp(target) - sp(c);\n" +
            "  vec2 d = sp(uv) - sp(c);\n" +
            "  float r2 = radius * radius;\n" +
            "  float d2 = dot(d, d);\n" +
            "  if (d2 >= r2) return uv;\n" +
            "  float ratio = (r2 - d2) / (r2 - d2 + dot(m, m));\n" +
            "  return uv - (target - c) * ratio * ratio;\n" +
            "}\n" +
            "void main() {\n" +
            "  vec2 uv = textureCoordinate;\n" +
            "  if (faceCount > 0.0) {\n" +
            "    uv = bulge(uv, eyeLeft, eyeRadius.x * aspectRatio, eyeStrength);\n" +
            "    uv = bulge(uv, eyeRight, eyeRadius.y * aspectRatio, eyeStrength);\n" +
            "    if (valid(noseMiddle)) {\n" +
            "      uv = shift(uv, noseLeft, noseLeft + (noseMiddle - noseLeft) * noseStrength * 0.3, noseRadius.x);\n" +
            "      uv = shift(uv, noseRight, noseRight + (noseMiddle - noseRight) * noseStrength * 0.3, noseRadius.y);\n" +
            "    }\n" +
            "    if (valid(mouthL) && valid(mouthR)) {\n" +
            "      float mouthRadius = max(length(sp(mouthR) - sp(mouthL)) * 0.6,\n" +
            "          max(length(sp(mouthLM) - sp(mouthM)), length(sp(mouthRM) - sp(mouthM))) * 1.5);\n" +
            "      uv = bulge(uv, mouthM, mouthRadius, mouthStrength * 0.3);\n" +
            "    }\n" +
            "    if (valid(faceLeft) && valid(faceRight)) {\n" +
            "      vec2 faceCenter = (faceLeft + faceRight) * 0.5;\n" +
            "      uv = shift(uv, faceLeft, faceLeft + (faceCenter - faceLeft) * faceStrength * 0.1, faceRadius);\n" +
            "      uv = shift(uv, faceRight, faceRight + (faceCenter - faceRight) * faceStrength * 0.1, faceRadius);\n" +
            "    }\n" +
            "    if (valid(chinTop)) {\n" +
            "      uv = shift(uv, chinBottom, chinBottom + (chinBottom - chinTop) * chinStrength * 0.3, chinRadius);\n" +
            "    }\n" +
            "  }\n" +
            "  vec4 color = texture2D(inputImageTexture, uv);\n" +
            "  if (smoothLevel > 0.0) {\n" +
            // edge-preserving blur over two rings of 8 samples
            "    vec3 sum = color.rgb;\n" +
            "    float weightSum = 1.0;\n" +
            "    for (int ring = 1; ring <= 2; ring++) {\n" +
            "      for (int i = 0; i < 8; i++) {\n" +
            "        float a = float(i) * 0.7853982;\n" +
            "        vec2 offset = vec2(cos(a), sin(a)) * texelSize * float(ring) * (1.0 + smoothLevel);\n" +
            "        vec3 s = texture2D(inputImageTexture, uv + offset).rgb;\n" +
            "        vec3 diff = s - color.rgb;\n" +
            "        float w = exp(-dot(diff, diff) * 40.0);\n" +
            "        sum += s * w;\n" +
            "        weightSum += w;\n" +
            "      }\n" +
            "    }\n" +
            "    color.rgb = mix(color.rgb, sum / weightSum, smoothLevel / 5.0);\n" +
            "  }\n" +
            "  gl_FragColor = color;\n" +
            "}";

    /**
     * Default for every point: the shader's valid() treats a point with either coordinate at or
     * below -50 as missing and skips the warps that use it. The setters replace this shared array
     * rather than write into it.
     */
    private static final float[] NONE = {-100.0f, -100.0f};

    /**
     * Written from any thread and read on the GL thread in onDrawArraysPre; volatile makes each
     * new value or array reference visible to the next draw.
     */
    private volatile float eyeStrength, noseStrength, mouthStrength, faceStrength, chinStrength;
    private volatile int smoothStrength;
    private volatile int faceCount;
    private volatile float[] eyeLeft = NONE, eyeRight = NONE, eyeRadius = NONE;
    private volatile float[] noseMiddle = NONE, noseLeft = NONE, noseRight = NONE, noseRadius = NONE;
    private volatile float[] mouthL = NONE, mouthLM = NONE, mouthM = NONE, mouthRM = NONE, mouthR = NONE;
    /**
     * Radii default to 0, and shift returns the coordinate unchanged for a radius of 0 or less, so
     * face and chin reshaping stay off until a radius is set.
     */
    private volatile float[] faceLeft = NONE, faceRight = NONE, faceRadius = {0.0f};
    private volatile float[] chinBottom = NONE, chinTop = NONE, chinRadius = {0.0f};

    /**
     * Uniform locations, valid only after onInit; GL ignores uploads to location -1.
     */
    private int locFaceCount, locAspect, locTexel;
    private int locEyeLeft, locEyeRight, locEyeRadius, locEyeStrength;
    private int locNoseMiddle, locNoseLeft, locNoseRight, locNoseRadius, locNoseStrength;
    private int locMouthL, locMouthLM, locMouthM, locMouthRM, locMouthR, locMouthStrength;
    private int locFaceLeft, locFaceRight, locFaceRadius, locFaceStrength;
    private int locChinBottom, locChinTop, locChinRadius, locChinStrength;
    private int locSmooth;

    public GPUImageBeautyFilter() {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        // The superclass builds and links the program first; locations can only be queried after
        // linking.
        super.onInit();
        int p = getProgram();
        locFaceCount = GLES20.glGetUniformLocation(p, "faceCount");
        locAspect = GLES20.glGetUniformLocation(p, "aspectRatio");
        locTexel = GLES20.glGetUniformLocation(p, "texelSize");
        locEyeLeft = GLES20.glGetUniformLocation(p, "eyeLeft");
        locEyeRight = GLES20.glGetUniformLocation(p, "eyeRight");
        locEyeRadius = GLES20.glGetUniformLocation(p, "eyeRadius");
        locEyeStrength = GLES20.glGetUniformLocation(p, "eyeStrength");
        locNoseMiddle = GLES20.glGetUniformLocation(p, "noseMiddle");
        locNoseLeft = GLES20.glGetUniformLocation(p, "noseLeft");
        locNoseRight = GLES20.glGetUniformLocation(p, "noseRight");
        locNoseRadius = GLES20.glGetUniformLocation(p, "noseRadius");
        locNoseStrength = GLES20.glGetUniformLocation(p, "noseStrength");
        locMouthL = GLES20.glGetUniformLocation(p, "mouthL");
        locMouthLM = GLES20.glGetUniformLocation(p, "mouthLM");
        locMouthM = GLES20.glGetUniformLocation(p, "mouthM");
        locMouthRM = GLES20.glGetUniformLocation(p, "mouthRM");
        locMouthR = GLES20.glGetUniformLocation(p, "mouthR");
        locMouthStrength = GLES20.glGetUniformLocation(p, "mouthStrength");
        locFaceLeft = GLES20.glGetUniformLocation(p, "faceLeft");
        locFaceRight = GLES20.glGetUniformLocation(p, "faceRight");
        locFaceRadius = GLES20.glGetUniformLocation(p, "faceRadius");
        locFaceStrength = GLES20.glGetUniformLocation(p, "faceStrength");
        locChinBottom = GLES20.glGetUniformLocation(p, "chinBottom");
        locChinTop = GLES20.glGetUniformLocation(p, "chinTop");
        locChinRadius = GLES20.glGetUniformLocation(p, "chinRadius");
        locChinStrength = GLES20.glGetUniformLocation(p, "chinStrength");
        locSmooth = GLES20.glGetUniformLocation(p, "smoothLevel");
    }

    /** Uploads the stored values; runs on the GL thread with the program in use. */
    @Override
    protected void onDrawArraysPre() {
        int w = getOutputWidth(), h = getOutputHeight();
        // Only zero versus above zero matters: the shader reshapes only when the count is greater
        // than 0.
        GLES20.glUniform1f(locFaceCount, faceCount);
        // For example, a 720x1280 output gives aspectRatio 0.5625 and texelSize (1/720, 1/1280);
        // the guards give 1 and 0 while the output size is still 0.
        GLES20.glUniform1f(locAspect, h > 0 ? (float) w / h : 1.0f);
        GLES20.glUniform2f(locTexel, w > 0 ? 1.0f / w : 0.0f, h > 0 ? 1.0f / h : 0.0f);
        GLES20.glUniform2fv(locEyeLeft, 1, eyeLeft, 0);
        GLES20.glUniform2fv(locEyeRight, 1, eyeRight, 0);
        GLES20.glUniform2fv(locEyeRadius, 1, eyeRadius, 0);
        GLES20.glUniform1f(locEyeStrength, eyeStrength);
        GLES20.glUniform2fv(locNoseMiddle, 1, noseMiddle, 0);
        GLES20.glUniform2fv(locNoseLeft, 1, noseLeft, 0);
        GLES20.glUniform2fv(locNoseRight, 1, noseRight, 0);
        GLES20.glUniform2fv(locNoseRadius, 1, noseRadius, 0);
        GLES20.glUniform1f(locNoseStrength, noseStrength);
        GLES20.glUniform2fv(locMouthL, 1, mouthL, 0);
        GLES20.glUniform2fv(locMouthLM, 1, mouthLM, 0);
        GLES20.glUniform2fv(locMouthM, 1, mouthM, 0);
        GLES20.glUniform2fv(locMouthRM, 1, mouthRM, 0);
        GLES20.glUniform2fv(locMouthR, 1, mouthR, 0);
        GLES20.glUniform1f(locMouthStrength, mouthStrength);
        GLES20.glUniform2fv(locFaceLeft, 1, faceLeft, 0);
        GLES20.glUniform2fv(locFaceRight, 1, faceRight, 0);
        GLES20.glUniform1f(locFaceRadius, faceRadius[0]);
        GLES20.glUniform1f(locFaceStrength, faceStrength);
        GLES20.glUniform2fv(locChinBottom, 1, chinBottom, 0);
        GLES20.glUniform2fv(locChinTop, 1, chinTop, 0);
        GLES20.glUniform1f(locChinRadius, chinRadius[0]);
        GLES20.glUniform1f(locChinStrength, chinStrength);
        // Sent as a float. In the shader the two sample rings lie ring * (1 + level) texels out,
        // e.g. 3 and 6 at level 2. The 16 samples at 45° steps are weighted by exp(-40 * |colour
        // difference|²) so edges keep their contrast. The blur is mixed in at level/5, fully at 5.
        GLES20.glUniform1f(locSmooth, smoothStrength);
    }

    private static float[] copy(float[] v) {
        // The copy detaches the stored point from the caller's array, so the caller can reuse that
        // array while a draw reads the stored one.
        return Arrays.copyOf(v, v.length);
    }

    /**
     * Eye bulge strength: the centre samples at (1 - s) of its distance from the eye point, so a
     * positive s enlarges and a negative one shrinks.
     */
    public void setEyeStrength(float s) { eyeStrength = s; }

    /**
     * The nose sides move towards noseMiddle by 0.3 * s of the gap, i.e. 30% at s = 1; nothing
     * happens unless noseMiddle is valid.
     */
    public void setNoseStrength(float s) { noseStrength = s; }

    /**
     * With mouthL and mouthR valid, the mouth bulges around mouthM at 0.3 * s. The radius is the
     * larger of 0.6 times the corner-to-corner width and 1.5 times the longer side-to-middle
     * distance, e.g. 0.12 for corners 0.2 apart.
     */
    public void setMouthStrength(float s) { mouthStrength = s; }

    /**
     * Each face side moves towards the midpoint of faceLeft and faceRight by 0.1 * s of the way,
     * both within the same faceRadius.
     */
    public void setFaceStrength(float s) { faceStrength = s; }

    /**
     * The chin bottom is moved away from chinTop by 0.3 * s of the top-to-bottom vector; this is
     * skipped while chinTop is missing.
     */
    public void setChinStrength(float s) { chinStrength = s; }

    /** Skin smoothing level, 0 (off) to 5. */
    public void setSmoothStrength(int level) { smoothStrength = Math.max(0, Math.min(5, level)); }

    /**
     * 0 switches off all reshaping in the shader; smoothing still applies.
     */
    public void setFaceCount(int count) { faceCount = count; }

    public void setEyeLeft(float[] p) { eyeLeft = copy(p); }

    public void setEyeRight(float[] p) { eyeRight = copy(p); }

    /**
     * Two values: x for the left eye and y for the right; the shader multiplies each by
     * aspectRatio to match its stretched x distances.
     */
    public void setEyeRadius(float[] r) { eyeRadius = copy(r); }

    public void setNoseMiddle(float[] p) { noseMiddle = copy(p); }

    public void setNoseLeft(float[] p) { noseLeft = copy(p); }

    public void setNoseRightPoints(float[] p) { noseRight = copy(p); }

    /**
     * x is the left side's radius, y the right's.
     */
    public void setNoseRadius(float[] r) { noseRadius = copy(r); }

    public void setMouthL(float[] p) { mouthL = copy(p); }

    public void setMouthLM(float[] p) { mouthLM = copy(p); }

    public void setMouthM(float[] p) { mouthM = copy(p); }

    public void setMouthRM(float[] p) { mouthRM = copy(p); }

    public void setMouthR(float[] p) { mouthR = copy(p); }

    public void setFaceLeft(float[] p) { faceLeft = copy(p); }

    public void setFaceRight(float[] p) { faceRight = copy(p); }

    /**
     * Only element 0 is used, as one radius for both face sides.
     */
    public void setFaceRadius(float[] r) { faceRadius = copy(r); }

    public void setChinBottom(float[] p) { chinBottom = copy(p); }

    public void setChinTop(float[] p) { chinTop = copy(p); }

    public void setChinRadius(float[] r) { chinRadius = copy(r); }
}

// libpeople_det: native side of com.elvalia.beautylib.BeautyJNI.
// Bitmap pixels are read and written through the Bitmap's own Java methods (getWidth, getHeight,
// getPixels, setPixels), so no libjnigraphics is needed. A pixel is a Java ARGB int; on a
// little-endian machine its bytes are B, G, R, A, so an int buffer is a BGRA cv::Mat.
#include <jni.h>
#include <algorithm>
#include <cmath>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/photo.hpp>

namespace {

// TransformFilter's edge actions.
enum { ZERO = 0, CLAMP = 1, WRAP = 2, RGB_CLAMP = 3 };

struct Pixels {
    int w = 0, h = 0;
    std::vector<jint> px;
    cv::Mat bgra() { return cv::Mat(h, w, CV_8UC4, px.data()); }
};

bool bitmapSize(JNIEnv *env, jobject bmp, int &w, int &h) {
    if (bmp == nullptr) return false;
    jclass c = env->GetObjectClass(bmp);
    w = env->CallIntMethod(bmp, env->GetMethodID(c, "getWidth", "()I"));
    h = env->CallIntMethod(bmp, env->GetMethodID(c, "getHeight", "()I"));
    return !env->ExceptionCheck() && w > 0 && h > 0;
}

// Reads the top-left w x h pixels (the whole bitmap when w or h is 0).
bool readBitmap(JNIEnv *env, jobject bmp, Pixels &p, int w = 0, int h = 0) {
    int bw, bh;
    if (!bitmapSize(env, bmp, bw, bh)) return false;
    p.w = (w > 0 && w < bw) ? w : bw;
    p.h = (h > 0 && h < bh) ? h : bh;
    jintArray arr = env->NewIntArray(p.w * p.h);
    if (arr == nullptr) return false;
    jclass c = env->GetObjectClass(bmp);
    env->CallVoidMethod(bmp, env->GetMethodID(c, "getPixels", "([IIIIIII)V"), arr, 0, p.w, 0, 0, p.w, p.h);
    if (env->ExceptionCheck()) return false;
    p.px.resize((size_t) p.w * p.h);
    env->GetIntArrayRegion(arr, 0, p.w * p.h, p.px.data());
    env->DeleteLocalRef(arr);
    return true;
}

void writeBitmap(JNIEnv *env, jobject bmp, const jint *px, int stride, int w, int h) {
    jintArray arr = env->NewIntArray(stride * h);
    if (arr == nullptr) return;
    env->SetIntArrayRegion(arr, 0, stride * h, px);
    jclass c = env->GetObjectClass(bmp);
    env->CallVoidMethod(bmp, env->GetMethodID(c, "setPixels", "([IIIIIII)V"), arr, 0, stride, 0, 0, w, h);
    env->DeleteLocalRef(arr);
}

void writeBitmap(JNIEnv *env, jobject bmp, Pixels &p) { writeBitmap(env, bmp, p.px.data(), p.w, p.w, p.h); }

// Puts a 3-channel result back into the BGRA pixels, keeping their alpha.
void setBgr(Pixels &p, const cv::Mat &bgr) {
    cv::Mat dst = p.bgra();
    int fromTo[] = {0, 0, 1, 1, 2, 2};
    cv::mixChannels(&bgr, 1, &dst, 1, fromTo, 3);
}

// Pixels that are not black (in RGB) are "set" in a mask or map bitmap.
cv::Mat maskOf(Pixels &p) {
    cv::Mat bgr, gray, mask;
    cv::cvtColor(p.bgra(), bgr, cv::COLOR_BGRA2BGR);
    cv::cvtColor(bgr, gray, cv::COLOR_BGR2GRAY);
    cv::threshold(gray, mask, 0, 255, cv::THRESH_BINARY);
    return mask;
}

// Inpaints src where mask is set, in place.
void inpaintBitmap(JNIEnv *env, jobject src, jobject maskBmp, int radius) {
    Pixels p, m;
    if (!readBitmap(env, src, p) || !readBitmap(env, maskBmp, m, p.w, p.h)) return;
    cv::Mat mask = cv::Mat::zeros(p.h, p.w, CV_8U);
    maskOf(m).copyTo(mask(cv::Rect(0, 0, m.w, m.h)));
    cv::Mat bgr, out;
    cv::cvtColor(p.bgra(), bgr, cv::COLOR_BGRA2BGR);
    cv::inpaint(bgr, mask, out, std::max(1, radius), cv::INPAINT_TELEA);
    setBgr(p, out);
    writeBitmap(env, src, p);
}

// ---- field (line-pair) warp ----

struct Line { float x1, y1, x2, y2, dx, dy, len2, len; };

std::vector<Line> readLines(JNIEnv *env, jintArray arr) {
    std::vector<Line> lines;
    if (arr == nullptr) return lines;
    jsize n = env->GetArrayLength(arr) / 6;
    std::vector<jint> v((size_t) n * 6);
    env->GetIntArrayRegion(arr, 0, n * 6, v.data());
    for (jsize i = 0; i < n; ++i) {
        const jint *l = &v[i * 6];
        float dx = l[4], dy = l[5], len2 = dx * dx + dy * dy;
        lines.push_back({(float) l[0], (float) l[1], (float) l[2], (float) l[3], dx, dy, len2, std::sqrt(len2)});
    }
    return lines;
}

// Beier-Neely field warp, inverse mapping: (x, y) lies in the space of the intermediate lines;
// each pair gives the point at the same (u, v) relative to its in line, and the displacements
// are averaged with weights that fall off with the distance to the intermediate line.
// Displacements are formed from differences, so identical lines give exactly (x, y).
void transformInverse(const std::vector<Line> &in, const std::vector<Line> &mid, float x, float y, float out[2]) {
    const float a = 1.0f, b = 2.0f, p = 0.5f;
    double sumX = 0, sumY = 0, sumW = 0;
    size_t n = std::min(in.size(), mid.size());
    for (size_t i = 0; i < n; ++i) {
        const Line &s = in[i], &d = mid[i];
        if (s.len2 == 0 || d.len2 == 0) continue;
        float fx = x - d.x1, fy = y - d.y1;
        float u = (fx * d.dx + fy * d.dy) / d.len2;
        float v = (fx * d.dy - fy * d.dx) / d.len;
        float dispX = (s.x1 - d.x1) + u * (s.dx - d.dx) + v * (s.dy / s.len - d.dy / d.len);
        float dispY = (s.y1 - d.y1) + u * (s.dy - d.dy) - v * (s.dx / s.len - d.dx / d.len);
        float dist = u < 0 ? std::hypot(fx, fy) : (u > 1 ? std::hypot(x - d.x2, y - d.y2) : std::fabs(v));
        double w = std::pow(std::pow(d.len, p) / (a + dist), b);
        sumX += dispX * w;
        sumY += dispY * w;
        sumW += w;
    }
    // Kept to 1/256 pixel, so that rounding noise can't leave a whole-pixel move a hair short
    // (the bilinear sampling would then lose one level of every channel).
    out[0] = sumW > 0 ? (float) (x + std::round(sumX / sumW * 256) / 256) : x;
    out[1] = sumW > 0 ? (float) (y + std::round(sumY / sumW * 256) / 256) : y;
}

inline int mod(int a, int b) {
    int r = a % b;
    return r < 0 ? r + b : r;
}

inline jint getPixel(const jint *px, int x, int y, int w, int h, int edgeAction) {
    if (x >= 0 && x < w && y >= 0 && y < h) return px[y * w + x];
    switch (edgeAction) {
        case WRAP: return px[mod(y, h) * w + mod(x, w)];
        case CLAMP: return px[std::clamp(y, 0, h - 1) * w + std::clamp(x, 0, w - 1)];
        case RGB_CLAMP: return px[std::clamp(y, 0, h - 1) * w + std::clamp(x, 0, w - 1)] & 0x00ffffff;
        default: return 0;
    }
}

// Per channel, truncated, as TransformFilter.bilinearInterpolate.
jint bilinear(float x, float y, jint nw, jint ne, jint sw, jint se) {
    float cx = 1.0f - x, cy = 1.0f - y;
    jint r = 0;
    for (int shift = 24; shift >= 0; shift -= 8) {
        float m = cx * ((nw >> shift) & 0xff) + x * ((ne >> shift) & 0xff);
        float n = cx * ((sw >> shift) & 0xff) + x * ((se >> shift) & 0xff);
        r |= ((jint) (cy * m + y * n) & 0xff) << shift;
    }
    return r;
}

// Shared by both JNI warps: maps every pixel of the transformed space [outX, right) x [outY,
// bottom) back into src, samples it, writes the result into src and returns it.
jintArray warp(JNIEnv *env, jobject src, int srcWidth, int srcHeight, int srcWidth1, int srcHeight1,
               int right, int bottom, int outX, int outY, int edgeAction, jintArray inLines,
               jintArray intermediateLines, bool interpolate) {
    Pixels p;
    if (!readBitmap(env, src, p, srcWidth, srcHeight)) return nullptr;
    std::vector<Line> in = readLines(env, inLines), mid = readLines(env, intermediateLines);
    int outW = std::max(0, right - outX), outH = std::max(0, bottom - outY);
    std::vector<jint> result((size_t) outW * outH);
    const jint *px = p.px.data();
    float o[2];
    for (int y = 0; y < outH; ++y) {
        for (int x = 0; x < outW; ++x) {
            transformInverse(in, mid, (float) (outX + x), (float) (outY + y), o);
            jint rgb;
            if (!interpolate) {
                rgb = getPixel(px, (int) std::floor(o[0] + 0.5f), (int) std::floor(o[1] + 0.5f), p.w, p.h, edgeAction);
            } else {
                int sx = (int) std::floor(o[0]), sy = (int) std::floor(o[1]);
                float xw = o[0] - sx, yw = o[1] - sy;
                jint nw, ne, sw, se;
                if (sx >= 0 && sx < srcWidth1 && sy >= 0 && sy < srcHeight1) {
                    int i = p.w * sy + sx;
                    nw = px[i]; ne = px[i + 1]; sw = px[i + p.w]; se = px[i + p.w + 1];
                } else {
                    nw = getPixel(px, sx, sy, p.w, p.h, edgeAction);
                    ne = getPixel(px, sx + 1, sy, p.w, p.h, edgeAction);
                    sw = getPixel(px, sx, sy + 1, p.w, p.h, edgeAction);
                    se = getPixel(px, sx + 1, sy + 1, p.w, p.h, edgeAction);
                }
                rgb = bilinear(xw, yw, nw, ne, sw, se);
            }
            result[(size_t) y * outW + x] = rgb;
        }
    }
    if (outW > 0 && outH > 0) writeBitmap(env, src, result.data(), outW, std::min(outW, p.w), std::min(outH, p.h));
    jintArray ret = env->NewIntArray(outW * outH);
    if (ret != nullptr) env->SetIntArrayRegion(ret, 0, outW * outH, result.data());
    return ret;
}

float softLight(float b, float s) {
    if (s <= 0.5f) return b - (1 - 2 * s) * b * (1 - b);
    float d = b <= 0.25f ? ((16 * b - 12) * b + 4) * b : std::sqrt(b);
    return b + (2 * s - 1) * (d - b);
}

}  // namespace

extern "C" {

// The Java side's rgb and out arrays (scratch space of a per-pixel Java loop) and outPixels (a
// row buffer) are not needed here: the whole result is built natively.
JNIEXPORT jintArray JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniFilterPixelsNN(JNIEnv *env, jclass, jint, jint, jobject src,
        jint srcWidth, jint srcHeight, jint right, jint bottom, jint outX, jint outY, jintArray,
        jintArray, jfloatArray, jint edgeAction, jintArray inLines, jintArray intermediateLines) {
    return warp(env, src, srcWidth, srcHeight, srcWidth - 1, srcHeight - 1, right, bottom, outX, outY,
                edgeAction, inLines, intermediateLines, false);
}

JNIEXPORT jintArray JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniFilterPixelsNN2(JNIEnv *env, jclass, jint, jint, jobject src,
        jint srcWidth, jint srcHeight, jint srcWidth1, jint srcHeight1, jint right, jint bottom,
        jint outX, jint outY, jintArray, jfloatArray, jint edgeAction, jintArray inLines,
        jintArray intermediateLines) {
    return warp(env, src, srcWidth, srcHeight, srcWidth1, srcHeight1, right, bottom, outX, outY,
                edgeAction, inLines, intermediateLines, true);
}

// Heals the round spot of the given radius at the centre of the bitmap from its surroundings.
JNIEXPORT void JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniInpaintRegion(JNIEnv *env, jclass, jobject heal, jint radius,
                                                     jint inpaintRadius) {
    Pixels p;
    if (!readBitmap(env, heal, p)) return;
    cv::Mat mask = cv::Mat::zeros(p.h, p.w, CV_8U);
    cv::circle(mask, cv::Point(p.w / 2, p.h / 2), std::max(1, (int) radius), cv::Scalar(255), cv::FILLED);
    cv::Mat bgr, out;
    cv::cvtColor(p.bgra(), bgr, cv::COLOR_BGRA2BGR);
    cv::inpaint(bgr, mask, out, std::max(1, (int) inpaintRadius), cv::INPAINT_TELEA);
    setBgr(p, out);
    writeBitmap(env, heal, p);
}

JNIEXPORT void JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniInpaint(JNIEnv *env, jclass, jobject src, jobject mask, jint radius) {
    inpaintBitmap(env, src, mask, radius);
}

// Heals every spot that the (detail) map marks.
JNIEXPORT void JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniInpaintAll(JNIEnv *env, jclass, jobject heal, jobject map, jint radius) {
    inpaintBitmap(env, heal, map, radius);
}

// Clears (to black) every marked blob of a mask bitmap smaller than size pixels.
JNIEXPORT void JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniRemoveBlob(JNIEnv *env, jclass, jobject src, jint size) {
    Pixels p;
    if (!readBitmap(env, src, p)) return;
    cv::Mat labels, stats, centroids;
    cv::connectedComponentsWithStats(maskOf(p), labels, stats, centroids, 8);
    for (int i = 0; i < p.w * p.h; ++i) {
        int l = labels.at<int>(i / p.w, i % p.w);
        if (l > 0 && stats.at<int>(l, cv::CC_STAT_AREA) < size) p.px[i] = (jint) 0xff000000;
    }
    writeBitmap(env, src, p);
}

// Builds the blemish map of a face crop. inDetailMap holds the skin-region map (a pixel that is
// not black is skin) and is overwritten with the result: white where a skin pixel is markedly
// darker than the median of its neighbours, black elsewhere. The arrays carry no width, so the
// neighbours are taken along the rows (the crop's rows laid end to end).
JNIEXPORT void JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniGenerateDetailMapArray(JNIEnv *env, jclass, jintArray inDetailMap,
                                                              jintArray src) {
    if (inDetailMap == nullptr || src == nullptr) return;
    int n = std::min(env->GetArrayLength(inDetailMap), env->GetArrayLength(src));
    if (n == 0) return;
    Pixels skin, face;
    skin.w = face.w = n;
    skin.h = face.h = 1;
    skin.px.resize(n);
    face.px.resize(n);
    env->GetIntArrayRegion(inDetailMap, 0, n, skin.px.data());
    env->GetIntArrayRegion(src, 0, n, face.px.data());
    cv::Mat bgr, gray, background, detail, marked;
    cv::cvtColor(face.bgra(), bgr, cv::COLOR_BGRA2BGR);
    cv::cvtColor(bgr, gray, cv::COLOR_BGR2GRAY);
    // On a one-row image the replicated border makes the square median a median along the row.
    cv::medianBlur(gray, background, 15);
    cv::subtract(background, gray, detail);
    cv::threshold(detail, marked, 12, 255, cv::THRESH_BINARY);
    cv::bitwise_and(marked, maskOf(skin), marked);
    cv::dilate(marked, marked, cv::Mat::ones(1, 3, CV_8U));
    for (int i = 0; i < n; ++i) skin.px[i] = marked.at<uchar>(0, i) ? (jint) 0xffffffff : (jint) 0xff000000;
    env->SetIntArrayRegion(inDetailMap, 0, n, skin.px.data());
}

// Soft-light blend of src (the blend layer, weighted by its alpha) onto dest, result in dest.
JNIEXPORT void JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniColorBlendSoftLight(JNIEnv *env, jclass, jintArray srcArray,
                                                           jintArray destArray) {
    if (srcArray == nullptr || destArray == nullptr) return;
    int n = std::min(env->GetArrayLength(srcArray), env->GetArrayLength(destArray));
    std::vector<jint> s(n), d(n);
    env->GetIntArrayRegion(srcArray, 0, n, s.data());
    env->GetIntArrayRegion(destArray, 0, n, d.data());
    for (int i = 0; i < n; ++i) {
        float alpha = ((s[i] >> 24) & 0xff) / 255.0f;
        jint r = d[i] & (jint) 0xff000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float b = ((d[i] >> shift) & 0xff) / 255.0f, f = ((s[i] >> shift) & 0xff) / 255.0f;
            float v = b + (softLight(b, f) - b) * alpha;
            r |= ((jint) std::lround(std::clamp(v, 0.0f, 1.0f) * 255)) << shift;
        }
        d[i] = r;
    }
    env->SetIntArrayRegion(destArray, 0, n, d.data());
}

// Local push warp: the content at each pin point (x, y pairs) is pushed towards its pout point,
// falling off to nothing at radius. A negative direction pushes the other way.
JNIEXPORT void JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniSlimFace(JNIEnv *env, jclass, jobject src, jfloatArray pin,
                                                jfloatArray pout, jint direction, jfloat radius) {
    Pixels p;
    if (pin == nullptr || pout == nullptr || radius <= 0 || !readBitmap(env, src, p)) return;
    int n = std::min(env->GetArrayLength(pin), env->GetArrayLength(pout)) / 2;
    std::vector<float> a(n * 2), b(n * 2);
    env->GetFloatArrayRegion(pin, 0, n * 2, a.data());
    env->GetFloatArrayRegion(pout, 0, n * 2, b.data());
    cv::Mat mapX(p.h, p.w, CV_32F), mapY(p.h, p.w, CV_32F);
    float r2 = radius * radius, sign = direction < 0 ? -1.0f : 1.0f;
    for (int y = 0; y < p.h; ++y) {
        for (int x = 0; x < p.w; ++x) {
            float sx = x, sy = y;
            for (int k = 0; k < n; ++k) {
                float mx = sign * (b[2 * k] - a[2 * k]), my = sign * (b[2 * k + 1] - a[2 * k + 1]);
                float cx = sign > 0 ? a[2 * k] : b[2 * k], cy = sign > 0 ? a[2 * k + 1] : b[2 * k + 1];
                float d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
                if (d2 >= r2) continue;
                float f = (r2 - d2) / (r2 - d2 + mx * mx + my * my);
                sx -= f * f * mx;
                sy -= f * f * my;
            }
            mapX.at<float>(y, x) = sx;
            mapY.at<float>(y, x) = sy;
        }
    }
    cv::Mat out;
    cv::remap(p.bgra().clone(), out, mapX, mapY, cv::INTER_LINEAR, cv::BORDER_REPLICATE);
    out.copyTo(p.bgra());
    writeBitmap(env, src, p);
}

// The iris centre in an eye crop: the darkest spot (after smoothing over about wValue / 4
// pixels) between the eye corners' x positions leftP and rightP, in the rows above hValue.
// Returns {x, y} in crop coordinates.
JNIEXPORT jintArray JNICALL
Java_com_elvalia_beautylib_BeautyJNI_jniGetEyeBallPosition(JNIEnv *env, jclass, jobject eye, jint leftP,
                                                          jint rightP, jint hValue, jint wValue) {
    jint result[2] = {(leftP + rightP) / 2, hValue / 2};
    Pixels p;
    if (readBitmap(env, eye, p)) {
        int x0 = std::clamp((int) std::min(leftP, rightP), 0, p.w - 1);
        int x1 = std::clamp((int) std::max(leftP, rightP), x0 + 1, p.w);
        int y1 = std::clamp((int) hValue, 1, p.h);
        cv::Mat bgr, gray;
        cv::cvtColor(p.bgra(), bgr, cv::COLOR_BGRA2BGR);
        cv::cvtColor(bgr, gray, cv::COLOR_BGR2GRAY);
        int k = std::max(1, (int) wValue / 4) | 1;
        cv::GaussianBlur(gray, gray, cv::Size(k, k), 0);
        cv::Point minLoc;
        cv::minMaxLoc(gray(cv::Rect(x0, 0, x1 - x0, y1)), nullptr, nullptr, &minLoc);
        result[0] = x0 + minLoc.x;
        result[1] = minLoc.y;
    }
    jintArray ret = env->NewIntArray(2);
    if (ret != nullptr) env->SetIntArrayRegion(ret, 0, 2, result);
    return ret;
}

}

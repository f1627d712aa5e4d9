// libfilter: native side of com.elvalia.facearlib.FaceARLibJNI.
// A "Mat" is a cv::Mat on the native heap; its address is the long handle the Java side holds.
#include <jni.h>
#include <algorithm>
#include <cstring>
#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_elvalia_facearlib_FaceARLibJNI_jniCreateMat(JNIEnv *, jclass) {
    return reinterpret_cast<jlong>(new cv::Mat());
}

JNIEXPORT void JNICALL
Java_com_elvalia_facearlib_FaceARLibJNI_jniDeleteMat(JNIEnv *, jclass, jlong mat) {
    delete reinterpret_cast<cv::Mat *>(mat);
}

// Loads the image file (a mask frame PNG, alpha kept) into the Mat as RGBA bytes and writes
// its width and height to outputSize[0] and [1]. False when the file can't be read.
JNIEXPORT jboolean JNICALL
Java_com_elvalia_facearlib_FaceARLibJNI_jniInitMat(JNIEnv *env, jclass, jstring filename, jlong mat,
                                                   jintArray outputSize) {
    if (filename == nullptr || mat == 0) return JNI_FALSE;
    const char *path = env->GetStringUTFChars(filename, nullptr);
    cv::Mat img = cv::imread(path, cv::IMREAD_UNCHANGED);
    env->ReleaseStringUTFChars(filename, path);
    if (img.empty()) return JNI_FALSE;
    if (img.depth() != CV_8U) img.convertTo(img, CV_8U, img.depth() == CV_16U ? 1.0 / 257 : 1.0);
    cv::Mat &out = *reinterpret_cast<cv::Mat *>(mat);
    switch (img.channels()) {
        case 1: cv::cvtColor(img, out, cv::COLOR_GRAY2RGBA); break;
        case 3: cv::cvtColor(img, out, cv::COLOR_BGR2RGBA); break;
        default: cv::cvtColor(img, out, cv::COLOR_BGRA2RGBA); break;
    }
    if (outputSize != nullptr && env->GetArrayLength(outputSize) >= 2) {
        jint size[2] = {out.cols, out.rows};
        env->SetIntArrayRegion(outputSize, 0, 2, size);
    }
    return JNI_TRUE;
}

// Copies the Mat's RGBA bytes into bytes and returns how many were copied. With both row sizes
// 0 (as Mesh.loadPixels calls it) height is a byte count copied as one block; otherwise height
// rows of min(inputBytesPerRow, outputBytesPerRow) bytes, read and written with those strides.
JNIEXPORT jint JNICALL
Java_com_elvalia_facearlib_FaceARLibJNI_jniGetMatBytes(JNIEnv *env, jclass, jlong mat,
                                                       jint inputBytesPerRow, jint outputBytesPerRow,
                                                       jint height, jbyteArray bytes) {
    if (mat == 0 || bytes == nullptr) return 0;
    cv::Mat m = reinterpret_cast<cv::Mat *>(mat)->clone();  // continuous
    long total = (long) m.total() * m.elemSize();
    long capacity = env->GetArrayLength(bytes);
    bool block = inputBytesPerRow <= 0 && outputBytesPerRow <= 0;
    long rows = block ? 1 : height;
    long inStride = block ? height : inputBytesPerRow, outStride = block ? height : outputBytesPerRow;
    long rowLen = block ? height : std::min(inputBytesPerRow, outputBytesPerRow);
    jbyte *dst = env->GetByteArrayElements(bytes, nullptr);
    long copied = 0;
    for (long r = 0; r < rows && rowLen > 0; ++r) {
        long n = std::min(rowLen, std::min(total - r * inStride, capacity - r * outStride));
        if (n <= 0) break;
        std::memcpy(dst + r * outStride, m.data + r * inStride, n);
        copied += n;
    }
    env->ReleaseByteArrayElements(bytes, dst, 0);
    return (jint) copied;
}

}

/*
 * Stand-in for the face SDK's native library transform-liveness-lib (device code, not in the tree and served
 * by no registry), so that cn.welvarex.liveness.transformation.AffineJNI loads under Robolectric. It holds only
 * what the app calls: blurBitmap, a box blur of the given radius over the bitmap's own pixels, read and written
 * through android.graphics.Bitmap. The device library writes into any bitmap's pixels; through Bitmap's methods an
 * immutable bitmap (as BitmapFactory decodes one) can't be written, so it is left as it is.
 * The pom builds it with gcc into target/native, which the tests' java.library.path names.
 */
#include <jni.h>
#include <stdlib.h>

/* one pass of a box blur along lines of n pixels, `step` apart, `count` lines starting `stride` apart */
static void boxPass(jint *src, jint *dst, int n, int step, int count, int stride, int radius) {
    for (int line = 0; line < count; line++) {
        jint *in = src + line * stride, *out = dst + line * stride;
        for (int i = 0; i < n; i++) {
            long sum[4] = {0, 0, 0, 0};
            int from = i - radius < 0 ? 0 : i - radius, to = i + radius >= n ? n - 1 : i + radius;
            for (int k = from; k <= to; k++) {
                unsigned int pixel = (unsigned int) in[k * step];
                for (int c = 0; c < 4; c++) sum[c] += (pixel >> (c * 8)) & 0xff;
            }
            unsigned int blurred = 0;
            for (int c = 0; c < 4; c++) blurred |= (unsigned int) (sum[c] / (to - from + 1)) << (c * 8);
            out[i * step] = (jint) blurred;
        }
    }
}

JNIEXPORT void JNICALL Java_cn_welvarex_liveness_transformation_AffineJNI_blurBitmap(JNIEnv *env, jclass type,
                                                                                     jobject bitmap, jint radius) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jboolean mutable = (*env)->CallBooleanMethod(env, bitmap,
                                                 (*env)->GetMethodID(env, bitmapClass, "isMutable", "()Z"));
    if (width <= 0 || height <= 0 || radius <= 0 || !mutable) return;
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    jint *data = (*env)->GetIntArrayElements(env, pixels, NULL);
    jint *row = malloc(sizeof(jint) * width * height);
    boxPass(data, row, width, 1, height, width, radius);  /* along each row */
    boxPass(row, data, height, width, width, 1, radius);  /* along each column */
    free(row);
    (*env)->ReleaseIntArrayElements(env, pixels, data, 0);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
}

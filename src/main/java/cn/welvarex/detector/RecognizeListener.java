/*
 * Receives either a failure or the original image, its card crop (null if uncropped), an optional
 * proto image and the response.
 */
package cn.welvarex.detector;

import android.graphics.Bitmap;

public interface RecognizeListener {
    void onRecognizeFail();
    void onRecognizeSuccess(Bitmap bitmap, Bitmap newBitmap, Bitmap protoBitmap, RecognizeResult result);
}

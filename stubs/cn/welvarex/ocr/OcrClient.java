// Stand-in for the OCR client of the welvarex OCR SDK (cn.welvarex.ocr), which no registry serves
// (a vendor OCR web service): there is no OCR service to reach, so every request ends in onOcrFail
// on the main thread, which the card screens handle as a failed recognition.
package cn.welvarex.ocr;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class OcrClient {
    public interface OcrCallback {
        void onOcrSuccess(OcrResponse response, String bgProtoImage);

        void onOcrFail(String err);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void requestOcr(int isAuto, boolean isVertical, byte[] jpeg, int type, Map<String, Object> params,
                           final OcrCallback callback) {
        if (callback == null) {
            return;
        }
        final String err = jpeg == null || jpeg.length == 0 ? "empty image" : "OCR service not available";
        handler.post(() -> callback.onOcrFail(err));
    }
}

// Stand-in for the recognition client of the welvarex OCR SDK (cn.welvarex.recognition), which no
// registry serves (a vendor web service): there is no service to reach, so every request ends in
// onFail on the main thread, which the card screens handle as a failed recognition.
package cn.welvarex.recognition;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class RecognitionClient {
    public interface ResponseCallback {
        void onSuccess(RecognitionResponse response);

        void onFail(String err);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void request(int isAuto, boolean isVertical, byte[] jpeg, Map<String, Object> params,
                        final ResponseCallback callback) {
        if (callback == null) {
            return;
        }
        final String err = jpeg == null || jpeg.length == 0 ? "empty image" : "recognition service not available";
        handler.post(() -> callback.onFail(err));
    }
}

// Stand-in for the init entry of the cn.welvarex OCR part (a renamed vendor SDK that no registry
// serves; App called it by the minified name cn.welvarex.c.c_2): keeps the app context and the
// licence key pair for OcrClient.
package cn.welvarex.ocr;

import android.content.Context;

public final class OcrSdk {
    private static volatile Context context;
    private static volatile String appKey;
    private static volatile String appSecret;

    private OcrSdk() {
    }

    public static void init(Context ctx, String key, String secret) {
        context = ctx.getApplicationContext();
        appKey = key;
        appSecret = secret;
    }

    public static boolean isInitialized() {
        return context != null;
    }
}

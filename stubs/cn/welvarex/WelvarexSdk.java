// Stand-in for the init entry of the cn.welvarex face/liveness SDK (a renamed vendor SDK that no
// registry serves; App called it by the minified name cn.welvarex.b_2): keeps the app context and
// the licence key pair for the liveness and card-detection classes.
package cn.welvarex;

import android.content.Context;

public final class WelvarexSdk {
    private static volatile WelvarexSdk instance;

    private final Context context;
    private String appKey;
    private String appSecret;

    private WelvarexSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WelvarexSdk getInstance(Context context) {
        if (instance == null) {
            synchronized (WelvarexSdk.class) {
                if (instance == null) {
                    instance = new WelvarexSdk(context);
                }
            }
        }
        return instance;
    }

    /** Records the licence; the SDK is usable afterwards. */
    public void init(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public boolean isInitialized() {
        return appKey != null;
    }

    public Context getContext() {
        return context;
    }
}

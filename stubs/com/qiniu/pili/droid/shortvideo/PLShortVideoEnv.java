// Stand-in for Qiniu PLDroidShortVideo (com.qiniu.pili.droid.shortvideo), which no registry serves
// (a vendor jar with native libraries): the environment init that App calls. The recorder classes
// of the same package are the account/KYC part's stand-ins.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public final class PLShortVideoEnv {
    private static volatile Context appContext;

    private PLShortVideoEnv() {
    }

    /** Keeps the application context for the recorder and uploader. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static Context getContext() {
        return appContext;
    }
}

// Stand-in for the Megvii FaceID MegLive SDK (com.megvii.meglive_sdk), which no registry serves
// (a vendor AAR): the manager singleton and its init, which records the host app's package.
package com.megvii.meglive_sdk.manager;

import android.content.Context;

public final class MegLiveManager {
    private static final MegLiveManager INSTANCE = new MegLiveManager();

    private Context context;
    private String manifestPack;

    private MegLiveManager() {
    }

    public static MegLiveManager getInstance() {
        return INSTANCE;
    }

    /** Records the package whose manifest holds the SDK's settings. */
    public void setManifestPack(Context context, String manifestPack) {
        this.context = context == null ? null : context.getApplicationContext();
        this.manifestPack = manifestPack;
    }

    public String getManifestPack() {
        return manifestPack;
    }
}

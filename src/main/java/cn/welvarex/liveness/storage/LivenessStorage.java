package cn.welvarex.liveness.storage;

import android.content.Context;

import java.io.File;

/** The folder where a liveness check keeps its frames and video. */
public class LivenessStorage {
    private final File dir;

    public LivenessStorage(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        dir = new File(base, "liveness");
    }

    /** The folder's path; the folder is made when missing. */
    public String getStorageDir() {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}

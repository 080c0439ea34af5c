// Stand-in for Qiniu PLDroidShortVideo (com.qiniu.pili.droid.shortvideo), which no registry serves
// (a vendor jar with native libraries): the uploader, which sends the file through the Qiniu storage SDK (com.qiniu:qiniu-android-sdk,
// served), as the real uploader does.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.File;

public class PLShortVideoUploader {
    private final UploadManager uploadManager;
    private PLUploadResultListener listener;

    public PLShortVideoUploader(Context context, PLUploadSetting setting) {
        uploadManager = new UploadManager(new Configuration.Builder()
                .useHttps(setting == null || setting.isHttpsEnabled())
                .build());
    }

    public void setUploadResultListener(PLUploadResultListener listener) {
        this.listener = listener;
    }

    /** Uploads the file at [filePath] under [key] with the upload [token]. */
    public void startUpload(String filePath, String key, String token) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            if (listener != null) listener.onUploadVideoFailed(-1, "file not found: " + filePath);
            return;
        }
        uploadManager.put(file, key, token, (k, info, response) -> {
            if (listener == null) return;
            if (info != null && info.isOK()) {
                listener.onUploadVideoSuccess(response);
            } else {
                listener.onUploadVideoFailed(info == null ? -1 : info.statusCode, info == null ? null : info.error);
            }
        }, null);
    }
}

/*
 * Starts or reuses a system download of an APK and opens the package installer on the result.
 * download looks up the id stored in Hawk under "last_download_id". For the same URL it installs
 * straight away if that download succeeded and its file still opens as a zip, and returns if it is
 * still running. Otherwise it removes the old entry, enqueues a new request, stores the new id and
 * starts ApkDownloadReceiverService, which calls installApk when the download completes.
 */
package com.jaltano.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.orhanobut.hawk.Hawk;
import com.jaltano.app.AppHolder;
import com.jaltano.util.AppVersionUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class ApkDownloader {

    public static void download(String downloadUrl, String appName, String versionName) {
        DownloadRecord downloadRecord = null;
        long lastDownloadId = Hawk.get("last_download_id", -1L);
        // -1 is the Hawk fallback and means no download has been recorded yet.
        if (lastDownloadId != -1) {
            downloadRecord = queryDownloadRecord(lastDownloadId);
        }
        // A record for another URL, or one that is pending, paused or failed, or whose file is
        // missing or unreadable, falls through to a new download.
        if (downloadRecord != null && downloadUrl.equals(downloadRecord.uri)) {
            if (downloadRecord.status == DownloadManager.STATUS_SUCCESSFUL) {
                if (!TextUtils.isEmpty(downloadRecord.localUri)) {
                    File file = new File(Uri.parse(downloadRecord.localUri).getPath());
                    if (file.exists() && isValidZip(file)) {
                        installApk(AppHolder.app, file);
                        return;
                    }
                }
            } else if (downloadRecord.status == DownloadManager.STATUS_RUNNING) {
                return;
            }
        }

        // DownloadManager.remove also deletes any partial or complete file of that download, so a
        // replaced download leaves no stale APK behind.
        if (downloadRecord != null) {
            getDownloadManager().remove(lastDownloadId);
        }

        // Title is this app's name and description is "<appName>-<versionName>". The file name is
        // the current millisecond count plus ".apk", so each enqueue writes to a new name.
        long downloadId = getDownloadManager().enqueue(buildRequest(downloadUrl,
                AppVersionUtils.getAppName(AppHolder.app),
                appName + "-" + versionName,
                System.currentTimeMillis() + ".apk"));
        // The id is stored before the service starts, so a later call to download can find this
        // download even after the service has stopped.
        Hawk.put("last_download_id", downloadId);
        AppHolder.app.startService(new Intent(AppHolder.app, ApkDownloadReceiverService.class)
                .putExtra("download_id", downloadId));
    }

    /**
     * Returns null when the cursor is null or has no row for the id; otherwise copies status,
     * source URI and local URI from the first row.
     */
    private static DownloadRecord queryDownloadRecord(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadRecord record = null;
        Cursor cursor = getDownloadManager().query(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                record = new DownloadRecord();
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                record.status = cursor.getInt(columnIndex);

                columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                record.uri = cursor.getString(columnIndex);

                columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                record.localUri = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return record;
    }

    private static DownloadManager.Request buildRequest(String downloadUrl,
                                                        String appName,
                                                        String title,
                                                        String file) {
        // The file goes into the app's own external files directory, under its Downloads folder.
        return new DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle(appName)
                .setDescription(title)
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationInExternalFilesDir(AppHolder.app, Environment.DIRECTORY_DOWNLOADS, file)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    }

    /**
     * A file counts as valid if it opens as a zip archive. An APK is a zip, so a truncated or
     * corrupt file fails here and is downloaded again.
     */
    private static boolean isValidZip(File file) {
        try {
            new ZipFile(file).close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static void installApk(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        // Any exception while starting the installer is caught and ignored, so the caller gets no
        // result either way.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the context can be the application or a service rather
            // than an activity; the read grant lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private static DownloadManager getDownloadManager() {
        return (DownloadManager) AppHolder.app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Holds the three columns read from one download-manager row.
     */
    static class DownloadRecord {
        int status;
        String uri;
        String localUri;
    }
}

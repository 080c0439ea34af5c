/*
 * Waits for the system download manager to finish a download and, if it is the download passed in
 * by the starting intent, hands the file to ApkDownloader.installApk. onCreate registers an inner
 * receiver for download-complete broadcasts, and onStartCommand records the id to match. The
 * receiver reads the local URI of that download only if it succeeded, installs it when present,
 * then stops the service, whose onDestroy unregisters the receiver.
 */
package com.jaltano.manager;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;

public class ApkDownloadReceiverService extends Service {

    /**
     * Read from the "download_id" extra, with -1 when the extra is absent; it holds 0 until
     * onStartCommand first runs.
     */
    private long downloadId;
    private DownloadCompleteReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = new DownloadCompleteReceiver();
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        downloadId = intent.getLongExtra("download_id", -1);
        // START_REDELIVER_INTENT makes the system resend this intent if the process is killed, so
        // downloadId is set again after a restart.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);

            //check if the broadcast message is for our Enqueued download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Long.MIN_VALUE);

            // Long.MIN_VALUE is the fallback above, so a broadcast with no id never matches a real
            // download id.
            if (referenceId != downloadId) {
                return;
            }

            // Query download status
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(referenceId);
            // With the status filter, a failed download returns no row, localUrl stays null and
            // nothing is installed.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            String localUrl = null;
            Cursor cursor = downloadManager.query(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    localUrl = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            if (!TextUtils.isEmpty(localUrl)) {
                ApkDownloader.installApk(context, new File(Uri.parse(localUrl).getPath()));
            }
            // Runs for success and failure alike once the matching id arrives, and leads to
            // onDestroy unregistering the receiver.
            stopSelf();
        }
    }
}

/*
 * Shows one image full-screen from a path passed in the intent, closes when the image is tapped,
 * and can offer a save button that copies the image file into shared storage. On Android Q and
 * later the copy goes through a MediaStore entry in a Pictures subfolder and needs no permission.
 * Earlier versions first ask for storage permission, then copy the file into Downloads and trigger
 * a media scan. Success and failure are reported through the base activity's message helpers.
 */
package com.jaltano.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import one.big.R;

public class MagnifyImageActivity extends BaseActivity implements View.OnClickListener {

    private String imagePath;
    private com.tbruyelle.rxpermissions2.RxPermissions rxPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magnify_image);

        Intent intent = getIntent();
        // Glide loads this path for display, but saving opens it with FileInputStream, so saving
        // works only when it names a readable local file.
        imagePath = intent.getStringExtra("bigIma");
        // The save button stays hidden unless the caller passes true; the default is false.
        boolean canSaveImage = intent.getBooleanExtra("show_save", false);
        ImageView magnifyImage = (ImageView) findViewById(R.id.magnifyImage);
        Glide.with(this).load(imagePath).into(magnifyImage);
        magnifyImage.setOnClickListener(this);

        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        // A translucent dark oval used as the background of the save icon.
        shapeDrawable.getPaint().setColor(Color.parseColor("#c9393939"));

        View saveToLocalView = findViewById(R.id.saveToLocalIv);
        saveToLocalView.setBackground(shapeDrawable);
        saveToLocalView.setVisibility(canSaveImage ? View.VISIBLE : View.GONE);
        saveToLocalView.setOnClickListener(this);
        rxPermissions = new com.tbruyelle.rxpermissions2.RxPermissions(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.magnifyImage:
                // finishAfterTransition plays the reverse shared-element transition when one ran;
                // otherwise it simply finishes.
                androidx.core.app.ActivityCompat.finishAfterTransition(this);
                break;

            case R.id.saveToLocalIv:
                // Scoped-storage path: a new MediaStore entry is created and written through its
                // file descriptor, with no runtime permission request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BigONE/");
                    ContentResolver contentResolver = getContentResolver();
                    Uri insertUri = null;
                    try {
                        // insert may return null; in that case nothing is written and no message
                        // is shown.
                        insertUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        if (insertUri != null) {
                            // Try-with-resources closes the output stream, the descriptor and the
                            // input in that order; transferTo is asked for the whole file from
                            // position 0.
                            try (FileInputStream inputStream = new FileInputStream(new File(imagePath));
                                 ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(insertUri, "w");
                                 FileOutputStream outputStream = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                                FileChannel inputChannel = inputStream.getChannel();
                                FileChannel outputChannel = outputStream.getChannel();
                                inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
                            }
                            // Success is reported only after all three streams have closed without
                            // an exception.
                            showSuccessMessageRes(R.string.str_save_image_success, 0);
                        }
                    } catch (Exception e) {
                        // On any failure the half-written entry is deleted so no empty item is
                        // left in the media store, then a try-again message is shown.
                        if (insertUri != null) {
                            contentResolver.delete(insertUri, null, null);
                        }
                        showErrorMessageRes(R.string.common_try_again, 1);
                    }
                } else {
                    // Before Q the write permission is needed. saveImageAfterPermission can throw,
                    // and RxJava passes an exception from onNext to the error callback, so copy
                    // failures also show try-again.
                    rxPermissions
                            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe(this::saveImageAfterPermission, throwable ->
                                    showErrorMessageRes(R.string.common_try_again, 1));
                }
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void saveImageAfterPermission(Boolean granted) throws Exception {
        if (granted) {
            // The file goes straight into the public Downloads directory, named with the current
            // milliseconds and a .jpg extension.
            File destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), System.currentTimeMillis() + ".jpg");
            try (FileInputStream inputStream = new FileInputStream(new File(imagePath));
                 FileOutputStream outputStream = new FileOutputStream(destDir)) {
                FileChannel inputChannel = inputStream.getChannel();
                FileChannel outputChannel = outputStream.getChannel();
                inputChannel.transferTo(0L, inputChannel.size(), outputChannel);
            }
            // The scan makes the new file visible to gallery apps.
            MediaScannerConnection.scanFile(this, new String[]{destDir.toString()}, null, null);
            showSuccessMessageRes(R.string.str_save_image_success, 0);
        } else {
            // If permission is denied, nothing is written and only the permission-failure string
            // is shown.
            showSuccessMessageRes(R.string.str_common_permission_acquisition_failed_message, 1);
        }
    }

    /**
     * Passes every key straight to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Each lifecycle override below wraps its super call in performance-instrumentation
        // markers.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}

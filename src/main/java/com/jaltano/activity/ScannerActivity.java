/*
 * Scans a QR code either live through ScannerView or from an image picked from the gallery, and
 * returns the decoded text to the caller. Both paths end in onScannerCompletion: the live scanner
 * calls it directly, and decodeQrFromUri passes this activity as the listener to
 * QRDecode.decodeQR. That callback moves to the main thread and either finishes with RESULT_OK and
 * a "scanner_result" extra, or shows an error and finishes. Gallery decoding runs on an IO thread
 * while loadingDialog is shown, and cancelling the dialog closes the screen. onResume and onPause
 * forward to the scanner view so the camera follows the activity lifecycle.
 */
package com.jaltano.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerOptions;
import com.mylhyl.zxing.scanner.ScannerView;
import com.mylhyl.zxing.scanner.decode.QRDecode;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.util.AppUtils;
import com.jaltano.view.snackbar.Snackbar;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import one.big.R;

/**
 * 扫码界面
 */
public class ScannerActivity extends BaseActivity implements View.OnClickListener, OnScannerCompletionListener {

    @BindView(R.id.scanner_view)
    ScannerView scannerView;
    @BindView(R.id.iv_close_button)
    ImageView ivCloseButton;
    @BindView(R.id.tv_go_photo_album_button)
    TextView tvGoPhotoAlbumButton;

    /**
     * Created in onCreate and shown only while a gallery image is being decoded. It is dismissed
     * on success, on error and in onDestroy.
     */
    private LoadingDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        ButterKnife.bind(this);
        // Registering this activity as the completion listener routes live camera results into
        // onScannerCompletion.
        scannerView.setOnScannerCompletionListener(this);
        ivCloseButton.setOnClickListener(this);
        tvGoPhotoAlbumButton.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this, getString(R.string.str_loading));
        loadingDialog.setCanceledOnTouchOutside(false);
        // A cancelled loading dialog, for example from the back key, ends the whole screen rather
        // than just stopping the decode. Tapping outside is disabled above, so it cannot be
        // cancelled that way.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // 设置关闭按钮颜色
        ivCloseButton.setImageDrawable(AppUtils.tintDrawable(this, R.drawable.ic_close_normal,
                Color.parseColor("#FFFFFF"), true));

        // 初始化 ScannerView 配置
        ScannerOptions.Builder builder = new ScannerOptions.Builder();
        // The frame is fixed-size rather than full-screen, the frame corners are hidden, and the
        // beep resource plays on a successful scan. The tip text sits below the frame because it
        // is not placed at the frame top.
        builder.setFrameStrokeColor(Color.parseColor("#80ffffff"))
                .setFrameStrokeWidth(2.0F)
                .setFrameSize(248, 248)
                .setFrameCornerHide(true)
                .setLaserLineColor(AppUtils.resolveThemeColor(this, R.attr.b1_blue))
                .setLaserLineHeight(3)
                .setScanFullScreen(false)
                .setFrameHide(false)
                .setLaserLineHide(false)
                .setMediaResId(R.raw.beep) //扫描成功的声音
                .setTipText(getString(R.string.str_scanner_hint)) //提示描述
                .setTipTextSize(12)
                .setTipTextColor(Color.parseColor("#FFFFFF"))
                .setTipTextToFrameTop(false)
                .setTipTextToFrameMargin(16)
                .setViewfinderMaskColor(Color.parseColor("#52000000"))
                .setFrameTopMargin(156);

        // The options take effect only once built and handed to the view. Changes made to the
        // builder after this line would not apply.
        scannerView.setScannerOptions(builder.build());

        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Request code 1001 ties the picker result to the check in onActivityResult. The two numbers
     * must stay equal.
     */
    private void pickImageFromGallery() {
        // 激活系统图库，选择一张图片
        Intent innerIntent = new Intent();
        innerIntent.setAction(Intent.ACTION_PICK);
        innerIntent.setType("image/*");
        startActivityForResult(innerIntent, 1001);
    }


    @Override
    public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap bitmap) {
        // The result is wrapped in a one-element array because RxJava 2 does not accept a null
        // item in Observable.just. This lets a null result reach handleResult. observeOn moves the
        // handling to the main thread, since the gallery path calls this from an IO thread.
        addDisposable(Observable.just(new Result[]{rawResult}).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Result[]>() {
            @Override
            public void accept(Result[] qrCodeResult) throws Exception {
                handleResult(qrCodeResult[0]);
            }

            // Either way the screen finishes. A null result shows an error snackbar first, and a
            // non-null one hands back the Result's toString text with RESULT_OK.
            private void handleResult(Result qrCodeResult) throws Exception {
                if (qrCodeResult == null) {
                    Snackbar.make(getWindow().getDecorView(), getString(R.string.str_scanner_error), 1, -1).show();
                    finish();
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("scanner_result", qrCodeResult.toString());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        }));
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        // The scanner view is resumed before the superclass and paused before it in onPause,
        // keeping the camera tied to the foreground state.
        scannerView.onResume();
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onPause() {
        scannerView.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker (not RESULT_OK) is ignored and the live scanner stays open. Only an
        // OK result with no data counts as an error.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            if (data != null) {
                Uri uri = data.getData();
                decodeQrFromUri(uri);
            } else {
                Snackbar.make(getWindow().getDecorView(), getString(R.string.str_scanner_error), 1, -1).show();
            }
        }
    }

    private void decodeQrFromUri(final Uri uri) {
        // The dialog is shown on the main thread before the work is subscribed on IO, so it is
        // visible for the whole decode.
        loadingDialog.show();
        addDisposable(Observable.just(uri)
                .map(new Function<Uri, Object>() {
                    @Override
                    public Object apply(Uri uri) throws Exception {
                        // Opening the descriptor and loading the bitmap happen inside map, so they
                        // run on the IO scheduler. Any exception thrown here, including the
                        // null-descriptor case, reaches onError.
                        ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
                        if (descriptor == null) {
                            throw new Exception(getString(R.string.str_image_capture_failed));
                        }
                        // The decoded result is not returned from this map. decodeQR hands it to
                        // this activity's onScannerCompletion, and the finally block closes the
                        // descriptor even when loading or decoding throws.
                        try {
                            QRDecode.decodeQR(
                                    QRDecode.loadBitmap(descriptor.getFileDescriptor()),
                                    ScannerActivity.this);
                        } finally {
                            descriptor.close();
                        }
                        // Returning the uri just gives onNext an item to signal that decoding
                        // finished. Its value is not used.
                        return uri;
                    }
                })
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Object>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Snackbar.make(getWindow().getDecorView(), getString(R.string.str_scanner_error), 1, -1).show();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(Object qrCodeResult) {
                        // Only the dialog is closed here. Finishing the screen and returning the
                        // result are left to onScannerCompletion.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps it from outliving the activity's window when the screen
        // closes while it is still showing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The close button just finishes without calling setResult, so the caller gets the default
     * canceled result. The album button starts the picker.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.iv_close_button:
                finish();
                break;
            case R.id.tv_go_photo_album_button:
                pickImageFromGallery();
                break;
        }
        /**
         * 方法插桩
         */
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Only delegates to the superclass. It is kept as an override beside the instrumentation hooks
     * below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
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

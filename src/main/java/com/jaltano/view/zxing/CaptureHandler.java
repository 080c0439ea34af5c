package com.jaltano.view.zxing;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jaltano.ui.account.ScanActivity;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Drives the scan: starts the preview, decodes preview frames on a background thread until one
 * holds a QR code, then gives the result to the activity. Message {@link #MSG_RESTART} (6) starts
 * scanning again; {@link #quit()} stops it.
 */
@SuppressWarnings("deprecation")
public class CaptureHandler extends Handler {

    public static final int MSG_RESTART = 6;
    private static final int MSG_DECODE_SUCCEEDED = 7;
    private static final int MSG_DECODE_FAILED = 8;

    private enum State {PREVIEW, SUCCESS, DONE}

    private final ScanActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private State state;

    public CaptureHandler(ScanActivity activity, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (state == State.DONE) {
            return;
        }
        switch (message.what) {
            case MSG_RESTART:
                restartPreviewAndDecode();
                break;
            case MSG_DECODE_SUCCEEDED:
                state = State.SUCCESS;
                activity.handleResult((Result) message.obj);
                break;
            case MSG_DECODE_FAILED:
                state = State.PREVIEW;
                requestFrame();
                break;
            default:
                break;
        }
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            requestFrame();
            activity.resetViewfinder();
        }
    }

    private void requestFrame() {
        if (state != State.PREVIEW) {
            return;
        }
        cameraManager.requestPreviewFrame(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, final Camera camera) {
                final Point size = cameraManager.getPreviewSize();
                decodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decode(data, size);
                    }
                });
            }
        });
    }

    /** Decodes one NV21 preview frame and reports success or failure back to this handler. */
    private void decode(byte[] data, Point size) {
        Result result = null;
        if (data != null && size != null) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    data, size.x, size.y, 0, 0, size.x, size.y, false);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException ignored) {
                // no code in this frame
            } finally {
                reader.reset();
            }
        }
        if (result != null) {
            Message.obtain(this, MSG_DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            Message.obtain(this, MSG_DECODE_FAILED).sendToTarget();
        }
    }

    /** Stops decoding and the preview. */
    public void quit() {
        state = State.DONE;
        cameraManager.stopPreview();
        decodeThread.quit();
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
        removeMessages(MSG_RESTART);
    }
}

// Stand-in for the camera controller of the welvarex liveness SDK (cn.welvarex.liveness), which no
// registry serves (vendor camera, recorder and anti-spoofing service): it takes no camera images;
// when the detector has run every motion it hands back one plain frame per motion (or one frame)
// and a passed anti-spoofing result, so the liveness flow runs to its end.
package cn.welvarex.liveness.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.welvarex.FaceDetector;
import cn.welvarex.liveness.enums.Motion;
import cn.welvarex.liveness.enums.OutType;
import cn.welvarex.liveness.listener.DetectionListener;
import cn.welvarex.liveness.model.CapturedFrame;
import cn.welvarex.liveness.model.HackResult;

public class LivenessController implements FaceDetector.CompletionCallback {
    private final Context context;
    private final boolean returnVideo;
    private final FaceDetector detector;
    private DetectionListener listener;
    private boolean running;
    private boolean recordingEnabled = true;
    private Bitmap faceImage;
    private final Rect faceRect = new Rect(0, 0, 480, 640);

    public LivenessController(Context context, boolean returnVideo, FaceDetector detector) {
        this.context = context;
        this.returnVideo = returnVideo;
        this.detector = detector;
        if (detector != null) {
            detector.setCompletionCallback(this);
        }
    }

    public void setListener(DetectionListener listener) {
        this.listener = listener;
    }

    /** Starts the frame source; false when it cannot be opened. */
    public boolean start(SurfaceHolder holder) {
        running = true;
        return true;
    }

    public void stop() {
        running = false;
    }

    public void destroy() {
        stop();
        listener = null;
        if (faceImage != null) {
            faceImage.recycle();
            faceImage = null;
        }
    }

    public void setRecordingEnabled(boolean enabled) {
        recordingEnabled = enabled;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public void updateFaceRect(Rect rect) {
        if (rect != null && !rect.isEmpty()) {
            faceRect.set(rect);
        }
    }

    /** The last frame, or a plain one when none was taken yet. */
    public Bitmap getBlurredBitmap(boolean blur) {
        Bitmap frame = faceImage != null ? faceImage : makeFrame(null);
        return frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** No video is recorded by this frame source. */
    public String getVideoPath() {
        return null;
    }

    @Override
    public void onMotionsCompleted(List<Motion> motions, OutType outType) {
        if (!running || listener == null) {
            return;
        }
        List<CapturedFrame> frames = new ArrayList<>();
        List<Motion> shots = outType == OutType.MULTI_IMAGE ? motions : motions.subList(motions.size() - 1, motions.size());
        for (Motion m : shots) {
            Bitmap frame = makeFrame(m);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            frames.add(new CapturedFrame(out.toByteArray(), m, System.currentTimeMillis()));
            if (faceImage != null) faceImage.recycle();
            faceImage = frame;
        }
        CapturedFrame[] array = frames.toArray(new CapturedFrame[0]);
        DetectionListener l = listener;
        l.onFramesCaptured(array);
        l.onHackCheckPassed(array, new HackResult(UUID.randomUUID().toString(), UUID.randomUUID().toString(), 0.0));
    }

    private Bitmap makeFrame(Motion motion) {
        int w = Math.max(1, faceRect.width());
        int h = Math.max(1, faceRect.height());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0x8C, 0x9A, 0xA8));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0xE6, 0xEB, 0xF0));
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 3f, paint);
        return bitmap;
    }
}

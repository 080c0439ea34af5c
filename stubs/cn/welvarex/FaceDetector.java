// Stand-in for the face detector of the welvarex liveness SDK (cn.welvarex), which no registry
// serves (a vendor SDK with native face-tracking models): it runs the requested motions in order
// and reports them to the MotionListener, so the liveness screens can run without the model.
package cn.welvarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import cn.welvarex.liveness.enums.Complexity;
import cn.welvarex.liveness.enums.FaceQuality;
import cn.welvarex.liveness.enums.Motion;
import cn.welvarex.liveness.enums.OutType;
import cn.welvarex.liveness.listener.MotionListener;

public class FaceDetector {
    /** Told when every motion is done (the frame source then captures its frames). */
    public interface CompletionCallback {
        void onMotionsCompleted(List<Motion> motions, OutType outType);
    }

    private static final long STEP_MS = 300;

    private final Context context;
    private final Complexity complexity;
    private final List<Motion> motions;
    private final int timeoutSeconds;
    private final OutType outType;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MotionListener listener;
    private CompletionCallback completionCallback;
    private boolean released;
    private int generation;

    private FaceDetector(Builder b) {
        context = b.context;
        complexity = b.complexity == null ? Complexity.NORMAL : b.complexity;
        List<Motion> all = b.motions == null || b.motions.isEmpty() ? new ArrayList<Motion>() : new ArrayList<>(b.motions);
        if (all.isEmpty()) {
            all.add(Motion.BLINK);
        }
        int count = Math.min(all.size(), Math.max(1, complexity.getMotionCount()));
        motions = new ArrayList<>(all.subList(0, count));
        timeoutSeconds = b.timeout;
        outType = b.outType == null ? OutType.SINGLE_IMAGE : b.outType;
    }

    public void setListener(MotionListener listener) {
        this.listener = listener;
    }

    public void setCompletionCallback(CompletionCallback callback) {
        this.completionCallback = callback;
    }

    public List<Motion> getMotions() {
        return motions;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /** (Re)starts the motion sequence from the first motion. */
    public void start() {
        if (released) {
            return;
        }
        final int run = ++generation;
        long at = 0;
        for (final Motion motion : motions) {
            handler.postDelayed(() -> {
                if (run != generation || listener == null) return;
                listener.onMotionStart(motion);
                listener.onFaceStatus(motion, FaceQuality.GOOD, 0.8f);
            }, at);
            at += STEP_MS;
            handler.postDelayed(() -> {
                if (run != generation || listener == null) return;
                listener.onMotionProgress(motion, 1f);
            }, at);
            at += STEP_MS;
        }
        handler.postDelayed(() -> {
            if (run != generation) return;
            if (completionCallback != null) completionCallback.onMotionsCompleted(motions, outType);
        }, at);
    }

    public void stop() {
        generation++;
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
        released = true;
        listener = null;
        completionCallback = null;
    }

    public static class Builder {
        private final Context context;
        private Complexity complexity;
        private List<Motion> motions;
        private int timeout = 10;
        private OutType outType;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setComplexity(Complexity complexity) {
            this.complexity = complexity;
            return this;
        }

        public Builder setMotions(List<Motion> motions) {
            this.motions = motions;
            return this;
        }

        /** Seconds a single motion may take. */
        public Builder setTimeout(int seconds) {
            this.timeout = seconds;
            return this;
        }

        public Builder setOutType(OutType outType) {
            this.outType = outType;
            return this;
        }

        public FaceDetector build() {
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            return new FaceDetector(this);
        }
    }
}

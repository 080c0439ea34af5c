package cn.welvarex.liveness.listener;

import cn.welvarex.liveness.enums.FaceQuality;
import cn.welvarex.liveness.enums.Motion;

/** Progress of the motions of a liveness check, reported by the face detector. */
public interface MotionListener {
    void onMotionStart(Motion motion);

    void onMotionProgress(Motion motion, float progress);

    void onFaceStatus(Motion motion, FaceQuality quality, float proportion);

    void onMotionTimeout();
}

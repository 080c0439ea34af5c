package cn.welvarex.liveness.util;

import java.io.Serializable;

import cn.welvarex.liveness.model.CapturedFrame;

/** What LivenessActivity returns under "key_detect_result": the captured frames, best last. */
public class DetectResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private CapturedFrame[] frames = new CapturedFrame[0];

    public void setFrames(CapturedFrame[] frames) {
        this.frames = frames == null ? new CapturedFrame[0] : frames;
    }

    public CapturedFrame[] getFrames() {
        return frames;
    }
}

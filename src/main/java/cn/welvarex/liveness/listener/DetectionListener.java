package cn.welvarex.liveness.listener;

import cn.welvarex.liveness.enums.ErrorType;
import cn.welvarex.liveness.model.CapturedFrame;
import cn.welvarex.liveness.model.HackResult;

/** Outcome of a liveness check: captured frames, the anti-spoofing check and errors. */
public interface DetectionListener {
    /** 0 means the detection failed, 1 that more than one face was seen. */
    void onDetectionError(int errorCode);

    void onFramesCaptured(CapturedFrame[] frames);

    void onHackCheckPassed(CapturedFrame[] frames, HackResult result);

    void onHackCheckFailed(CapturedFrame[] frames, String error);

    void onError(ErrorType error, String message);
}

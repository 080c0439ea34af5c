package cn.welvarex.liveness.model;

import java.io.Serializable;

import cn.welvarex.liveness.enums.Motion;

/** One frame kept during a liveness check, as encoded image bytes (JPEG). */
public class CapturedFrame implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] data;
    private final Motion motion;
    private final long timestamp;

    public CapturedFrame(byte[] data, Motion motion, long timestamp) {
        this.data = data;
        this.motion = motion;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public Motion getMotion() {
        return motion;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

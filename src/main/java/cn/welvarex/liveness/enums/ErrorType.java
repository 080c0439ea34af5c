package cn.welvarex.liveness.enums;

/** Errors that end a liveness check. */
public enum ErrorType {
    DETECTOR_CREATE_ERROR, CAMERA_ERROR, UNKNOW
}

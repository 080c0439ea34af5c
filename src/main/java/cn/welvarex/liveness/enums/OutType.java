package cn.welvarex.liveness.enums;

/** What a finished check hands back: the best frame alone, or one frame per motion. */
public enum OutType {
    SINGLE_IMAGE, MULTI_IMAGE
}

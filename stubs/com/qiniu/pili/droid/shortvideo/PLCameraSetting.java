// Stand-in for Qiniu PLDroidShortVideo (com.qiniu.pili.droid.shortvideo), which no registry serves
// (a vendor jar with native libraries): the camera choice of the recorder.
package com.qiniu.pili.droid.shortvideo;

public class PLCameraSetting {
    public enum CAMERA_FACING_ID {
        CAMERA_FACING_BACK, CAMERA_FACING_FRONT, CAMERA_FACING_3RD
    }

    private CAMERA_FACING_ID cameraId = CAMERA_FACING_ID.CAMERA_FACING_BACK;

    public void setCameraId(CAMERA_FACING_ID id) {
        cameraId = id;
    }

    public CAMERA_FACING_ID getCameraId() {
        return cameraId;
    }
}

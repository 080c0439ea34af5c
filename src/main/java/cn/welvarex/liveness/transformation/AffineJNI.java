/*
 * Declares static native entry points into the transform-liveness-lib library for face tracking,
 * blur scoring and blurring, head pose, and nod, shake-head and open-mouth checks. The library is
 * loaded once when the class initializes. Each of the three gesture detectors has a matching reset
 * method.
 */
package cn.welvarex.liveness.transformation;

import android.graphics.Bitmap;

public class AffineJNI {
    /**加载动态库*/
    static {
        // This runs once, on class load. If the library cannot be found, UnsatisfiedLinkError
        // propagates from the first touch of this class.
        System.loadLibrary("transform-liveness-lib");
    }

    /**
     * 关键点检测信息转移到人脸动态追踪进行处理
     */
    public static native float[] precessDetections(int width, int height,float scale, float[] Landmarks, float[]faceRects, float[]pose, float[]quality);

    /**
     * 图像模糊度检测
     */
    public static  native double blurDetection(byte[] imageData,int width,int height);

    /**
     * This returns nothing. LivenessActivity.showImage calls it with radius 20 and then displays
     * the same Bitmap object.
     */
    public static native void blurBitmap(Bitmap bitmap, int radius);

    /**
     * 计算张嘴程度
     */
    public static  native float getOpenMouthDegrees(float []data);
    public static  native float[] headPoseEstimationProcess(float []data, int selectorFlag);

    public static native boolean newNodHeadDetection(float []data, float headID);

    public static native void nodHeadReset();

    public static native boolean newShakeHeadDetection(float []data, float headID);

    public static native void shakeHeadReset();

    public static native boolean newOpenMouthDetection(float []data, float headID);

    public static native void openMouthReset();

    public static native String encrypt(String data);
}

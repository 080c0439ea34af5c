/*
 * Bitmap helpers for scaling, centre-cropping and converting images to JPEG or raw pixel bytes.
 */
package cn.welvarex.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class BitmapUtils {

    /**
     * Caps the longer side at 1024 px, then encodes JPEG at quality 50; the stream starts sized to
     * the raw pixel byte count.
     */
    public static byte[] toJpegBytes(Bitmap bitmap) {
        Bitmap resizedBitmap = scaleToMax(bitmap, 1024);
        Logger.logMessage("resizedBitmap width:" + resizedBitmap.getWidth() + ";" + "height:" + resizedBitmap.getHeight());
        ByteArrayOutputStream stream = new ByteArrayOutputStream(resizedBitmap.getByteCount());
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        return stream.toByteArray();
    }

    public static byte[] toPixelBytes(Bitmap bitmap) {
        java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        return byteBuffer.array();
    }

    /**
     * Scales each axis separately, so the aspect ratio is not kept; false turns off filtering.
     */
    public static Bitmap scaleTo(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * Returns the same bitmap when it already fits; otherwise both sides scale by one factor, so
     * 2048x1536 gives 0.5 and 1024x768.
     */
    private static Bitmap scaleToMax(Bitmap bitmap, int maxWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int max = width >= height ? width : height;

        if (max <= maxWidth) return bitmap;

        float scale = ((float) maxWidth) / max;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * ratio is a percentage of each side, centred: 40 gives an offset factor of 0.3, so a 1000x500
     * image yields the 400x200 area from (300,150).
     */
    public static Bitmap cropCenter(Bitmap bitmap, int ratio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double top = 0.5 - 0.5 * ratio / 100;
        return Bitmap.createBitmap(bitmap, (int) (width * top), (int) (height * top), width * ratio / 100, height * ratio / 100);
    }
}

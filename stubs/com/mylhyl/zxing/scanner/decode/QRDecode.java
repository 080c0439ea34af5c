/*
 * Stand-in for mylhyl Zxing-Scanner (com.mylhyl.zxing.scanner), which no registry serves.
 * Reads a QR / bar code from a picture with ZXing core.
 */
package com.mylhyl.zxing.scanner.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;

import java.io.FileDescriptor;
import java.util.EnumMap;
import java.util.Map;

public final class QRDecode {

    /** Longest side a picture is scaled down to before decoding. */
    private static final int MAX_PICTURE_PIXEL = 1024;

    public static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    private QRDecode() {
    }

    /** Decodes the picture and reports the result (null when no code was found) to the listener. */
    public static void decodeQR(Bitmap srcBitmap, OnScannerCompletionListener listener) {
        Result result = srcBitmap == null ? null : decodeQR(srcBitmap);
        ParsedResult parsedResult = result == null ? null : ResultParser.parseResult(result);
        if (listener != null) {
            listener.onScannerCompletion(result, parsedResult, srcBitmap);
        }
    }

    public static void decodeQR(String picturePath, OnScannerCompletionListener listener) {
        decodeQR(loadBitmap(picturePath), listener);
    }

    /** The decoded code, or null. */
    public static Result decodeQR(Bitmap srcBitmap) {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        int[] pixels = new int[width * height];
        srcBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(bitmap, HINTS);
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** Loads the picture behind a file descriptor, scaled down to at most 1024 px a side. */
    public static Bitmap loadBitmap(FileDescriptor fileDescriptor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /** Loads the picture at this path, scaled down to at most 1024 px a side. */
    public static Bitmap loadBitmap(String picturePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(picturePath, options);
    }

    private static int sampleSize(BitmapFactory.Options options) {
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (side / sample > MAX_PICTURE_PIXEL) {
            sample *= 2;
        }
        return sample;
    }
}

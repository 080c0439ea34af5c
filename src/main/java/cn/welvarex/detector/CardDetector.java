/*
 * Validates a card image on the device before sending it for remote recognition. A TensorFlow Lite
 * model, loaded from assets in the constructor, runs on a 128x128 copy of the image. A native
 * routine turns the model's four outputs into a label, a score and eight corner values, which must
 * pass score, label, location and sharpness checks. Only then is the card crop cut from the
 * corners and the image sent as JPEG to a recognition or OCR client, whose callback reports to the
 * listener. The interpreter, input buffer, output arrays, corners and crop are instance state
 * reused by every call, and cropCard relies on corners set by the preceding verifyDetection.
 */
package cn.welvarex.detector;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.welvarex.recognition.RecognitionClient;
import cn.welvarex.recognition.RecognitionResponse;
import cn.welvarex.ocr.OcrClient;
import cn.welvarex.ocr.OcrResponse;
import cn.welvarex.transformation.AffineJNI;
import cn.welvarex.util.BitmapUtils;
import cn.welvarex.util.Logger;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;

import org.tensorflow.lite.Interpreter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class CardDetector {

    /**
     * Shared by every instance and not final; a detection whose score (output[2]) is below this is
     * rejected.
     */
    private static float scoreThreshold = 0.98f;
    /**
     * Blur scores above this reject the image; see isBlurry.
     */
    private static double blurThreshold = 6.5;
    private static final String TAG = "LFCardDetector";

    private Interpreter interpreter;

    private String modelPath;

    private float[] corners;
    private Bitmap croppedBitmap = null;
    /**
     * Sized 16384 = 128*128, one ARGB int per pixel of the scaled model input.
     */
    private int[] pixels = new int[16 * 1024];
    private java.nio.ByteBuffer inputBuffer = null;

    /**
     * Maps each model output index to the array the interpreter writes into, so every run
     * overwrites the same four arrays.
     */
    HashMap<Integer, Object> outputs = new HashMap<>();
    private float[] locations = null;
    private float[] confidences = null;
    private float[] classes = null;
    private float[] counts = null;

    /**
     * Any early return leaves interpreter null, which makes verifyDetection, and so both recognize
     * methods, fail.
     */
    public CardDetector(Context context) {
        if (TextUtils.isEmpty(SdkConfig.appId)) {
            Log.e(TAG, "未设置appId");
            return;
        }

        if (TextUtils.isEmpty(SdkConfig.appSecret)) {
            Log.e(TAG, "未设置appSecret");
            return;
        }

        modelPath = "ocr.model";

        MappedByteBuffer buffer = loadModelFile(context);
        if (buffer == null) {
            Log.e(TAG, "sdk初始化失败");
            return;
        }
        interpreter = new Interpreter(buffer, 1);

        // 128*128 pixels, 3 channels and 4 bytes per float give 196608 bytes; native byte order
        // lets the interpreter read the floats directly.
        inputBuffer = ByteBuffer.allocateDirect(1 * 128 * 128 * 3 * 4);
        inputBuffer.order(ByteOrder.nativeOrder());

        // Each array holds 330 entries for a batch of one; the widths of 4, 8, 4 and 4 floats per
        // entry must match the model's output shapes.
        locations = new float[1 * 330 * 4];
        confidences = new float[1 * 330 * 8];
        classes = new float[1 * 330 * 4];
        counts = new float[1 * 330 * 4];

        outputs.put(0, locations);
        outputs.put(1, confidences);
        outputs.put(2, classes);
        outputs.put(3, counts);

    }

    /**
     * Memory-maps the asset read-only, using the descriptor's start offset and declared length
     * because the asset sits inside the APK; openFd needs the asset stored uncompressed, and a
     * missing file gives null.
     */
    private MappedByteBuffer loadModelFile(Context context) {
        try (AssetFileDescriptor fileDescriptor = context.getAssets().openFd(modelPath);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
             FileChannel fileChannel = inputStream.getChannel()) {
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);

            int bufferSize = buffer.remaining();
            byte[] byteArray = new byte[bufferSize];
            buffer.get(byteArray, 0, bufferSize);
            return buffer;
        } catch (IOException e) {
            Log.e(TAG, "未找到模型文件");
            return null;
        }
    }

    /**
     * Expects a 128x128 bitmap, since the loop reads exactly 16384 pixels row by row and writes
     * RGB floats per pixel, dropping alpha; rewind lets each call overwrite the previous input.
     */
    private void fillInputBuffer(Bitmap bitmap) {
        if (inputBuffer == null) return;
        inputBuffer.rewind();
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int pixel = 0;
        for (int i = 0; i < 128; ++i) {
            for (int j = 0; j < 128; ++j) {
                final int pixelValue = pixels[pixel++];
                int r = (pixelValue >> 16) & 0xFF;
                int g = (pixelValue >> 8) & 0xFF;
                int b = pixelValue & 0xFF;

                // Normalize each channel from [0, 255] to [-1, 1)
                float bias = 128;
                float division = 128;
                // For example 0 maps to -1, 128 to 0 and 255 to 127/128.
                inputBuffer.putFloat((r - bias) / division);
                inputBuffer.putFloat((g - bias) / division);
                inputBuffer.putFloat((b - bias) / division);
            }
        }
    }

    /**
     * Checks as type 2 (bank card front), then sends the full image, not the crop, to the
     * recognition client; the listener gets the original, the crop and no proto image.
     */
    public void recognizeRemote(final int isAuto, final boolean isVertical, final boolean isCameraFrame, final Bitmap bitmap,
                                Map<String, Object> params, final RecognizeListener listener) {
        if (!verifyDetection(bitmap, 2)) {
            if (listener != null) listener.onRecognizeFail();
            return;
        }
        cropCard(isCameraFrame, bitmap);
        Logger.logMessage("isRequesting");
        // The callback reads the croppedBitmap field when the reply arrives, so it sees the value
        // left by the latest cropCard.
        new RecognitionClient().request(isAuto, isVertical, BitmapUtils.toJpegBytes(bitmap), params, new RecognitionClient.ResponseCallback() {
            @Override
            public void onSuccess(RecognitionResponse response) {
                Logger.logMessage("isResponse ok");
                if (listener != null)
                    listener.onRecognizeSuccess(bitmap, croppedBitmap, null, response);
            }

            @Override
            public void onFail(String err) {
                Logger.logMessage("isResponse fail");
                if (listener != null) listener.onRecognizeFail();
            }
        });
    }

    /**
     * Same flow as recognizeRemote, but the caller's type drives both the label check and the OCR
     * request, and the reply carries an extra image.
     */
    public void recognizeWithType(final int isAuto, final boolean isVertical, final boolean isCameraFrame, final Bitmap bitmap,
                                  final int type, Map<String, Object> params, final RecognizeListener listener) {
        if (!verifyDetection(bitmap, type)) {
            if (listener != null) listener.onRecognizeFail();
            return;
        }
        cropCard(isCameraFrame, bitmap);
        Logger.logMessage("isRequesting");
        new OcrClient().requestOcr(isAuto, isVertical, BitmapUtils.toJpegBytes(bitmap), type, params, new OcrClient.OcrCallback() {
            @Override
            public void onOcrSuccess(OcrResponse response, String bgProtoImage) {
                Logger.logMessage("isResponse ok");
                // bgProtoImage is Base64 text of an encoded image; decoding it yields the
                // protoBitmap passed to the listener.
                byte[] decodedBytes = Base64.decode(bgProtoImage, Base64.DEFAULT);
                Bitmap protoBitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                if (listener != null)
                    listener.onRecognizeSuccess(bitmap, croppedBitmap, protoBitmap, response);
            }

            @Override
            public void onOcrFail(String err) {
                Logger.logMessage("isResponse fail");
                if (listener != null) listener.onRecognizeFail();
            }
        });
    }

    /**
     * Only camera frames are cropped; otherwise croppedBitmap stays null. Corners are fractions of
     * the image size: on a 1000x800 frame, left 0.1, top 0.2, right 0.9 and bottom 0.7 give a crop
     * at (100,160) of 800x400.
     */
    private void cropCard(boolean isCameraFrame, Bitmap bitmap) {
        croppedBitmap = null;
        if (isCameraFrame && corners != null) {
            // corners[0..7] hold output[7..14]; left is the smaller of corners 0 and 2, top of 1
            // and 7, right the larger of 4 and 6, bottom the larger of 3 and 5.
            float left = corners[0] > corners[2] ? corners[2] : corners[0];
            float top = corners[1] > corners[7] ? corners[7] : corners[1];
            float right = corners[4] > corners[6] ? corners[4] : corners[6];
            float bottom = corners[3] > corners[5] ? corners[3] : corners[5];

            int cropX = (int) (left * bitmap.getWidth());
            int cropY = (int) (top * bitmap.getHeight());
            int cropWidth = (int) ((right - left) * bitmap.getWidth());
            int cropHeight = (int) ((bottom - top) * bitmap.getHeight());
            Log.e("ocr", "图片宽高: 宽=" + bitmap.getWidth() + "高=" + bitmap.getHeight());
            Log.e("ocr", "a,b=(" + cropX + "," + cropY + ")");
            Log.e("ocr", "c,d=(" + cropWidth + "," + cropHeight + ")");
            croppedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
        }
    }

    /**
     * Runs the model on a 128x128 scaled copy, then rejects on a short native result, a score
     * below scoreThreshold, a label not matching type, corners outside their bands, or blur, in
     * that order; the blur check uses the full-size bitmap. corners is stored before the score
     * check, so it reflects the latest run even when this returns false.
     */
    private boolean verifyDetection(Bitmap bitmap, int type) {
        if (interpreter == null) {
            Log.e(TAG, "sdk初始化错误.");
            return false;
        }
        Bitmap newBitmap = BitmapUtils.scaleTo(bitmap, 128, 128);
        fillInputBuffer(newBitmap);
        interpreter.runForMultipleInputsOutputs(new Object[]{inputBuffer}, outputs);

        // Only the result's layout is relied on: index 1 is the label, index 2 the score and 7 to
        // 14 the corner values, hence the 15-element minimum.
        float[] output = AffineJNI.precessDetections(1, 4, 330, 1,
                locations, confidences, classes, counts);
        if (output == null || output.length < 15) {
            Logger.logMessage("output error");
            return false;
        }
        corners = new float[8];
        System.arraycopy(output, 7, corners, 0, 8);
        Logger.logMessage("score:" + output[2]);
        Logger.logMessage("label:" + output[1]);
        Logger.logMessage("corner:" + output[7] + "," + output[8] + "," + output[9] + "," + output[10] + ","
                + output[11] + "," + output[12] + "," + output[13] + "," + output[14]);
        if (output[2] < scoreThreshold) {
            Logger.logMessage("low score");
            return false;
        }
        // Labels are floats compared within 0.1 of 1, 2 or 3; type 3 accepts 1 or 2, and any other
        // type rejects.
        switch (type) {
            case 0: {
                // id card front
                if (!(output[1] > 0.9 && output[1] < 1.1)) {
                    Logger.logMessage("id card front error type");
                    return false;
                }
                break;
            }
            case 1: {
                // id card back
                if (!(output[1] > 1.9 && output[1] < 2.1)) {
                    Logger.logMessage("id card back error type");
                    return false;
                }
                break;
            }
            case 2: {
                // bank card front
                if (!(output[1] > 2.9 && output[1] < 3.1)) {
                    Logger.logMessage("bank card front error type");
                    return false;
                }
                break;
            }
            case 3: {
                // either side of an id card
                if (!((output[1] > 0.9 && output[1] < 1.1) || (output[1] > 1.9 && output[1] < 2.1))) {
                    Logger.logMessage("smart error type");
                    return false;
                }
                break;
            }
            default:
                return false;
        }
        if (!isLocationValid(output)) {
            Logger.logMessage("invalid location");
            return false;
        }
        if (isBlurry(bitmap)) {
            Logger.logMessage("is blur");
            return false;
        }
        return true;
    }

    /**
     * Setting the field to null makes later calls fail the initialisation check instead of using a
     * closed interpreter.
     */
    public void close() {
        if (interpreter != null) interpreter.close();
        interpreter = null;
    }

    /**
     * Only the central 40% of width and height is scored, so background around the card does not
     * count.
     */
    private boolean isBlurry(Bitmap bitmap) {
        Bitmap croppedBitmap = BitmapUtils.cropCenter(bitmap, 40);
        double score = AffineJNI.blurDetection(BitmapUtils.toPixelBytes(croppedBitmap), croppedBitmap.getWidth(), croppedBitmap.getHeight());
        Logger.logMessage("blur score:" + score);
        return score > blurThreshold;
    }

    /**
     * Taken together, the bounds require output[7], [8], [9] and [14] to lie in (0.06, 0.2) and
     * output[10] to [13] in (0.8, 0.99).
     */
    private boolean isLocationValid(float[] output) {
        return (output[7] > 0.06F && output[7] < 0.99F) && output[7] < 0.2F && (output[8] > 0.06F && output[8] < 0.99F) && output[8] < 0.2F &&
                (output[9] > 0.06F && output[9] < 0.99F) && output[9] < 0.2F && (output[10] > 0.06F && output[10] < 0.99F) && output[10] > 0.8F &&
                (output[11] > 0.06F && output[11] < 0.99F) && output[11] > 0.8F && (output[12] > 0.06F && output[12] < 0.99F) && output[12] > 0.8F &&
                (output[13] > 0.06F && output[13] < 0.99F) && output[13] > 0.8F && (output[14] > 0.06F && output[14] < 0.99F) && output[14] < 0.2F;
    }
}

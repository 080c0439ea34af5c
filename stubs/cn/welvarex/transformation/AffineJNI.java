// Stand-in for the native card-detection helpers of the welvarex OCR SDK (cn.welvarex.transformation),
// which no registry serves (a native library): the same two computations written in Java.
package cn.welvarex.transformation;

public final class AffineJNI {
    private AffineJNI() {
    }

    /**
     * Picks the best box of the detection model's outputs. The result holds: [0] box index,
     * [1] label, [2] score, [3..6] the box (left, top, right, bottom, normalised) and [7..14] its
     * four corners (x, y pairs: top-left, top-right, bottom-right, bottom-left). Null when nothing
     * was detected.
     *
     * @param batch      images in the batch (1)
     * @param boxSize    values per box in locations (4)
     * @param boxCount   boxes per image
     * @param imageIndex the image to read (1-based)
     * @param locations  boxCount * boxSize values (ymin, xmin, ymax, xmax)
     * @param confidences boxCount * classCount scores
     * @param classes    class per box (may be empty, then the best class of confidences is used)
     * @param counts     detections per image (may be empty, then boxCount)
     */
    public static float[] precessDetections(int batch, int boxSize, int boxCount, int imageIndex,
                                            float[] locations, float[] confidences, float[] classes, float[] counts) {
        if (locations == null || confidences == null || boxCount <= 0 || boxSize < 4) {
            return null;
        }
        int n = boxCount;
        if (counts != null && counts.length >= imageIndex && imageIndex > 0 && counts[imageIndex - 1] > 0) {
            n = Math.min(n, (int) counts[imageIndex - 1]);
        }
        int classCount = Math.max(1, confidences.length / boxCount);
        int best = -1;
        int bestLabel = 0;
        float bestScore = -1f;
        for (int i = 0; i < n && (i + 1) * boxSize <= locations.length; i++) {
            if (classes != null && classes.length > i && classCount == 1) {
                float s = confidences[i];
                if (s > bestScore) {
                    bestScore = s;
                    best = i;
                    bestLabel = (int) classes[i];
                }
                continue;
            }
            for (int c = 0; c < classCount && i * classCount + c < confidences.length; c++) {
                float s = confidences[i * classCount + c];
                if (s > bestScore) {
                    bestScore = s;
                    best = i;
                    bestLabel = c;
                }
            }
        }
        if (best < 0) {
            return null;
        }
        float top = clamp(locations[best * boxSize]);
        float left = clamp(locations[best * boxSize + 1]);
        float bottom = clamp(locations[best * boxSize + 2]);
        float right = clamp(locations[best * boxSize + 3]);
        return new float[]{best, bestLabel, bestScore, left, top, right, bottom,
                left, top, right, top, right, bottom, left, bottom};
    }

    /**
     * Blur score of a grey or RGBA pixel buffer: the inverse of the variance of the Laplacian
     * (sharp images have a large variance, so a small score); higher means blurrier.
     */
    public static double blurDetection(byte[] imageData, int width, int height) {
        if (imageData == null || width < 3 || height < 3) {
            return Double.MAX_VALUE;
        }
        int channels = Math.max(1, imageData.length / (width * height));
        double sum = 0;
        double sumSq = 0;
        int count = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                double lap = 4 * grey(imageData, x, y, width, channels)
                        - grey(imageData, x - 1, y, width, channels)
                        - grey(imageData, x + 1, y, width, channels)
                        - grey(imageData, x, y - 1, width, channels)
                        - grey(imageData, x, y + 1, width, channels);
                sum += lap;
                sumSq += lap * lap;
                count++;
            }
        }
        double mean = sum / count;
        double variance = sumSq / count - mean * mean;
        return variance <= 0 ? Double.MAX_VALUE : 1000.0 / variance;
    }

    private static double grey(byte[] data, int x, int y, int width, int channels) {
        int i = (y * width + x) * channels;
        if (channels >= 3) {
            return 0.299 * (data[i] & 0xFF) + 0.587 * (data[i + 1] & 0xFF) + 0.114 * (data[i + 2] & 0xFF);
        }
        return data[i] & 0xFF;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}

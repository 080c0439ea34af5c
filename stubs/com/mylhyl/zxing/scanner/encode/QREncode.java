/*
 * Stand-in for mylhyl Zxing-Scanner (com.mylhyl.zxing.scanner), which no registry serves.
 * Draws a QR code bitmap for a text with ZXing core.
 */
package com.mylhyl.zxing.scanner.encode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public final class QREncode {

    private final Builder builder;

    private QREncode(Builder builder) {
        this.builder = builder;
    }

    /** The QR code, size x size pixels, or null when the text cannot be encoded. */
    public Bitmap encodeAsBitmap() {
        if (builder.contents == null || builder.contents.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, builder.encoding);
        hints.put(EncodeHintType.MARGIN, builder.margin);
        hints.put(EncodeHintType.ERROR_CORRECTION, builder.logoBitmap != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
        int size = builder.size > 0 ? builder.size : 400;
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(builder.contents, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? builder.color : builder.backgroundColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (builder.logoBitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            int logoSize = width / 5;
            Bitmap logo = Bitmap.createScaledBitmap(builder.logoBitmap, logoSize, logoSize, true);
            canvas.drawBitmap(logo, (width - logoSize) / 2f, (height - logoSize) / 2f, null);
        }
        return bitmap;
    }

    public static final class Builder {
        private final Context context;
        private String contents;
        private int size;
        private int margin = 4;
        private int color = Color.BLACK;
        private int backgroundColor = Color.WHITE;
        private String encoding = "UTF-8";
        private Bitmap logoBitmap;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContents(String contents) {
            this.contents = contents;
            return this;
        }

        /** Side of the bitmap in pixels. */
        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        /** Quiet zone in modules. */
        public Builder setMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder setLogoBitmap(Bitmap logoBitmap) {
            this.logoBitmap = logoBitmap;
            return this;
        }

        public QREncode build() {
            return new QREncode(this);
        }

        public Context getContext() {
            return context;
        }
    }
}

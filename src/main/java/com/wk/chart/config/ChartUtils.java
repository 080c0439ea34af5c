/*
 * Null-safe emptiness test, point-in-rectangle test and text-bound measurement for chart drawing.
 */
package com.wk.chart.config;

import android.graphics.Rect;
import android.text.TextPaint;

import java.util.Collection;

public class ChartUtils {

    public static boolean isEmpty(Collection list) {
        return list == null || list.size() == 0;
    }

    /**
     * rect reads as left, top, right, bottom; left and top edges are inside, right and bottom are
     * not, and a short or inverted array gives false.
     */
    public static boolean isPointInRect(float[] rect, float x, float y) {
        if (rect.length < 4) {
            return false;
        }
        if (rect[0] >= rect[2] || rect[1] >= rect[3]) {
            return false;
        }
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    public static void measureTextBounds(TextPaint paint, Rect rect) {
        paint.getTextBounds("9.Y", 0, 3, rect);
    }
}

/*
 * Turns numbers into chart text. formatDecimal and formatLong return a ChartValue with display
 * text, a float ratio and a rawValue holding the digits without the decimal point. formatFloat and
 * formatWithUnit return strings truncated toward zero.
 */
package com.wk.chart.config;

import com.wk.chart.entry.ChartValue;

import java.math.BigDecimal;

public class NumberFormatter {
    private static final int[] unitThresholds = new int[]{1000, 1000000};
    private static final String[] unitSuffixes = new String[]{"K", "M"};

    private static final String[] decimalPatterns = new String[]{
        "0.",
        "0.0",
        "0.00",
        "0.000",
        "0.0000",
        "0.00000",
        "0.000000",
        "0.0000000",
        "0.00000000",
        "0.000000000",
        "0.0000000000"
    };

    public static ChartValue formatDecimal(BigDecimal decimal, int scale) {
        ChartValue result = new ChartValue();
        StringBuilder sb = new StringBuilder(decimal.setScale(scale, BigDecimal.ROUND_DOWN).toPlainString());
        result.text = sb.toString();
        result.ratio = Float.parseFloat(result.text);
        // Example, scale 2: 12.3456 gives text 12.34 and rawValue 1234, since the character
        // deleted is the decimal point scale places from the end.
        result.rawValue = Long.parseLong(scale > 0 ? sb.deleteCharAt(result.text.length() - 1 - scale).toString() : result.text);
        return result;
    }

    public static ChartValue formatLong(long value, int scale) {
        ChartValue result = new ChartValue();
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        if (scale > 0) {
            int index, length;
            if (value < 0) {
                length = sb.length() - 1;
                index = 1;
            } else {
                length = sb.length();
                index = 0;
            }
            // Examples, scale 3: 12345 gives 12.345, 123 gives 0.123 through pattern 0., and -5
            // gives -0.005 because index skips the sign.
            if (scale < length) {
                sb.insert(length - scale + index, ".");
            } else {
                int digits = scale - length;
                sb.insert(index, digits < decimalPatterns.length ? decimalPatterns[digits] : decimalPatterns[decimalPatterns.length - 1]);
            }
        }
        result.text = sb.toString();
        result.ratio = Float.parseFloat(result.text);
        result.rawValue = value;
        return result;
    }

    public static String formatFloat(float number, int scale) {
        // Going through String.valueOf keeps the float's short decimal text, so 0.1f at scale 2
        // gives 0.10; NaN becomes 0.
        BigDecimal bd = new BigDecimal(String.valueOf(Float.isNaN(number) ? 0f : number));
        return bd.setScale(scale, BigDecimal.ROUND_DOWN).toPlainString();
    }

    public static String formatWithUnit(float number) {
        String unit = "";
        int length = unitThresholds.length;
        // Largest threshold first, strict test: 2500000 gives 2.50M, 1500 gives 1.50K, and 1000
        // stays 1000.00.
        for (int index = length - 1; index >= 0; index--) {
            if (number > unitThresholds[index]) {
                number /= unitThresholds[index];
                unit = unitSuffixes[index];
                break;
            }
        }
        return formatFloat(number, 2).concat(unit);
    }


}

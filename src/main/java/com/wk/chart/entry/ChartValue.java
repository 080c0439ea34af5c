/*
 * Carries one chart number as display text, a raw long and a float ratio, which default to "0", 0
 * and 0.
 */
package com.wk.chart.entry;

public class ChartValue {
    public String text = "0";
    public long rawValue = 0;
    public float ratio = 0;
}

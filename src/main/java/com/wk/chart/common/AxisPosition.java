/*
 * Enumerates where an axis is shown (left, right or automatic), each value carrying a fixed int
 * code.
 */
package com.wk.chart.common;

//坐标轴显示位置枚举类
public enum AxisPosition {
    LEFT(0), RIGHT(1), AUTO(2);
    final int nativeInt;

    AxisPosition(int i) {
        this.nativeInt = i;
    }
}

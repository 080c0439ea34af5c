/*
 * Enumerates the axis sides (left, right or both), each tagged with a fixed int code.
 */
package com.wk.chart.common;

//坐标轴方位枚举类
public enum AxisSide {
    LEFT(0), RIGHT(1), ALL(2);
    final int nativeInt;

    AxisSide(int i) {
        this.nativeInt = i;
    }
}

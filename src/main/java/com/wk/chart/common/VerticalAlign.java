/*
 * Enumerates vertical text placement (top, bottom or automatic), each with an int code.
 */
package com.wk.chart.common;

//文字对齐方式
public enum VerticalAlign {
    TOP(0), BOTTOM(1), AUTO(2);
    final int nativeInt;

    VerticalAlign(int nativeInt) {
        this.nativeInt = nativeInt;
    }
}

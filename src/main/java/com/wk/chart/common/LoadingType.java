/*
 * Enumerates the load directions (left, right or full refresh), each tagged with an int code.
 */
package com.wk.chart.common;

public enum LoadingType {
    //表示向左加载，向右加载，刷新加载
    LEFT_LOADING(0), RIGHT_LOADING(1), REFRESH_LOADING(2);
    final int nativeInt;

    LoadingType(int i) {
        this.nativeInt = i;
    }
}

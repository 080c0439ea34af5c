// Stand-in for the KLineChart library (fujianlian, a modified fork), which no registry serves:
// the main-chart indicator shown over the candles.
package com.github.fujianlian.klinechart.draw;

public enum Status {
    MA, EMA, BOLL, NONE
}

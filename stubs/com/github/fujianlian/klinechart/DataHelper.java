// Stand-in for the KLineChart library (fujianlian, a modified fork), which no registry serves:
// computes the indicators of a candle list (oldest first): MA, EMA, BOLL, MACD, KDJ and RSI.
package com.github.fujianlian.klinechart;

import java.util.List;

public final class DataHelper {
    private DataHelper() {
    }

    /**
     * Fills every entity's indicator values. Periods: three MA, three EMA, BOLL (n, width k),
     * MACD (short, long, signal), KDJ (n, m1, m2) and three RSI periods. A period below 1 counts
     * as 1.
     */
    public static void calculate(List<KLineEntity> list, int ma1, int ma2, int ma3,
                                 int ema1, int ema2, int ema3, int bollN, int bollK,
                                 int macdShort, int macdLong, int macdSignal,
                                 int kdjN, int kdjM1, int kdjM2, int rsi1, int rsi2, int rsi3) {
        if (list == null || list.isEmpty()) return;
        int[] maPeriods = {ma1, ma2, ma3};
        for (int p = 0; p < 3; p++) calculateMa(list, p, Math.max(1, maPeriods[p]));
        int[] emaPeriods = {ema1, ema2, ema3};
        for (int p = 0; p < 3; p++) calculateEma(list, p, Math.max(1, emaPeriods[p]));
        calculateBoll(list, Math.max(1, bollN), bollK);
        calculateMacd(list, Math.max(1, macdShort), Math.max(1, macdLong), Math.max(1, macdSignal));
        calculateKdj(list, Math.max(1, kdjN), Math.max(1, kdjM1), Math.max(1, kdjM2));
        int[] rsiPeriods = {rsi1, rsi2, rsi3};
        for (int p = 0; p < 3; p++) calculateRsi(list, p, Math.max(1, rsiPeriods[p]));
    }

    /** Simple moving average of the close; the first n-1 candles average what is there. */
    static void calculateMa(List<KLineEntity> list, int slot, int n) {
        double sum = 0;
        for (int i = 0; i < list.size(); i++) {
            sum += list.get(i).getClosePrice();
            if (i >= n) sum -= list.get(i - n).getClosePrice();
            list.get(i).ma[slot] = (float) (sum / Math.min(i + 1, n));
        }
    }

    /** Exponential moving average: ema = (2 * close + (n - 1) * previous) / (n + 1). */
    static void calculateEma(List<KLineEntity> list, int slot, int n) {
        double ema = 0;
        for (int i = 0; i < list.size(); i++) {
            double close = list.get(i).getClosePrice();
            ema = i == 0 ? close : (2 * close + (n - 1) * ema) / (n + 1);
            list.get(i).ema[slot] = (float) ema;
        }
    }

    /** Bollinger bands: middle = MA(n), up/down = middle +/- k standard deviations. */
    static void calculateBoll(List<KLineEntity> list, int n, int k) {
        for (int i = 0; i < list.size(); i++) {
            int from = Math.max(0, i - n + 1);
            int count = i - from + 1;
            double sum = 0;
            for (int j = from; j <= i; j++) sum += list.get(j).getClosePrice();
            double mb = sum / count;
            double sq = 0;
            for (int j = from; j <= i; j++) {
                double diff = list.get(j).getClosePrice() - mb;
                sq += diff * diff;
            }
            double md = Math.sqrt(sq / count);
            KLineEntity e = list.get(i);
            e.mb = (float) mb;
            e.up = (float) (mb + k * md);
            e.dn = (float) (mb - k * md);
        }
    }

    /** MACD: dif = EMA(short) - EMA(long), dea = EMA(dif, signal), macd = 2 * (dif - dea). */
    static void calculateMacd(List<KLineEntity> list, int shortN, int longN, int signalN) {
        double emaShort = 0, emaLong = 0, dea = 0;
        for (int i = 0; i < list.size(); i++) {
            double close = list.get(i).getClosePrice();
            if (i == 0) {
                emaShort = close;
                emaLong = close;
            } else {
                emaShort = (2 * close + (shortN - 1) * emaShort) / (shortN + 1);
                emaLong = (2 * close + (longN - 1) * emaLong) / (longN + 1);
            }
            double dif = emaShort - emaLong;
            dea = i == 0 ? dif : (2 * dif + (signalN - 1) * dea) / (signalN + 1);
            KLineEntity e = list.get(i);
            e.dif = (float) dif;
            e.dea = (float) dea;
            e.macd = (float) ((dif - dea) * 2);
        }
    }

    /** KDJ: rsv over n candles, k and d smoothed with m1 and m2 (start at 50), j = 3k - 2d. */
    static void calculateKdj(List<KLineEntity> list, int n, int m1, int m2) {
        double k = 50, d = 50;
        for (int i = 0; i < list.size(); i++) {
            int from = Math.max(0, i - n + 1);
            double high = Double.NEGATIVE_INFINITY, low = Double.POSITIVE_INFINITY;
            for (int j = from; j <= i; j++) {
                high = Math.max(high, list.get(j).getHighPrice());
                low = Math.min(low, list.get(j).getLowPrice());
            }
            double close = list.get(i).getClosePrice();
            double rsv = high == low ? 50 : (close - low) / (high - low) * 100;
            k = ((m1 - 1) * k + rsv) / m1;
            d = ((m2 - 1) * d + k) / m2;
            KLineEntity e = list.get(i);
            e.k = (float) k;
            e.d = (float) d;
            e.j = (float) (3 * k - 2 * d);
        }
    }

    /** RSI with Wilder smoothing: 100 * avg(gain) / avg(|change|); 0 changes give 50. */
    static void calculateRsi(List<KLineEntity> list, int slot, int n) {
        double gain = 0, move = 0;
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                list.get(i).rsi[slot] = 50f;
                continue;
            }
            double change = list.get(i).getClosePrice() - list.get(i - 1).getClosePrice();
            gain = (Math.max(change, 0) + (n - 1) * gain) / n;
            move = (Math.abs(change) + (n - 1) * move) / n;
            list.get(i).rsi[slot] = move == 0 ? 50f : (float) (gain / move * 100);
        }
    }
}

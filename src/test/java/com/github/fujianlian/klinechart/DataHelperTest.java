package com.github.fujianlian.klinechart;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The K-line stand-in computes the indicators the pair detail and contract charts show (MA, EMA,
 * BOLL, MACD, KDJ, RSI), and its adapter merges live candles the way the screens feed them.
 */
public class DataHelperTest {
    private static final long MINUTE = 60_000L;

    private static KLineEntity candle(long time, double open, double high, double low, double close) {
        return new KLineEntity(2, BigDecimal.valueOf(open), BigDecimal.valueOf(high), BigDecimal.valueOf(low),
                BigDecimal.valueOf(close), BigDecimal.ONE, "", new Date(time), true);
    }

    private static List<KLineEntity> rising(int count) {
        List<KLineEntity> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double close = 10 + i;
            list.add(candle(i * MINUTE, close - 0.5, close + 1, close - 1, close));
        }
        return list;
    }

    @Test
    public void movingAveragesUseTheirPeriods() {
        List<KLineEntity> list = rising(10);
        DataHelper.calculate(list, 5, 10, 30, 5, 10, 30, 20, 2, 12, 26, 9, 9, 3, 3, 6, 12, 24);
        // closes 10..19: MA5 at the last candle = (15+16+17+18+19)/5 = 17
        assertEquals(17f, list.get(9).ma[0], 1e-4);
        // MA10 over all ten closes = 14.5
        assertEquals(14.5f, list.get(9).ma[1], 1e-4);
        // the first candle averages what is there
        assertEquals(10f, list.get(0).ma[0], 1e-4);
        // EMA(5) of the second candle = (2*11 + 4*10) / 6
        assertEquals((2 * 11 + 4 * 10) / 6f, list.get(1).ema[0], 1e-4);
    }

    @Test
    public void bollMacdKdjRsiFollowARisingSeries() {
        List<KLineEntity> list = rising(30);
        DataHelper.calculate(list, 5, 10, 30, 5, 10, 30, 20, 2, 12, 26, 9, 9, 3, 3, 6, 12, 24);
        KLineEntity last = list.get(29);
        assertTrue(last.up > last.mb && last.mb > last.dn);
        // the middle band is MA(20) of the closes 20..39
        assertEquals(29.5f, last.mb, 1e-4);
        // a steady rise keeps the short EMA above the long one
        assertTrue(last.dif > 0);
        assertEquals((last.dif - last.dea) * 2, last.macd, 1e-4);
        // closes sit near the top of the 9-candle range, so K and D are high and J = 3K - 2D
        assertTrue(last.k > 50 && last.d > 50);
        assertEquals(3 * last.k - 2 * last.d, last.j, 1e-3);
        // only gains: RSI is 100
        assertEquals(100f, last.rsi[0], 1e-3);
    }

    @Test
    public void liveCandleReplacesTheLastOrIsAppended() {
        KLineChartAdapter adapter = new KLineChartAdapter();
        adapter.setNewData(rising(3));
        final int[] notified = {0};
        adapter.registerObserver(() -> notified[0]++);
        // same minute as the last candle: replaced
        adapter.addOrUpdate(DisplayType.oneMinute, candle(2 * MINUTE + 10_000, 12, 14, 11, 13.5),
                5, 10, 30, 5, 10, 30, 20, 2, 12, 26, 9, 9, 3, 3, 6, 12, 24);
        assertEquals(3, adapter.getCount());
        assertEquals(13.5f, adapter.getItem(2).getClosePrice(), 1e-6);
        // the next minute: appended
        adapter.addOrUpdate(DisplayType.oneMinute, candle(3 * MINUTE, 13.5, 15, 13, 14),
                5, 10, 30, 5, 10, 30, 20, 2, 12, 26, 9, 9, 3, 3, 6, 12, 24);
        assertEquals(4, adapter.getCount());
        assertEquals(2, notified[0]);
        // older than the last: ignored
        adapter.addOrUpdate(DisplayType.oneMinute, candle(0, 1, 1, 1, 1),
                5, 10, 30, 5, 10, 30, 20, 2, 12, 26, 9, 9, 3, 3, 6, 12, 24);
        assertEquals(4, adapter.getCount());
        // older pages go in front
        List<KLineEntity> older = new ArrayList<>();
        older.add(candle(-MINUTE, 9, 9, 9, 9));
        adapter.addHeaderData(older);
        assertEquals(9f, adapter.getItem(0).getClosePrice(), 1e-6);
    }
}

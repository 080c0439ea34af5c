// Stand-in for the KLineChart library (fujianlian, a modified fork), which no registry serves:
// holds the candles (oldest first) that a KLineChartView shows and tells the view of changes.
package com.github.fujianlian.klinechart;

import java.util.ArrayList;
import java.util.List;

public class KLineChartAdapter {
    private final List<KLineEntity> datas = new ArrayList<>();
    private final List<Runnable> observers = new ArrayList<>();
    private int scale;

    public int getCount() {
        return datas.size();
    }

    public KLineEntity getItem(int position) {
        return datas.get(position);
    }

    public String getDate(int position) {
        return datas.get(position).getDate();
    }

    public List<KLineEntity> getDatas() {
        return datas;
    }

    /** Price decimals of the pair; new entities are built with it. */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    /** Replaces all candles. */
    public void setNewData(List<KLineEntity> data) {
        datas.clear();
        if (data != null) datas.addAll(data);
    }

    /** Puts older candles in front of the present ones. */
    public void addHeaderData(List<KLineEntity> data) {
        if (data != null) datas.addAll(0, data);
    }

    /** Appends newer candles. */
    public void addFooterData(List<KLineEntity> data) {
        if (data != null) datas.addAll(data);
    }

    /** Recomputes all indicators with the given periods (see DataHelper.calculate). */
    public void calculate(int ma1, int ma2, int ma3, int ema1, int ema2, int ema3, int bollN, int bollK,
                          int macdShort, int macdLong, int macdSignal, int kdjN, int kdjM1, int kdjM2,
                          int rsi1, int rsi2, int rsi3) {
        DataHelper.calculate(datas, ma1, ma2, ma3, ema1, ema2, ema3, bollN, bollK, macdShort, macdLong,
                macdSignal, kdjN, kdjM1, kdjM2, rsi1, rsi2, rsi3);
    }

    /**
     * Applies a live candle: it replaces the last candle when both fall in the same period slot
     * (time / period length), is appended when it is newer, and is ignored when older. Indicators are then
     * recomputed and the view is told.
     */
    public void addOrUpdate(DisplayType type, KLineEntity entity, int ma1, int ma2, int ma3,
                            int ema1, int ema2, int ema3, int bollN, int bollK, int macdShort,
                            int macdLong, int macdSignal, int kdjN, int kdjM1, int kdjM2,
                            int rsi1, int rsi2, int rsi3) {
        if (entity == null) return;
        if (datas.isEmpty()) {
            datas.add(entity);
        } else {
            KLineEntity last = datas.get(datas.size() - 1);
            long lastTime = last.getTime();
            long time = entity.getTime();
            if (time < lastTime) return;
            long period = type == null ? 0 : type.getMillis();
            boolean samePeriod = period > 0 ? time / period == lastTime / period : time == lastTime;
            if (samePeriod) {
                datas.set(datas.size() - 1, entity);
            } else {
                datas.add(entity);
            }
        }
        calculate(ma1, ma2, ma3, ema1, ema2, ema3, bollN, bollK, macdShort, macdLong, macdSignal,
                kdjN, kdjM1, kdjM2, rsi1, rsi2, rsi3);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        for (Runnable observer : new ArrayList<>(observers)) observer.run();
    }

    void registerObserver(Runnable observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    void unregisterObserver(Runnable observer) {
        observers.remove(observer);
    }
}

/*
 * Base for chart data sets that load a list through a DataLoader, let the subclass process it,
 * then install it and notify observers. loadData hands a non-empty list to the loader.
 * onDataLoaded runs processData on that list and posts it to a Handler, whose handleMessage
 * replaces items and count and calls dispatchState. Observers get init once after each load and
 * then update; an empty input or empty items give normal.
 */
package com.wk.chart.data;

import android.os.Handler;
import android.os.Message;

import com.wk.chart.common.UpdateMode;
import com.wk.chart.config.ChartUtils;
import com.wk.chart.config.NotifyingObservable;
import com.wk.chart.entry.DataEntry;
import com.wk.chart.loader.DataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public abstract class AbstractChartData<T extends DataEntry> implements Handler.Callback, DataLoader.Callback<T> {
    float maxValue;
    float minValue;
    int maxIndex;
    int minIndex;
    private int currentIndex;
    private int offset;
    private int count;
    private DataLoader<T> loader = new DataLoader<>();
    private boolean loading = false;
    private boolean initPending = false;
    /**
     * Decimal places that this data's values are shown with.
     */
    private int scale = 2;

    private List<T> items = new ArrayList<>();

    /**
     * Built with the Looper of the thread that constructs this object, so handleMessage, and with
     * it the swap of items and count and the observer calls, runs on that thread.
     */
    private Handler handler = new Handler(this);
    private final NotifyingObservable observable = new NotifyingObservable();

    AbstractChartData() {}

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getLastIndex() {
        return getCount() > 0 ? getCount() - 1 : 0;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public T getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getCount() {
        return count;
    }

    /**
     * Clamps position into range: with count 4, -2 reads item 0 and 9 reads item 3; with nothing
     * loaded it returns null.
     */
    public T getItem(int position) {
        int count = getCount();
        if (count == 0) {
            return null;
        }
        int index = position;
        if (position < 0) {
            index = 0;
        } else if (position >= count) {
            index = count - 1;
        }
        return items.get(index);
    }

    abstract void processData(List<T> list);

    public synchronized void loadData(List<T> data) {
        // An empty or null list leaves the current items as they are and only notifies normal.
        if (!ChartUtils.isEmpty(data)) {
            setLoading(true);
            initPending = true;
            loader.load(data, this);
        } else {
            observable.notifyObservers(UpdateMode.normal);
        }
    }

    public void addObserver(Observer observer) {
        observable.addObserver(observer);
    }

    @Override
    public void onDataLoaded(List<T> list) {
        // processData runs before the list is handed to the handler, so observers see the
        // processed entries.
        processData(list);
        Message message = Message.obtain();
        message.obj = list;
        handler.sendMessage(message);
    }

    @Override
    public boolean handleMessage(Message msg) {
        setLoading(false);
        if (msg.obj instanceof List) {
            items = (List<T>) msg.obj;
            count = items.size();
        }
        dispatchState();
        return true;
    }

    public void clearObservers() {
        observable.deleteObservers();
    }

    public void cancelLoad() {
        loader.cancel();
    }

    public void dispatchState() {
        if (!ChartUtils.isEmpty(items)) {
            // initPending, set by loadData, makes the first dispatch after a load send init before
            // update.
            if (initPending) {
                observable.notifyObservers(UpdateMode.init);
                initPending = false;
            }
            observable.notifyObservers(UpdateMode.update);
        } else {
            observable.notifyObservers(UpdateMode.normal);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}

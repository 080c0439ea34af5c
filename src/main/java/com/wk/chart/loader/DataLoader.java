package com.wk.chart.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Hands a copy of each list to its callback on a background thread, one load at a time. A new load
 * or cancel() drops a load that has not run yet.
 */
public class DataLoader<T> {

    /**
     * Told of a loaded list, on the loader's thread.
     */
    public interface Callback<T> {
        void onDataLoaded(List<T> list);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "chart-data-loader");
        thread.setDaemon(true);
        return thread;
    });

    private Future<?> pending;

    public synchronized void load(List<T> data, final Callback<T> callback) {
        cancel();
        final List<T> copy = new ArrayList<>(data);
        pending = executor.submit(() -> callback.onDataLoaded(copy));
    }

    public synchronized void cancel() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}

/*
 * Calls setChanged before each notify, so every notifyObservers call reaches observers instead of
 * being skipped.
 */
package com.wk.chart.config;

import java.util.Observable;

public class NotifyingObservable extends Observable {
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }

    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }
}

/*
 * Keeps an ordered set of TObservers. notifyObservers calls each observer's update with this
 * object and the argument, synchronously on the caller's thread.
 */
package com.ralravex.dashcam.device.common.cycle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its TObservers of each notification, in the order they were added.
 */
public class TObservable {
    /**
     * Copy-on-write, so an update may add or remove observers, and the loop in progress keeps the
     * list as it was.
     */
    private final CopyOnWriteArrayList<TObserver> mObservers = new CopyOnWriteArrayList<>();

    public void addObserver(TObserver observer) {
        // Null is ignored and a repeat add is skipped.
        if (observer != null) {
            mObservers.addIfAbsent(observer);
        }
    }

    public void deleteObserver(TObserver observer) {
        mObservers.remove(observer);
    }

    public void notifyObservers(Object arg) {
        for (TObserver observer : mObservers) {
            observer.update(this, arg);
        }
    }
}

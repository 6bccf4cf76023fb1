package com.ralravex.dashcam.device.common.cycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Like TObservable for RObservers, whose answers it collects.
 */
public class ObservableProvider {
    private final CopyOnWriteArrayList<RObserver> mObservers = new CopyOnWriteArrayList<>();

    public void addObserver(RObserver observer) {
        if (observer != null) {
            mObservers.addIfAbsent(observer);
        }
    }

    public void deleteObserver(RObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * The observers' answers, in the order they were added.
     */
    public List<Object> notifyObservers(Object arg) {
        List<Object> results = new ArrayList<>();
        for (RObserver observer : mObservers) {
            results.add(observer.update(this, arg));
        }
        return results;
    }
}

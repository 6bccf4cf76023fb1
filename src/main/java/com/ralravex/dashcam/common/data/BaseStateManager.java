package com.ralravex.dashcam.common.data;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of one state. They are called in priority order: a higher priority first,
 * equal priorities in the order they were added (the default priority is 0). A listener is held
 * once; adding it again changes nothing. A listener added with invokeAtOnce (the default) is told
 * the current state at once through onAddListener.
 */
public abstract class BaseStateManager<L> {
    private static final int DEFAULT_PRIORITY = 0;

    private final CopyOnWriteArrayList<Item<L>> mListeners = new CopyOnWriteArrayList<>();

    public void addListener(L listener) {
        addListener(listener, DEFAULT_PRIORITY, true);
    }

    public void addListener(L listener, int priority) {
        addListener(listener, priority, true);
    }

    public void addListener(L listener, boolean invokeAtOnce) {
        addListener(listener, DEFAULT_PRIORITY, invokeAtOnce);
    }

    /**
     * onAddedListenerEventTime runs for every new listener; onAddListener only with invokeAtOnce.
     * Both run on the caller's thread, after the listener is in the list.
     */
    public void addListener(L listener, int priority, boolean invokeAtOnce) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            for (Item<L> item : mListeners) {
                if (item.listener == listener) {
                    return;
                }
            }
            int index = 0;
            while (index < mListeners.size() && mListeners.get(index).priority >= priority) {
                index++;
            }
            mListeners.add(index, new Item<>(listener, priority));
        }
        onAddedListenerEventTime(listener);
        if (invokeAtOnce) {
            onAddListener(listener);
        }
    }

    public void removeListener(L listener) {
        synchronized (mListeners) {
            for (Item<L> item : mListeners) {
                if (item.listener == listener) {
                    mListeners.remove(item);
                }
            }
        }
    }

    public void removeAll() {
        mListeners.clear();
    }

    public int getListenerSize() {
        return mListeners.size();
    }

    /**
     * Calls every listener in priority order. The listeners are those held when the call starts, so
     * a consumer may add or remove listeners.
     */
    public void forEach(Consumer<L> consumer) {
        for (Item<L> item : mListeners) {
            consumer.accept(item.listener);
        }
    }

    /**
     * Like forEach, but stops after the first listener for which the function returns true.
     */
    public void forEach2(Function<L, Boolean> function) {
        for (Item<L> item : mListeners) {
            if (Boolean.TRUE.equals(function.apply(item.listener))) {
                return;
            }
        }
    }

    /**
     * Tells a new listener the current state.
     */
    protected abstract void onAddListener(L listener);

    /**
     * Runs when a listener is added, whether or not it is told the current state.
     */
    protected void onAddedListenerEventTime(L listener) {
    }

    private static final class Item<L> {
        final L listener;
        final int priority;

        Item(L listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }
}

package com.ralravex.dashcam.common.data;

/**
 * Holds a single listener; setting one replaces the last.
 */
public abstract class BaseListenerManager<L> {
    private volatile L mListener;

    public void setListener(L listener) {
        mListener = listener;
    }

    public L getListener() {
        return mListener;
    }
}

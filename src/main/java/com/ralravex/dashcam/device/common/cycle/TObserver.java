/*
 * Callback that receives a TObservable source and an argument, and returns nothing.
 */
package com.ralravex.dashcam.device.common.cycle;

public interface TObserver {
    void update(TObservable observable, Object arg);
}

/*
 * Callback that receives an ObservableProvider source and an argument, and returns a result
 * object.
 */
package com.ralravex.dashcam.device.common.cycle;

public interface RObserver {
    Object update(ObservableProvider observable, Object arg);
}

/*
 * Callback that receives a numeric code and a message string, and returns nothing.
 */
package com.ralravex.dashcam.device.common.cycle;

public interface VObserver {
    void update(int code, String message);
}

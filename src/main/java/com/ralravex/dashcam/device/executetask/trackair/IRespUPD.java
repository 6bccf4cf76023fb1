/*
 * A sendable response that takes a short code. Setting download times is optional and does nothing
 * by default.
 */
package com.ralravex.dashcam.device.executetask.trackair;

public interface IRespUPD extends IRespSend {
    void setCode(short code);

    default void setDownloadTimes(int downloadTimes) {
    }

}

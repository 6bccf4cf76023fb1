/*
 * A sendable response that takes a GNSS signal status flag before it is sent.
 */
package com.ralravex.dashcam.device.executetask.trackair;

public interface IRespGSS extends IRespSend {
    void setGNSSSignalStatus(boolean signalStatus);
}

/*
 * A sendable response that takes a byte roaming state before it is sent.
 */
package com.ralravex.dashcam.device.executetask.trackair;

public interface IRespRMD extends IRespSend {

    void setRoamingState(byte state);

}

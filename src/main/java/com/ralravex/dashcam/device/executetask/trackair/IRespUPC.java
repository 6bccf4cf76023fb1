/*
 * A sendable response that takes a command id and an int result before it is sent.
 */
package com.ralravex.dashcam.device.executetask.trackair;

public interface IRespUPC extends IRespSend {
    void setCommandId(int commandId);

    void setResult(int result);

}

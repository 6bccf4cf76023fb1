/*
 * Incoming message with protocol type 1. It declares checkParams abstract again, so each concrete
 * subclass must supply its own check in place of the inherited password check.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

public abstract class BaseSAckMessage extends BaseInMessage {

    public BaseSAckMessage() {
        protocolType = 1;
    }

    @Override
    abstract public boolean checkParams(String[] params);
}

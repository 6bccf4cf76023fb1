/*
 * Outgoing acknowledgement with the prefix "+ACK:GT" and protocol type 1. It encodes its params
 * array unchanged.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

public class BaseAckMessage extends BaseOutMessage {

    public BaseAckMessage() {
        prefix = "+ACK:GT";
        protocolType = 1;
    }

    @Override
    public String[] encodeParams() {
        return params;
    }
}

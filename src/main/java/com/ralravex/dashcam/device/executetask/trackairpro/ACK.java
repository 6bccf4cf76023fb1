/*
 * Outgoing acknowledgement that sends its params unchanged after the "+ACK:" prefix and is counted
 * under subtype 1.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

public class ACK extends BaseProOutMessage {

    public ACK() {
        prefix = "+ACK:";
    }

    @Override
    public String[] encodeParams() {
        return params;
    }

    @Override
    public int getCountNumberSubType() {
        return 1;
    }
}

/*
 * Message carrying a raw string. It parses no parameters and returns null from `encodeParams`.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

public final class SmsDataMessage extends BaseTrackAirMessage {
    public  String data;
    public SmsDataMessage(String data){
        this.data=data;
    }
    @Override
    public void decodeParams(String[] params) {

    }

    @Override
    public String[] encodeParams() {
        return null;
    }
}

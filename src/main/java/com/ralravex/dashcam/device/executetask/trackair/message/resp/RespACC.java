/*
 * Encodes an ACC response as the data value followed by three null fields.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

public class RespACC extends BaseRespMessage {
    public String data;

    @Override
    public String[] encodeParams() {
        return new String[]{data, null, null, null};
    }

}

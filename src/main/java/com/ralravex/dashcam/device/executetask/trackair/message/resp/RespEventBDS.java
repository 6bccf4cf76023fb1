/*
 * Reuses the BCS layout unchanged and puts reason into slot 20, which BCS leaves null.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

public class RespEventBDS extends RespEventBCS {
    /**
     * Peer Reason
     */
    public String reason;

    @Override
    public String[] encodeParams() {
        String[] paramList = super.encodeParams();
        paramList[20] = reason;
        return paramList;
    }
}

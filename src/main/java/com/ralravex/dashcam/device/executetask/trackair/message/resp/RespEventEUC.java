/*
 * Replaces the inherited UPC layout with eight slots: the inherited command ID and result, then
 * the download URL and identifier number read from MessageUPC.At, then four null slots.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageUPC;

public class RespEventEUC extends RespEventUPC {

    @Override
    public String[] encodeParams() {
        String[] params = new String[8];
        params[0] = commandID;
        params[1] = result;
        params[2] = MessageUPC.At.getDownloadURLStr();
        params[3] = MessageUPC.At.getIdentifierNumber();
        params[4] = null;
        params[5] = null;
        params[6] = null;
        params[7] = null;
        return params;
    }
}

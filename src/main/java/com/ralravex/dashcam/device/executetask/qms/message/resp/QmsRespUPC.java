/*
 * Sends a UPC response as three fields: the inherited command ID and result, plus the download URL
 * from the current QmsUPC settings.
 */
package com.ralravex.dashcam.device.executetask.qms.message.resp;

import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventUPC;

public class QmsRespUPC extends RespEventUPC {
    @Override
    public String[] encodeParams() {
        return new String[]{commandID, result, QmsUPC.At.getDownloadURLStr()};
    }
}

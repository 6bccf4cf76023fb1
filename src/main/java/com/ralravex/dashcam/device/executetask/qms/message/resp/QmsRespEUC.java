/*
 * Sends the UPC response as eight fields: command ID, result, the download URL, the identifier
 * number only when enabled (else null), then four null slots.
 */
package com.ralravex.dashcam.device.executetask.qms.message.resp;

import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPC;

public class QmsRespEUC extends QmsRespUPC {
    @Override
    public String[] encodeParams() {
        return new String[]{commandID, result, QmsUPC.At.getDownloadURLStr(), QmsUPC.At.isIdentifierNumberEnable() ? QmsUPC.At.getIdentifierNumberStr() : null, null, null, null, null};
    }
}

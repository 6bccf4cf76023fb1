/*
 * Sends the UPD response as seven fields: code, download count, the identifier number only when
 * enabled (else null), then four null slots.
 */
package com.ralravex.dashcam.device.executetask.qms.message.resp;

import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPD;

public class QmsRespEUD extends QmsRespUPD {

    @Override
    public String[] encodeParams() {
        return new String[]{code, downloadTimes, QmsUPD.At.isIdentifierNumberEnable() ? QmsUPD.At.getIdentifierNumberStr() : null, null, null, null, null};
    }
}

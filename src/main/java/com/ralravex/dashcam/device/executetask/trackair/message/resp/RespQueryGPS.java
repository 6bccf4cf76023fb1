/*
 * Returns seven slots and fills only two: the fourth holds the CFG report composition mask and the
 * seventh the last UTC time; all others stay null.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;

public class RespQueryGPS extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        return new String[]{null, null, null, MessageCFG.At.getReportCompositionMask()//report definition
            , null, null, GNSSInfoManager.getLastUTCTime()};//GPS Clock
    }

}

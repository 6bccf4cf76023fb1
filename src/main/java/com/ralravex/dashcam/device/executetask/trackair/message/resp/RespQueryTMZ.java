/*
 * Replies with the time zone and daylight-saving flag read from the OSD protocol config.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.DSTManager;

public class RespQueryTMZ extends BaseRespMessage {
    public boolean isFromConnectedOrConfigChanged = false;


    @Override
    public String[] encodeParams() {
        return getResult();
    }

    /**
     * Because it is static, callers can build this result without an instance. Each call also
     * pushes the daylight-saving flag into DSTManager, so that manager stays in step with the
     * config.
     */
    public static String[] getResult() {
        IProtocolConfig.OSD osd = ProtocolControl.get(IProtocolConfig.OSD.class);
        String[] result = new String[2];
        result[0] = osd.getTimeZone();
        boolean daylightSaving = osd.getOSDDaylightSavingAndCalendar().first;
        result[1] = daylightSaving ? "1" : "0";
        DSTManager.INSTANCE.setDaylightSaving(daylightSaving);
        return result;
    }
}

/*
 * Handles command 0222 by reading the IMSI from DeviceInformation and replying with it, formatted
 * as pIMSI:"value".
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

/**
 * <pre>
 *      desc   : IMSI读取 -- 0222
 * </pre>
 */
@Handler(value = "0222")
public class IMSIReadHandler extends DQAHandler {
    @Override
    public boolean deal() {
        String iMSI = DeviceInformation.getInstance(getContext()).getImsi();
        // String concatenation turns a null IMSI into the text null inside the quotes.
        send("pIMSI:\"" + iMSI + "\"", true);
        return true;
    }
}

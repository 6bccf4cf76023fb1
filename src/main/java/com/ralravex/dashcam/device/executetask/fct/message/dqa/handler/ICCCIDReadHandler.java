/*
 * Handles command 0218 by reading the ICCID from DeviceInformation and replying with it, formatted
 * as pICCID:"value".
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

/**
 * <pre>
 *      desc   : ICCCID读取 -- 0218
 * </pre>
 */
@Handler(value = "0218")
public class ICCCIDReadHandler extends DQAHandler {
    @Override
    public boolean deal() {
        String iCCID = DeviceInformation.getInstance(getContext()).getIcCid();
        // String concatenation turns a null ICCID into the text null inside the quotes.
        send("pICCID:\"" + iCCID + "\"", true);
        return true;
    }
}

/*
 * Reads the ICCID from the shared device information singleton and replies with it quoted, or with
 * an error when it is empty.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that reports the SIM's ICCID.
 */
public class MessageICC {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            String iccid = DeviceInformation.getInstance(getContext()).getIcCid();
            // isEmpty is called directly, so getIcCid must return an empty string rather than null
            // when no id is known.
            if (iccid.isEmpty()) {
                sendError();
            } else {
                // Reply example: iccid="89860012345678901234".
                send(String.format("iccid=\"%s\"", iccid), true);
            }
            return false;
        }
    }
}

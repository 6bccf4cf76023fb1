/*
 * Handles command 0504 by undoing the NMEA forwarding set up by 0503. It re-enables the MCU log
 * flag, clears GNSSManager.mIsOpenNmea, and removes location updates before replying "Gps Trans
 * Off".
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageCFG;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;

/**
 * <pre>
 *      desc   : Gps Transfer Off -- 0504
 * </pre>
 */
@Handler(value = "0504")
public class GpsTransferOffHandler extends DQAHandler {
    @Override
    public boolean deal() {
        MessageCFG.Ack.setMcuLogOpen(true);
        // The NMEA flag is cleared before the updates are removed.
        GNSSManager.mIsOpenNmea = false;
        GNSSManager.removeUpdates();


        send("Gps Trans Off", true);
        return true;
    }
}

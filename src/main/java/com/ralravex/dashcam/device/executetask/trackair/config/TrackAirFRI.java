/*
 * Supplies report-interval settings. Four of the five getters read the FFCManager singleton, and
 * the check interval alone can fall back to MessageFRI.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFRI;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.trackair.FFCManager;

public class TrackAirFRI implements IProtocolConfig.FRI {
    @Override
    public byte getFRIMode() {
        return FFCManager.getInstance().getFRIMode();
    }

    @Override
    public int getIGFReportInterval() {
        return FFCManager.getInstance().getIGFReportInterval();
    }

    @Override
    public int getSendInterval() {
        // The send interval is the ignition-on report interval, not a separate setting.
        return FFCManager.getInstance().getIGNReportInterval();
    }

    @Override
    public int getCheckInterval() {
        // When FFCManager is enabled, the check runs at the send interval, so an ignition-on
        // interval of 30 gives 30. Otherwise the MessageFRI value is used, whatever FFCManager's
        // intervals are.
        if (FFCManager.getInstance().isEnable()) {
            return getSendInterval();
        } else {
            return MessageFRI.At.getCheckInterval();
        }
    }

    @Override
    public short getCornerReport() {
        return FFCManager.getInstance().getCornerReport();
    }
}

/*
 * Builds the fixed values that start a TrackAir report. Slot 0 is the device type followed by the
 * protocol version, slot 1 is the IMEI, and slot 2 is the device name from the CFG settings, or
 * null when device-name reporting is off. One shared instance serves every caller.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.IFixedStartParams;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

public class TrackAirFixedStartParams implements IFixedStartParams {

    public static final TrackAirFixedStartParams INSTANCE = new TrackAirFixedStartParams();

    private TrackAirFixedStartParams() {
    }

    /**
     * Fixed (internal) parameters
     * @return ["PV", "IMEI", "Device Name(Optional)"]
     */
    @Override
    public String[] getFixedStartParams() {
        String type = VersionInfoManager.DeviceType.getTrackAirDeviceType();
        String protocolVer = VersionInfoManager.Protocol.getTrackAirProtocolVer();
        String result[] = new String[3];
        // The same concatenation as TrackAirProtocolConfig.protocolVersion(), so both give one
        // version string.
        result[0] = type + protocolVer;
        if (MessageCFG.At.isReportDeviceName()) {
            result[2] = ProtocolControl.get(IProtocolConfig.CFG.class).getDeviceName();
        } else {
            result[2] = null;
        }
        // The IMEI goes in slot 1 even though it is filled last; the order of the array, not the
        // order of assignment, is what callers depend on.
        result[1] = DeviceInformation.getInstance(Utils.getApp()).getImei();
        return result;
    }

}

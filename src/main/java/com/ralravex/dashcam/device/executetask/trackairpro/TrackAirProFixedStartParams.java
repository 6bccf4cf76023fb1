/*
 * Supplies the fixed leading fields of Pro messages: the device IMEI, the Pro device type from
 * VersionInfoManager, and the constant strings "8" and "0".
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.utils.base.IFixedStartParams;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

public class TrackAirProFixedStartParams implements IFixedStartParams {
    public static final TrackAirProFixedStartParams INSTANCE = new TrackAirProFixedStartParams();

    private TrackAirProFixedStartParams() {
    }

    @Override
    public String[] getFixedStartParams() {
        // Device info is read on every call, so a new array is returned each time and current
        // values are used.
        DeviceInformation deviceInfo = DeviceInformation.getInstance(Utils.getApp());
        // The fields are returned in a fixed order: IMEI, device type, then the two constants.
        return new String[]{
                deviceInfo.getImei(),
                VersionInfoManager.ProDeviceType.getDeviceType(),
                String.valueOf(8),
                String.valueOf(0)
        };
    }
}

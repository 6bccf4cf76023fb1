package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.mcu.McuTaskControlManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

/**
 * AT+STATUS: the device state: ignition, power, GNSS fix, network, SIM and signal.
 */
public class MessageStatus {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            DeviceInformation info = DeviceInformation.getInstance(Utils.getApp());
            return ("IGN=" + (IgnitionManager.getInstance().isIgnitionOn() ? 1 : 0)
                    + ", POWER=" + McuTaskControlManager.getInstance().getPowerStatus()
                    + ", GNSS=" + (GNSSManager.isLocationValid() ? 1 : 0)
                    + ", NETWORK=" + NetworkUtils.getNetworkType()
                    + ", SIM=" + MessageSIMCODE.getSimStatus()
                    + ", CSQ=" + info.getSingle() + "," + info.getBer()).getBytes();
        }
    }
}

/*
 * Builds one reply line from several sources: the IMEI from device information, the serial number
 * cached from the MCU's RDY acknowledgement, the app version name, the MCU and hardware versions,
 * and the modem version.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import com.galrenex.modemtool.ModemTool;
import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageRDY;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

/**
 * AT+IDVER: the device's ids and versions.
 */
public class MessageIDVER {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            // Values are concatenated as they come, so a source without a value shows as null or
            // empty in its slot instead of failing the reply.
            return ("IMEI=" + DeviceInformation.getInstance(Utils.getApp()).getImeiDirectly()
                    + ", SN=" + MessageRDY.Ack.getSN()
                    + ", APP=" + AppUtils.getAppVersionName()
                    + ", MCU=" + VersionInfoManager.Other.getMcuVersion()
                    + ", HW=" + VersionInfoManager.Hardware.getFullHardwareVersion()
                    + ", MODEM=" + ModemTool.getModemVersion()).getBytes();
        }
    }
}

/*
 * Builds the product-information reply from version, device and protocol singletons, joined into
 * one comma-separated line that getResponse returns as bytes; the command's parameters are never
 * read.
 */
package com.ralravex.dashcam.device.executetask.managetool.message;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

/**
 * AT+QPI: the product information, "+QPI:device type,IMEI,firmware version,MCU version,platform
 * version".
 */
public class MessageQPI {

    public static class At extends BaseManageToolMessage {
        @Override
        public byte[] getResponse() {
            // The five values are formatted in a fixed order; a null value comes out as the text
            // "null" in its place. The IMEI is read through the application context from
            // Utils.getApp().
            return String.format("+QPI:%s,%s,%s,%s,%s",
                    VersionInfoManager.DeviceType.getTrackAirFullDeviceType(),
                    DeviceInformation.getInstance(Utils.getApp()).getImeiDirectly(),
                    VersionInfoManager.Firmware.getFirmwareVersionForTrackAir(),
                    VersionInfoManager.Other.getMcuVersion(),
                    ProtocolControl.INSTANCE.CONFIG.getPlatformVersion()).getBytes();
        }
    }
}

/*
 * Replies with six version fields from VersionInfoManager in fixed order: device type, firmware,
 * hardware, bootloader, platform and MCU.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.AppUtils;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

public class RespQueryVER extends BaseRespMessage{

    @Override
    public String[] encodeParams() {
        String deviceType = VersionInfoManager.DeviceType.getTrackAirFullDeviceType();
        String appVersion = AppUtils.getAppVersionName();
        // The firmware version is derived from the app version name rather than read directly, so
        // changing that name changes the reported firmware version.
        String firmwareVersion = VersionInfoManager.Firmware.getFirmwareVersionForHex(appVersion);
        String hardwareVersion = VersionInfoManager.Hardware.getHardwareVersion();
        String bootLoader = VersionInfoManager.Other.getBootloaderVersion();
        String platformVersion = VersionInfoManager.Other.getPlatformVersion();
        String mcuVersion = VersionInfoManager.Other.getMcuVersion();

        return new String[]{deviceType, firmwareVersion, hardwareVersion, bootLoader, platformVersion, mcuVersion};
    }
}

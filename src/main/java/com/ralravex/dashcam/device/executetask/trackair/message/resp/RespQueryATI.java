/*
 * Answers the ATI query with the report mask from MessageRTO.At followed by five version strings,
 * each filled only when its flag in MessageRTO.At is set and left null otherwise.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

//*GTATI:7F7F,Firmware version,Hardware version,Bootloader version,Modem HW version,Modem SW version,$
//*GTATI:ReportMask,FirmWare,HardWare,Bootloader,MoudleHW,MoudleSW
public class RespQueryATI extends BaseRespMessage {

    @Override
    public String[] encodeParams() {
        // The modem hardware slot takes VersionInfoManager's platform version, and the modem
        // software slot takes its MCU version.
        return new String[] {
                MessageRTO.At.getATIMask(),
                MessageRTO.At.isATIFirmwareVersion() ? VersionInfoManager.Firmware.getFirmwareVersionForTrackAir() : null,
                MessageRTO.At.isATIHardwareVersion() ? VersionInfoManager.Hardware.getHardwareVersion() : null,
                MessageRTO.At.isATIBootloaderVersion() ? VersionInfoManager.Other.getBootloaderVersion() : null,
                MessageRTO.At.isATIModemHardwareVersion() ? VersionInfoManager.Other.getPlatformVersion() : null,
                MessageRTO.At.isATIModemSoftwareVersion() ? VersionInfoManager.Other.getMcuVersion() : null
        };
    }
}

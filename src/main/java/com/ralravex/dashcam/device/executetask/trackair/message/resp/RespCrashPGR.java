/*
 * Encodes one frame of a crash report as eight positional fields, with the crash counter padded to
 * two digits and position 6 left empty.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.NumberUtils;

public class RespCrashPGR extends BaseRespMessage {
    /**
     * 0: Trigger Type
     */
    public String triggerType;
    /**
     * 1: CrashCounter: 2 Digits
     */
    public String crashCounter;
    /**
     * 2: Data Type
     */
    public String dataType;
    /**
     * 3: Total number of frames
     */
    public int totalFrame;
    /**
     * 4: Frame number
     */
    public String frameNumber;
    /**
     * 5: GPS Data Validity Number
     */
    public String gnssValidityNumber;
    /**
     * 7: GPS location information
     */
    public String gpsLocationInfo;

    @Override
    public String[] encodeParams() {
        // Position 6 is null so gpsLocationInfo stays at index 7, as its field comment numbers it.
        // totalFrame is an int written with String.valueOf, so an unset value is sent as "0".
        return new String[]{
                triggerType,
                NumberUtils.strWithPrefixZero(crashCounter, 2),
                dataType,
                String.valueOf(totalFrame),
                frameNumber,
                gnssValidityNumber,
                null,
                gpsLocationInfo};
    }
}

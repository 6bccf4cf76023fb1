/*
 * Supplies on-screen display options for recording, mostly as "1" flags and strings read from
 * AT_RECOSD. These cover the date format, which overlays to show, the speed unit, the time zone
 * sign and offsets, and daylight saving. The daylight saving offset is fixed.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECOSD;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.Calendar;

/**
 * Profile TrackAirPro的OSD
 */
public class TrackAirProOSD implements IProtocolConfig.OSD {

    @Override
    public byte getDateFormat() {
        return NumberUtils.parseByte(AT_RECOSD.getDateFormatStr());
    }

    @Override
    public boolean isShowDeviceName() {
        // Each show flag below is true only for the exact string "1".
        return TextUtils.equals("1", AT_RECOSD.getShowDeviceNameStr());
    }

    @Override
    public boolean isShowGPSCoordinate() {
        String showGPSCoordinate = AT_RECOSD.getShowGPSCoordinateStr();
        return TextUtils.equals("1", showGPSCoordinate);
    }

    @Override
    public boolean isShowGPSAzimuth() {
        return TextUtils.equals("1", AT_RECOSD.getShowGPSAzimuthStr());
    }

    @Override
    public boolean isShowGSensorData() {
        return TextUtils.equals("1", AT_RECOSD.getShowGsensorDataStr());
    }

    @Override
    public boolean isShowGPSSpeed() {
        return TextUtils.equals("1", AT_RECOSD.getShowSpeedStr());
    }

    /**
     * Unlike the other getters, this uses Integer.parseInt, so a null or non-numeric unit string
     * throws NumberFormatException.
     */
    @Override
    public int getGPSSpeedMeasurementUnit() {
        return Integer.parseInt(AT_RECOSD.getSpeedUnitStr());
    }

    /**
     * Units "0" and "2" both count as km/h; any other value, including "1", does not.
     */
    @Override
    public boolean isGPSSpeedMeasurementKPH() {
        String str = AT_RECOSD.getSpeedUnitStr();
        return "0".equals(str) || "2".equals(str);
    }

    /**
     * Only the exact string "-" makes the offset negative; anything else reads as positive.
     */
    @Override
    public boolean isOSDSignNegative() {
        return "-".equals(AT_RECOSD.getOSDSignStr());
    }

    /**
     * The osdTime argument is not used; the result depends only on the stored flag.
     */
    @Override
    public boolean isOSDDaylightSaving(Calendar osdTime) {
        //TODO: 後續補充支援日光節約時間的功能。
        return TextUtils.equals("1", AT_RECOSD.getOSDDaylightSavingStr());
    }

    @Override
    public String getOSDHourOffsetStr() {
        return AT_RECOSD.getOSDHourOffsetStr();
    }

    @Override
    public String getOSDMinuteOffsetStr() {
        return AT_RECOSD.getOSDMinuteOffsetStr();
    }

    /**
     * Fixed at 60 minutes.
     */
    @Override
    public short getOSDDaylightSavingOffsetMinute() {
        return 60;
    }

    /**
     * Fixed at false, so the time offset is never shown.
     */
    @Override
    public boolean isShowTimeOffset() {
        return false;
    }

}

/*
 * Exposes the on-screen-display settings from MessageOSD.At through IProtocolConfig.OSD. Every
 * method is a one-line forward with no state or caching here, so results change as soon as
 * MessageOSD.At changes.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOSD;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

import java.util.Calendar;

public class TrackAirOSD implements IProtocolConfig.OSD {

    @Override
    public byte getDateFormat() {
        return MessageOSD.At.getDateFormat();
    }

    @Override
    public boolean isShowDeviceName() {
        return MessageOSD.At.isShowDeviceName();
    }

    @Override
    public boolean isShowGPSCoordinate() {
        return MessageOSD.At.isShowGPSCoordinate();
    }

    @Override
    public boolean isShowGPSAzimuth() {
        return MessageOSD.At.isShowGPSAzimuth();
    }

    @Override
    public boolean isShowGSensorData() {
        return MessageOSD.At.isShowGSensorData();
    }

    @Override
    public boolean isShowGPSSpeed() {
        return MessageOSD.At.isShowGPSSpeed();
    }

    @Override
    public boolean isShowTimeOffset() {
        return MessageOSD.At.isShowTimeOffset();
    }

    @Override
    public int getGPSSpeedMeasurementUnit() {
        // The interface name differs from the source: the unit is read from
        // MessageOSD.At.getGPSSpeedMeasurement.
        return MessageOSD.At.getGPSSpeedMeasurement();
    }

    @Override
    public boolean isGPSSpeedMeasurementKPH() {
        return MessageOSD.At.isGPSSpeedMeasurementKPH();
    }

    @Override
    public boolean isOSDSignNegative() {
        return MessageOSD.At.isOSDSignNegative();
    }

    @Override
    public String getOSDSign() {
        // Forwards to getOSDSignStr, the string form of the sign, while isOSDSignNegative gives
        // the same sign as a boolean.
        return MessageOSD.At.getOSDSignStr();
    }

    @Override
    public boolean isOSDDaylightSaving(Calendar osdTime) {
        // osdTime is passed through unchanged, so MessageOSD.At decides daylight saving for that
        // specific instant rather than for the current time.
        return MessageOSD.At.isOSDDaylightSaving(osdTime);
    }

    @Override
    public short getOSDDaylightSavingOffsetMinute() {
        return MessageOSD.At.getOSDDaylightSavingOffsetMinute();
    }

    @Override
    public String getOSDHourOffsetStr() {
        return MessageOSD.At.getOSDHourOffsetStr();
    }

    @Override
    public String getOSDMinuteOffsetStr() {
        return MessageOSD.At.getOSDMinuteOffsetStr();
    }
}

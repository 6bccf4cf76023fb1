/*
 * Reads a hex accessory mask through BaseMask, with one bit per field. Each accessor tests a
 * single bit. Because BaseMask records every bit it finds set, getFinalMaskStr later reports only
 * the bits that were queried and set. For example, with mask "3", calling only
 * isAccessoryNameEnable leaves a final mask of 1. Bit 6 has no accessor here, so it never appears
 * in the final mask.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

public class BASAccessoryAppendMask extends BaseMask {

    public BASAccessoryAppendMask(String mask) {
        super(mask);
    }

    public boolean isAccessoryNameEnable() {
        return isEnabled(0);
    }

    public boolean isAccessoryMacEnable() {
        return isEnabled(1);
    }

    public boolean isAccessoryStatusEnable() {
        return isEnabled(2);
    }

    public boolean isAccessoryBatteryLevelEnable() {
        return isEnabled(3);
    }

    public boolean isAccessoryTempEnable() {
        return isEnabled(4);
    }

    public boolean isAccessoryHumidityEnable() {
        return isEnabled(5);
    }

    public boolean isAccessoryInputOutputDataEnable() {
        return isEnabled(7);
    }

    public boolean isAccessoryEventNotificationDataEnable() {
        return isEnabled(8);
    }

    public boolean isAccessoryTirePressureEnable() {
        return isEnabled(9);
    }

    public boolean isAccessoryTirePressureTimestampEnable() {
        return isEnabled(10);
    }

    public boolean isAccessoryEnhancedTemperatureEnable() {
        return isEnabled(11);
    }

    public boolean isAccessoryMagnetDataEnable() {
        return isEnabled(12);
    }

    public boolean isAccessoryBatteryPercentEnable() {
        return isEnabled(13);
    }

    public boolean isRelayDataEnable() {
        return isEnabled(14);
    }
}

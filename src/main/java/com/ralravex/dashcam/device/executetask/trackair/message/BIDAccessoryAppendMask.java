/*
 * Reads a hex accessory mask through BaseMask for bits 1, 3, 4, 6 and 7. Bits 0, 2 and 5 have no
 * accessor, so they never reach the final mask.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

public class BIDAccessoryAppendMask extends BaseMask {

    public BIDAccessoryAppendMask(String mask) {
        super(mask);
    }

    public boolean isAccessoryMacEnable() {
        return isEnabled(1);
    }

    public boolean isAccessoryBatteryLevelEnable() {
        return isEnabled(3);
    }

    public boolean isAccessoryTemperatureEnable() {
        return isEnabled(4);
    }

    public boolean isAccessorySignalStrengthEnable() {
        return isEnabled(6);
    }

    public boolean isBeaconTypeAndDataEnable() {
        return isEnabled(7);
    }
}

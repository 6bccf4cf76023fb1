/*
 * Reads a CAN electric report mask through BaseMask, with accessors only for positions 6, 9 and
 * 15.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

public class CAN100ElectricMask extends BaseMask {
    public CAN100ElectricMask(String mask) {
        super(mask);
    }

    public boolean isReportBatteryChargingRemainingTime() {
        return isEnabled(15);
    }

    public boolean isReportBatteryChargingCurrent() {
        return isEnabled(9);
    }

    public boolean isReportElectricBatteryLevel() {
        return isEnabled(6);
    }
}

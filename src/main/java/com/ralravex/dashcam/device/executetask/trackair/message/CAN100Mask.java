/*
 * Maps a CAN report mask to named fields, with positions 0 to 22 and 28 to 31 checked through
 * BaseMask's `isEnabled`. Positions 23 to 27 have no accessor here. Positions 28 and 29 are the
 * switches named after the electric and expansion masks, which CAN100ElectricMask and
 * CAN100ExpansionMask read separately.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

public class CAN100Mask extends BaseMask {
    public CAN100Mask(String mask) {
        super(mask);
    }

    public boolean isReportGSMInformation() {
        return isEnabled(31);
    }

    public boolean isReportGNSSInformation() {
        return isEnabled(30);
    }

    public boolean isReportCANReportExpansionMask() {
        return isEnabled(29);
    }

    public boolean isReportElectricReportMask() {
        return isEnabled(28);
    }

    public boolean isReportTotalDistanceImpulses() {
        return isEnabled(22);
    }

    public boolean isReportTotalVehicleEngineOverspeedTime() {
        return isEnabled(21);
    }

    public boolean isReportTotalVehicleOverspeedTime() {
        return isEnabled(20);
    }

    public boolean isReportDoors() {
        return isEnabled(19);
    }

    public boolean isReportLights() {
        return isEnabled(18);
    }

    public boolean isReportDetailedInformationIndicators() {
        return isEnabled(17);
    }

    public boolean isReportTachographInformation() {
        return isEnabled(16);
    }

    /**
     * The second axle weight lives here, not in CAN100ExpansionMask.
     */
    public boolean isReportAxleWeight2nd() {
        return isEnabled(15);
    }

    public boolean isReportTotalIdleFuelUsed() {
        return isEnabled(14);
    }

    public boolean isReportTotalEngineIdleTime() {
        return isEnabled(13);
    }

    public boolean isReportTotalDrivingTime() {
        return isEnabled(12);
    }

    public boolean isReportTotalEngineHours() {
        return isEnabled(11);
    }

    public boolean isReportAcceleratorPedalPressure() {
        return isEnabled(10);
    }

    public boolean isReportRange() {
        return isEnabled(9);
    }

    public boolean isReportFuelLevel() {
        return isEnabled(8);
    }

    public boolean isReportFuelConsumption() {
        return isEnabled(7);
    }

    public boolean isReportEngineCoolantTemperature() {
        return isEnabled(6);
    }

    public boolean isReportEngineRPM() {
        return isEnabled(5);
    }

    public boolean isReportVehicleSpeed() {
        return isEnabled(4);
    }

    public boolean isReportTotalFuelUsed() {
        return isEnabled(3);
    }

    public boolean isReportTotalDistance() {
        return isEnabled(2);
    }

    public boolean isReportIgnitionKey() {
        return isEnabled(1);
    }

    public boolean isReportVIN() {
        return isEnabled(0);
    }
}

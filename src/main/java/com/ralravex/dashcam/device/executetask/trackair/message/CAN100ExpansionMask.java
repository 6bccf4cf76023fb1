/*
 * Maps positions 0 to 23 of a CAN expansion report mask to named fields through BaseMask's
 * `isEnabled`. No expansion accessor covers a second axle weight, since that field is read from
 * CAN100Mask position 15. Each method just checks one position, so adding a field means adding one
 * method with its position.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

public class CAN100ExpansionMask extends BaseMask {
    public CAN100ExpansionMask(String mask) {
        super(mask);
    }

    public boolean isReportExpansionEngineTorque() {
        return isEnabled(23);
    }

    public boolean isReportExpansionRapidAccelerations() {
        return isEnabled(22);
    }

    public boolean isReportExpansionRapidBrakings() {
        return isEnabled(21);
    }

    public boolean isReportExpansionExpansionInformation() {
        return isEnabled(20);
    }

    public boolean isReportExpansionRegistrationNumber() {
        return isEnabled(19);
    }

    public boolean isReportExpansionTachographDriver2Name() {
        return isEnabled(18);
    }

    public boolean isReportExpansionTachographDriver1Name() {
        return isEnabled(17);
    }

    public boolean isReportExpansionTachographDriver2CardNumber() {
        return isEnabled(16);
    }

    public boolean isReportExpansionTachographDriver1CardNumber() {
        return isEnabled(15);
    }

    public boolean isReportExpansionTotalBrakeApplications() {
        return isEnabled(14);
    }

    public boolean isReportExpansionTotalAcceleratorKickdownTime() {
        return isEnabled(13);
    }

    public boolean isReportExpansionTotalCruiseControlTime() {
        return isEnabled(12);
    }

    public boolean isReportExpansionTotalEffectiveEngineSpeedTime() {
        return isEnabled(11);
    }

    public boolean isReportExpansionTotalAcceleratorKickDowns() {
        return isEnabled(10);
    }

    public boolean isReportExpansionPedalBrakingFactor() {
        return isEnabled(9);
    }

    public boolean isReportExpansionEngineBrakingFactor() {
        return isEnabled(8);
    }

    public boolean isReportExpansionAnalogInputValue() {
        return isEnabled(7);
    }

    public boolean isReportExpansionTachographDrivingDirection() {
        return isEnabled(6);
    }

    public boolean isReportExpansionTachographVehicleMotionSignal() {
        return isEnabled(5);
    }

    public boolean isReportExpansionTachographOverspeedSignal() {
        return isEnabled(4);
    }

    public boolean isReportExpansionAxleWeight4th() {
        return isEnabled(3);
    }

    public boolean isReportExpansionAxleWeight3rd() {
        return isEnabled(2);
    }

    /**
     * Position 1 is the first axle, and positions 2 and 3 are the third and fourth.
     */
    public boolean isReportExpansionAxleWeight1st() {
        return isEnabled(1);
    }

    public boolean isReportExpansionAdBlueLevel() {
        return isEnabled(0);
    }
}

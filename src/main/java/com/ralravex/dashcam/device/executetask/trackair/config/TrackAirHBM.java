/*
 * Passes harsh-driving settings from MessageHBM.At to the HBM interface without conversion. The
 * thresholds and durations cover braking, acceleration and combined turn-and-brake. There is also
 * a braking delta and an acceleration delta for each of the high, medium and low speed cases, plus
 * the high and medium speed values themselves, a mode and a report mode.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageHBM;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirHBM implements IProtocolConfig.HBM {

    @Override
    public byte getMode() {
        return MessageHBM.At.getMode();
    }

    @Override
    public short getBrakingThreshold() {
        // Uses MessageHBM's getBrakingThreshold1 specifically, and the acceleration threshold
        // below likewise uses its 1 variant.
        return MessageHBM.At.getBrakingThreshold1();
    }

    @Override
    public short getAccelerationThreshold() {
        return MessageHBM.At.getAccelerationThreshold1();
    }

    @Override
    public short getHarshBrakingDuration() {
        return MessageHBM.At.getHarshBrakingDuration();
    }

    @Override
    public short getHarshAccelerationDuration() {
        return MessageHBM.At.getHarshAccelerationDuration();
    }

    @Override
    public short getTurnAndBrakeThreshold() {
        return MessageHBM.At.getTurnAndBrakeThreshold();
    }

    @Override
    public short getTurnAndBrakeDuration() {
        return MessageHBM.At.getTurnAndBrakeDuration();
    }

    @Override
    public short getHighSpeed() {
        // High and medium speed are returned as stored, with no unit conversion here.
        return MessageHBM.At.getHighSpeed();
    }

    @Override
    public short getMediumSpeed() {
        return MessageHBM.At.getMediumSpeed();
    }

    @Override
    public short getDeltaHighSpeedBraking() {
        return MessageHBM.At.getDeltaHighSpeedBraking();
    }

    @Override
    public short getDeltaHighSpeedAcceleration() {
        return MessageHBM.At.getDeltaHighSpeedAcceleration();
    }

    @Override
    public short getDeltaMediumSpeedBraking() {
        return MessageHBM.At.getDeltaMediumSpeedBraking();
    }

    @Override
    public short getDeltaMediumSpeedAcceleration() {
        return MessageHBM.At.getDeltaMediumSpeedAcceleration();
    }

    @Override
    public short getDeltaLowSpeedBraking() {
        return MessageHBM.At.getDeltaLowSpeedBraking();
    }

    @Override
    public short getDeltaLowSpeedAcceleration() {
        return MessageHBM.At.getDeltaLowSpeedAcceleration();
    }

    @Override
    public byte getReportMode() {
        // The report mode is kept distinct from getMode; both come straight from MessageHBM.
        return MessageHBM.At.getReportMode();
    }
}

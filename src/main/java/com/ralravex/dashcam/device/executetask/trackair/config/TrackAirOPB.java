/*
 * Adapts the OPB settings held by MessageOPB.At to the IProtocolConfig.OPB interface, so code that
 * works through that interface reads TrackAir values. Most getters forward straight to the
 * matching MessageOPB.At call and keep no state of their own, so each call reflects whatever
 * MessageOPB.At holds at that moment. A few members answer with fixed values instead of consulting
 * MessageOPB.At, and the event checks that take a String ignore that argument.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOPB;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirOPB implements IProtocolConfig.OPB {
    @Override
    public byte getMode() {
        return MessageOPB.At.getMode();
    }

    @Override
    public boolean isOPBReport() {
        return MessageOPB.At.isOPBReport();
    }

    @Override
    public String getOutputStatusStr() {
        return MessageOPB.At.getOutputStatusStr();
    }

    @Override
    public String getDurationStr() {
        return MessageOPB.At.getDurationStr();
    }

    @Override
    public String getToggleTimesStr() {
        return MessageOPB.At.getToggleTimesStr();
    }

    @Override
    public String getLongOperationStr() {
        return MessageOPB.At.getLongOperationStr();
    }

    @Override
    public String getOutputEnableDefinitionStr() {
        // Answers with a fixed empty string, as do the release-definition and waveform getters
        // below; MessageOPB.At is not consulted for any of the three.
        return "";
    }

    @Override
    public String getOutputReleaseDefinitionStr() {
        return "";
    }

    @Override
    public String getWaveformStr() {
        return "";
    }

    @Override
    public boolean isOPBEventInternalTemperatureAlarm() {
        // Internal temperature alarm always reads as false, whatever MessageOPB.At holds.
        return false;
    }

    @Override
    public boolean isOPBEventIgnitionOn() {
        return MessageOPB.At.isOPBEventIgnitionOn();
    }

    @Override
    public boolean isOPBEventIgnitionOff() {
        return MessageOPB.At.isOPBEventIgnitionOff();
    }

    @Override
    public boolean isOPBEventExternalPowerDisconnected() {
        return MessageOPB.At.isOPBEventExternalPowerDisconnected();
    }

    @Override
    public boolean isOPBEventCrash() {
        return MessageOPB.At.isOPBEventCrash();
    }

    @Override
    public boolean isOPBEventHarshAcceleration() {
        return MessageOPB.At.isOPBEventHarshAcceleration();
    }

    @Override
    public boolean isOPBEventHarshBraking() {
        return MessageOPB.At.isOPBEventHarshBraking();
    }

    @Override
    public boolean isOPBEventHarshTurning() {
        return MessageOPB.At.isOPBEventHarshTurning();
    }

    @Override
    public boolean isOPBEventOverSpeed(String s) {
        // The String argument is ignored; the over-speed flag comes from MessageOPB.At alone, so
        // every argument gives the same answer.
        return MessageOPB.At.isOPBEventOverSpeed();
    }

    @Override
    public boolean isOPBEventFunctionButtonClick_ShortVideo() {
        return MessageOPB.At.isOPBEventFunctionButtonClick_ShortVideo();
    }

    @Override
    public boolean isOPBEventFunctionButtonLongPressing_SOS() {
        return MessageOPB.At.isOPBEventFunctionButtonLongPressing_SOS();
    }

    @Override
    public boolean isOPBEventDigitalInput(String s) {
        // Always false for any input string; digital-input events are not taken from
        // MessageOPB.At.
        return false;
    }

    @Override
    public boolean isOPBEventGeoPeoFence(String s) {
        // The argument is ignored, so every value of s gives the same answer from MessageOPB.At.
        return MessageOPB.At.isOPBEventGeoPeoFence();
    }

    @Override
    public boolean isOPBEventParkingSafeguard() {
        return MessageOPB.At.isOPBEventParkingSafeguard();
    }

    @Override
    public void setTriggerSourceParameter(int sourceType, String parameter) {

    }
}

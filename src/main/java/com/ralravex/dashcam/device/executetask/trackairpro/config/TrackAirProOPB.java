/*
 * Reads output-behavior settings from AT_OUT for event-triggered outputs.
 * setTriggerSourceParameter stores a trigger source and parameter in static fields, and the
 * waveform getters after it read that pair. The isOPBEvent checks each look up a fixed event ID,
 * sometimes with a sub-parameter.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_OUT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProOPB implements IProtocolConfig.OPB {

    /**
     * These static fields are shared by every instance. A later setTriggerSourceParameter call
     * from anywhere replaces the pair that every getter reads. Before the first call, they hold 0
     * and null.
     */
    public static int sCURRENT_TRIGGER_SOURCE;
    public static String sCURRENT_PARAMETER;

    /**
     * Must run before the duration, count, time, definition and waveform getters, which read the
     * stored pair rather than taking arguments.
     */
    @Override
    public void setTriggerSourceParameter(int triggerSource, String parameter) {
        sCURRENT_TRIGGER_SOURCE = triggerSource;
        sCURRENT_PARAMETER = parameter;
    }

    @Override
    public String getDurationStr() {
        return AT_OUT.getDurationStr(sCURRENT_TRIGGER_SOURCE, sCURRENT_PARAMETER);
    }

    @Override
    public String getToggleTimesStr() {
        return AT_OUT.getCountStr(sCURRENT_TRIGGER_SOURCE, sCURRENT_PARAMETER);
    }

    @Override
    public String getLongOperationStr() {
        return AT_OUT.getTimeStr(sCURRENT_TRIGGER_SOURCE, sCURRENT_PARAMETER);
    }

    @Override
    public String getOutputEnableDefinitionStr() {
        return AT_OUT.getOutputEnableDefinitionStr(sCURRENT_TRIGGER_SOURCE, sCURRENT_PARAMETER);
    }

    @Override
    public String getOutputReleaseDefinitionStr() {
        return AT_OUT.getOutputReleaseDefinitionStr(sCURRENT_TRIGGER_SOURCE, sCURRENT_PARAMETER);
    }

    @Override
    public String getWaveformStr() {
        return AT_OUT.getWaveformStr(sCURRENT_TRIGGER_SOURCE, sCURRENT_PARAMETER);
    }

    /**
     * Fixed at 1 and not read from any stored setting.
     */
    @Override
    public byte getMode() {
        //type ID固定是1
        return 1;
    }

    /**
     * Output status is always empty and OPB reporting always false here.
     */
    @Override
    public String getOutputStatusStr() {
        return "";
    }

    @Override
    public boolean isOPBReport() {
        return false;
    }

    /**
     * An event is configured when AT_OUT does not return "0" for its ID. Because only "0" fails,
     * any other string, including null, counts as configured. Ignition on uses ID 16 and ignition
     * off uses ID 17.
     */
    @Override
    public boolean isOPBEventIgnitionOn() {
        return !"0".equals(AT_OUT.getOutputIDStr(16));
    }

    @Override
    public boolean isOPBEventIgnitionOff() {
        return !"0".equals(AT_OUT.getOutputIDStr(17));
    }

    @Override
    public boolean isOPBEventExternalPowerDisconnected() {
        return !"0".equals(AT_OUT.getOutputIDStr(10));
    }

    @Override
    public boolean isOPBEventCrash() {
        return !"0".equals(AT_OUT.getOutputIDStr(8));
    }

    /**
     * ID 7 is shared by three checks and told apart by its sub-parameter: "0" for acceleration,
     * "1" for braking and "2" for turning.
     */
    @Override
    public boolean isOPBEventHarshAcceleration() {
        return !"0".equals(AT_OUT.getOutputIDStr(7, "0"));
    }

    @Override
    public boolean isOPBEventHarshBraking() {
        return !"0".equals(AT_OUT.getOutputIDStr(7, "1"));
    }

    @Override
    public boolean isOPBEventHarshTurning() {
        return !"0".equals(AT_OUT.getOutputIDStr(7, "2"));
    }

    /**
     * The caller's speed, zone ID or input ID is passed as the sub-parameter for event IDs 5, 4
     * and 30.
     */
    @Override
    public boolean isOPBEventOverSpeed(String speed) {
        return !"0".equals(AT_OUT.getOutputIDStr(5, speed));
    }

    @Override
    public boolean isOPBEventFunctionButtonClick_ShortVideo() {
        return !"0".equals(AT_OUT.getOutputIDStr(21));
    }

    @Override
    public boolean isOPBEventFunctionButtonLongPressing_SOS() {
        return !"0".equals(AT_OUT.getOutputIDStr(1));
    }

    @Override
    public boolean isOPBEventGeoPeoFence(String zoneId) {
        return !"0".equals(AT_OUT.getOutputIDStr(4, zoneId));
    }

    @Override
    public boolean isOPBEventParkingSafeguard() {
        return !"0".equals(AT_OUT.getOutputIDStr(18));
    }

    @Override
    public boolean isOPBEventInternalTemperatureAlarm() {
        return !"0".equals(AT_OUT.getOutputIDStr(13));
    }

    @Override
    public boolean isOPBEventDigitalInput(String id) {
        return !"0".equals(AT_OUT.getOutputIDStr(30, id));
    }

}

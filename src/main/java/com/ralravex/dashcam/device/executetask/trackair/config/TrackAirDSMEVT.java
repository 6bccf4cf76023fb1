/*
 * Supplies driver-monitoring event settings for TrackAir, keyed by an event code string. Trigger
 * speed, sensitivity, silent duration and the distraction region come straight from MessageDSS.At.
 * The snapshot and recording flags are resolved from the REC configuration, which is fetched
 * through ProtocolControl on every call. Only event codes "1" to "8" and "20" to "22" have flags,
 * and any other code yields false from both lookups. A new event therefore needs a case in both
 * switch statements.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import android.graphics.Rect;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDSS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public class TrackAirDSMEVT implements IProtocolConfig.DSMEVT {
    @Override
    public int getTriggerSpeed(String event) {
        return MessageDSS.At.getTriggerSpeed(event);
    }

    @Override
    public int getSensitivityLevel(String event) {
        return MessageDSS.At.getSensitivityLevel(event);
    }

    @Override
    public int getSilentDuration(String event) {
        return MessageDSS.At.getSilentDuration(event);
    }

    @Override
    public Rect getDMSDistractScope() {
        // Returns the region exactly as MessageDSS.At provides it, with no scaling applied here.
        return MessageDSS.At.getDMSDistractScope();
    }

    @Override
    public boolean isSnapshot(String event) {
        // Codes 1 to 8 and 20 to 22 each map to one picture flag of REC. REC is looked up through
        // ProtocolControl on each call rather than held in a field of this class.
        switch (event) {
            case "1":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventEyeClose();
            case "2":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventYawning();
            case "3":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventDistraction();
            case "4":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventSmoking();
            case "5":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventPhoneUse();
            case "6":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventDriverAbnormal();
            case "7":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventIRBlocking();
            case "8":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventSeatbelt();
            case "20":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventFCW();
            case "21":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventPCW();
            case "22":
                return ProtocolControl.get(IProtocolConfig.REC.class).isPictureEventHMW();
        }
        // Reached for any code without a case, including unknown or empty strings, so no snapshot
        // is taken.
        return false;
    }

    @Override
    public boolean isRecord(String event) {
        // Uses the same code set as isSnapshot but reads the video flags. Keep the two switches in
        // step, or an event could get a picture but no recording, or the reverse.
        switch (event) {
            case "1":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventEyeClose();
            case "2":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventYawning();
            case "3":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventDistraction();
            case "4":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventSmoking();
            case "5":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventPhoneUse();
            case "6":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventDriverAbnormal();
            case "7":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventIRBlocking();
            case "8":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventSeatbelt();
            case "20":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventFCW();
            case "21":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventPCW();
            case "22":
                return ProtocolControl.get(IProtocolConfig.REC.class).isVideoEventHMW();
        }
        // Unlisted codes never trigger recording.
        return false;
    }
}

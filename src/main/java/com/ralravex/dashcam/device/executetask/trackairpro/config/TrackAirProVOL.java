/*
 * Adapts the TrackAirPro AT_VOLUME settings to the shared IProtocolConfig.VOL interface, so
 * generic code can read voice-prompt switches and volume levels without depending on this device's
 * AT classes. Each method holds no state and forwards straight to the matching static AT_VOLUME
 * accessor, so the values are whatever AT_VOLUME currently holds.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_VOLUME;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProVOL implements IProtocolConfig.VOL {
    @Override
    public boolean isTtsCrashDetectedNotification() {
        return AT_VOLUME.isTtsCrashDetectedNotification();
    }

    @Override
    public boolean isTtsHarshAccelerationNotification() {
        return AT_VOLUME.isTtsHarshAccelerationNotification();
    }

    @Override
    public boolean isTtsHarshBrakingNotification() {
        return AT_VOLUME.isTtsHarshBrakingNotification();
    }

    @Override
    public boolean isTtsHarshTurningNotification() {
        return AT_VOLUME.isTtsHarshTurningNotification();
    }

    @Override
    public boolean isTtsOverSpeedNotification() {
        return AT_VOLUME.isTtsOverSpeedNotification();
    }

    @Override
    public boolean isTtsWifiSwitch() {
        return AT_VOLUME.isTtsWifiSwitch();
    }

    /**
     * The volume getters pass on AT_VOLUME's string form unchanged, with no parsing or range check
     * here.
     */
    @Override
    public String getMultimediaVolumeStr() {
        return AT_VOLUME.getMultimediaVolumeStr();
    }

    @Override
    public String getCallVolumeStr() {
        return AT_VOLUME.getCallVolumeStr();
    }

    @Override
    public String getRingVolumeStr() {
        return AT_VOLUME.getRingVolumeStr();
    }

    @Override
    public String getTTSVoiceOptionStr() {
       return AT_VOLUME.getTTSVoiceOptionStr();
    }

    /**
     * Maps the interface's per-event voice check onto AT_VOLUME.isAlertForDsm, passing the event
     * id through as given.
     */
    @Override
    public boolean isTtsDssByEventId(String eventId) {
        return AT_VOLUME.isAlertForDsm(eventId);
    }
}

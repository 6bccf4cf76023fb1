/*
 * Reports the TTS and volume settings held by MessageVOL.At. Most methods pass values through
 * unchanged. isTtsDssByEventId first maps an event id onto a bit index of the TTS alerts mask and
 * then asks MessageVOL whether that bit is enabled.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageVOL;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirVOL implements IProtocolConfig.VOL {

    @Override
    public boolean isTtsCrashDetectedNotification() {
        return MessageVOL.At.isTtsCrashDetectedNotification();
    }

    @Override
    public boolean isTtsHarshAccelerationNotification() {
        return MessageVOL.At.isTtsHarshAccelerationNotification();
    }

    @Override
    public boolean isTtsHarshBrakingNotification() {
        return MessageVOL.At.isTtsHarshBrakingNotification();
    }

    @Override
    public boolean isTtsHarshTurningNotification() {
        return MessageVOL.At.isTtsHarshTurningNotification();
    }

    @Override
    public boolean isTtsOverSpeedNotification() {
        return MessageVOL.At.isTtsOverSpeedNotification();
    }

    @Override
    public boolean isTtsDssByEventId(String eventId) {
        int eventIdInt = NumberUtils.parseInt(eventId);
        int ttsMaskIndex;
        if (eventIdInt < NumberUtils.parseInt("20")) {
            ttsMaskIndex = eventIdInt + 5;
        } else {
            // The switch compares the original string, not the parsed int. Only those exact
            // spellings reach the fixed indexes.
            switch (eventId) {
                case "20":
                    ttsMaskIndex = 16;
                    break;
                case "21":
                    ttsMaskIndex = 17;
                    break;
                case "22":
                    ttsMaskIndex = 18;
                    break;
                default:
                    ttsMaskIndex = eventIdInt + 5;
            }
        }
        return MessageVOL.At.isTtsAlertsMaskEnable(ttsMaskIndex);
    }

    @Override
    public boolean isTtsWifiSwitch() {
        return MessageVOL.At.isTtsWifiSwitch();
    }

    @Override
    public String getMultimediaVolumeStr() {
        return MessageVOL.At.getMultimediaVolumeLevelsStr();
    }

    @Override
    public String getCallVolumeStr() {
        return MessageVOL.At.getCallVolumeLevelsStr();
    }

    @Override
    public String getRingVolumeStr() {
        return MessageVOL.At.getRingVolumeLevelsStr();
    }

    @Override
    public String getTTSVoiceOptionStr() {
        return MessageVOL.At.getVoiceOptionStr();
    }
}

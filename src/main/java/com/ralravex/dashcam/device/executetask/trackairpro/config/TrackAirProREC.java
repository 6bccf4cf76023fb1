/*
 * Maps recording settings for IProtocolConfig.REC. General recording values come from AT_REC, and
 * the event masks, upload masks and timing values come from AT_RECEVT. Most getters pass strings
 * through unchanged. The event recording time is split into a pre-event and post-event pair. The
 * geofence and parking safeguard checks test fixed positions 10 and 11 of the picture, video and
 * upload masks through the mask helper calls.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_REC;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_RECEVT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

/**
 * Recording configuration
 */
public class TrackAirProREC implements IProtocolConfig.REC {
    @Override
    public String getRecordModeStr() {
        return AT_REC.getRecordModeStr();
    }

    @Override
    public String getPictureEventMaskStr() {
        return AT_RECEVT.getPictureEventMaskStr();
    }

    @Override
    public String getVideoEventMaskStr() {
        return AT_RECEVT.getVideoEventMaskStr();
    }

    @Override
    public String getRecordAudioStr() {
        return AT_REC.getRecordAudioStr();
    }

    @Override
    public String getVideoQualityOfFrontCameraStr() {
        return AT_REC.getVideoQualityOfFrontCameraStr();
    }

    @Override
    public String getVideoQualityOfInteriorCameraStr() {
        return AT_REC.getVideoQualityOfInteriorCameraStr();
    }

    @Override
    public String getInteriorCameraOnStr() {
        return AT_REC.getInteriorCameraOnStr();
    }

    @Override
    public String getRecordingBeepStr() {
        return AT_REC.getRecordingBeepStr();
    }

    @Override
    public String getPictureUploadMaskStr() {
        return AT_RECEVT.getPictureUploadMaskStr();
    }

    @Override
    public String getVideoUploadMaskStr() {
        return AT_RECEVT.getVideoUploadMaskStr();
    }

    /**
     * The eventType argument is ignored, so every event type gets the same pair. Integer division
     * drops an odd unit: a stored value of 31 gives (15, 15), so the pair sums to 30.
     */
    @Override
    public Pair<Integer, Integer> getEventRecordingTime(int eventType) {
        // The event recording time is split evenly into pre-event and post-event recording time.
        int eventTime = NumberUtils.parseInt(AT_RECEVT.getEventRecordingTimeStr()) / 2;
        return new Pair<>(eventTime, eventTime);
    }

    @Override
    public String getRecordingTimeAfterIgnitionOffStr() {
        return AT_RECEVT.getRecordingTimeAfterIgnitionOffStr();
    }

    @Override
    public boolean isPictureEventGeoPeoFence() {
        // Position 10 of the picture event mask marks geofence events and position 11 marks
        // parking safeguard events. The video and upload checks below use the same two positions
        // in their own masks.
        return isPictureEventMaskEnable(10);
    }

    @Override
    public boolean isPictureEventParkingSafeguard() {
        return isPictureEventMaskEnable(11);
    }

    @Override
    public boolean isVideoEventGeoPeoFence() {
        return isVideoEventMaskEnable(10);
    }

    @Override
    public boolean isVideoEventParkingSafeguard() {
        return isVideoEventMaskEnable(11);
    }

    @Override
    public boolean isPictureUploadEventGeoPeoFence() {
        return isPictureUploadEventMaskEnable(10);
    }

    @Override
    public boolean isPictureUploadEventParkingSafeguard() {
        return isPictureUploadEventMaskEnable(11);
    }

    @Override
    public boolean isVideoUploadEventGeoPeoFence() {
        return isVideoUploadEventMaskEnable(10);
    }

    @Override
    public boolean isVideoUploadEventParkingSafeguard() {
        return isVideoUploadEventMaskEnable(11);
    }

    @Override
    public String getFrameRateStr() {
        // A fixed "0" is returned for the frame rate, and no AT setting is consulted.
        return "0";
    }
}

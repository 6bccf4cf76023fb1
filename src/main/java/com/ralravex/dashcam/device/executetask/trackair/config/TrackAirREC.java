/*
 * Exposes the recording settings stored in MessageREC.At through IProtocolConfig.REC. Most getters
 * forward strings unchanged. getForcedEventAudioMask parses a hexadecimal string into a long.
 * getEventRecordingTime checks the pair MessageREC.At returns and substitutes a default when it is
 * incomplete.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageREC;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirREC implements IProtocolConfig.REC {
    @Override
    public String getRecordModeStr() {
        return MessageREC.At.getRecordModeStr();
    }

    @Override
    public String getPictureEventMaskStr() {
        return MessageREC.At.getPictureEventMaskStr();
    }

    @Override
    public String getVideoEventMaskStr() {
        return MessageREC.At.getVideoEventMaskStr();
    }

    @Override
    public String getRecordAudioStr() {
        return MessageREC.At.getRecordAudioStr();
    }

    @Override
    public String getVideoQualityOfFrontCameraStr() {
        return MessageREC.At.getVideoQualityOfFrontCameraStr();
    }

    @Override
    public String getVideoQualityOfInteriorCameraStr() {
        return MessageREC.At.getVideoQualityOfInteriorCameraStr();
    }

    @Override
    public String getFrameRateStr() {
        return MessageREC.At.getFrameRateStr();
    }

    @Override
    public boolean isCameraFlip(String cameraName) {
        // cameraName is passed through unchanged, so MessageREC.At decides the flip for each
        // camera.
        return MessageREC.At.isCameraFlip(cameraName);
    }

    @Override
    public String getInteriorCameraOnStr() {
        return MessageREC.At.getInteriorCameraOnStr();
    }

    @Override
    public String getRecordingBeepStr() {
        return MessageREC.At.getRecordingBeepStr();
    }

    @Override
    public String getPictureUploadMaskStr() {
        return MessageREC.At.getPictureUploadMaskStr();
    }

    @Override
    public String getVideoUploadMaskStr() {
        return MessageREC.At.getVideoUploadMaskStr();
    }

    @Override
    public long getForcedEventAudioMask() {
        // Radix 16: a stored "1A" yields 26. How a malformed string is handled is left to
        // NumberUtils.parseLong.
        return NumberUtils.parseLong(MessageREC.At.getForcedEventAudioMaskStr(), 16);
    }

    @Override
    public Pair<Integer, Integer> getEventRecordingTime(int eventType) {
        Pair<Integer, Integer> pair = MessageREC.At.getEachEventRecordingTime(eventType);
        // A null pair, or a pair with either half null, is treated as an unknown event type.
        if (pair == null || pair.first == null || pair.second == null) {
            LoggerUtil.i("03", "REC", "invalid event type=" + eventType);
            // Falls back to 15 and 15 rather than null, so callers always receive both values; the
            // failed lookup is only logged.
            return new Pair<>(15, 15);
        } else {
            return pair;
        }
    }

    @Override
    public String getRecordingTimeAfterIgnitionOffStr() {
        return MessageREC.At.getRecordingTimeAfterIgnitionOffStr();
    }
}

/*
 * Mutable set of string parameters for a stream-on-demand request, compared and hashed by value.
 */
package com.ralravex.dashcam.device.executetask.event;

import java.util.Objects;

/**
 * @Description: Stream On Demand
 */
public class SODStreamEvent {
    public String serialNumber;
    public String pushingMode;
    public String rtmpURL;
    public String streamID;
    public String videoSource;
    public String videoTime;
    public String preDuration;
    public String postDuration;
    public String startTime;
    public String endTime;
    public String pushingAudio;
    public String pushingTimeout;
    public String frameNumber;
    public String streamType;

    /**
     * Two events are equal only when they have exactly the same class and all fourteen fields
     * match. Objects.equals is used, so two null fields count as equal, and a subclass instance is
     * never equal to a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SODStreamEvent that = (SODStreamEvent) o;
        // The negated OR of mismatches is true only when no field differs. A single difference,
        // for example streamID "1" against "2", makes the whole result false.
        return !(!Objects.equals(pushingMode, that.pushingMode) ||
                !Objects.equals(rtmpURL, that.rtmpURL) ||
                !Objects.equals(streamID, that.streamID) ||
                !Objects.equals(streamType, that.streamType) ||
                !Objects.equals(videoSource, that.videoSource) ||
                !Objects.equals(videoTime, that.videoTime) ||
                !Objects.equals(preDuration, that.preDuration) ||
                !Objects.equals(postDuration, that.postDuration) ||
                !Objects.equals(startTime, that.startTime) ||
                !Objects.equals(endTime, that.endTime) ||
                !Objects.equals(pushingAudio, that.pushingAudio) ||
                !Objects.equals(pushingTimeout, that.pushingTimeout) ||
                !Objects.equals(frameNumber, that.frameNumber) ||
                !Objects.equals(serialNumber, that.serialNumber));
    }

    /**
     * Hashes the same fourteen fields as equals, so equal events give equal hashes. Because the
     * fields are mutable, changing one after the event is stored in a hash set changes its hash.
     */
    @Override
    public int hashCode() {

        return Objects.hash(pushingMode, rtmpURL, streamID, streamType, videoSource,
                videoTime, preDuration, postDuration, startTime, endTime,
                pushingAudio, pushingTimeout, frameNumber, serialNumber);
    }
}

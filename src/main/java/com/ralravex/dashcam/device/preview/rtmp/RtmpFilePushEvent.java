/*
 * Event object pairing a finished flag with the push channel it concerns.
 */
package com.ralravex.dashcam.device.preview.rtmp;

public class RtmpFilePushEvent {

    public boolean isFinish;
    public int channel;

    public RtmpFilePushEvent(boolean isFinish, int channel) {
        this.isFinish = isFinish;
        this.channel = channel;
    }
}

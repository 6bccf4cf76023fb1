package com.ralravex.dashcam.device.preview.rtmp;

/**
 * Bitrate (and frame rate, when known) used to push a recorded file; -1 means the file gave no
 * bitrate.
 */
public class RtmpVideoStreamInfo {
    private final int bitrate;
    private final float frameRate;

    public RtmpVideoStreamInfo(int bitrate) {
        this(bitrate, 0F);
    }

    public RtmpVideoStreamInfo(int bitrate, float frameRate) {
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    @Override
    public String toString() {
        return "RtmpVideoStreamInfo{bitrate=" + bitrate + ", frameRate=" + frameRate + '}';
    }
}

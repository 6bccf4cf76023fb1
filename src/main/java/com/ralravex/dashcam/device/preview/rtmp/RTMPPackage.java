package com.ralravex.dashcam.device.preview.rtmp;

/**
 * One packet queued for RtmpLive: the payload, its timestamp (ms) and its RTMP packet type.
 */
public class RTMPPackage {
    private final byte[] buffer;
    private final long tms;
    private final int type;

    public RTMPPackage(byte[] buffer, long tms, int type) {
        this.buffer = buffer;
        this.tms = tms;
        this.type = type;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public long getTms() {
        return tms;
    }

    public int getType() {
        return type;
    }
}

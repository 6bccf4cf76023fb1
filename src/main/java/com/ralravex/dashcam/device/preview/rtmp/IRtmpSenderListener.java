package com.ralravex.dashcam.device.preview.rtmp;

/**
 * Sender callbacks. Each RealTimePushManager channel has its own implementation, bound to that
 * channel's state.
 */
public interface  IRtmpSenderListener {
    /**
     * Connect is successful
     */
    void onConnected();

    /**
     * Disconnect the rtmp
     * @param rtmpError true 错误引发自动断开，false 非错误
     * @param reason Why the stream ended; empty for a plain disconnect
     */
    void onDisConnected(boolean rtmpError, String reason);

    /**
     * Send failed
     */
    void onPublishFail();
}

/*
 * Callbacks for the start and stop of front and back pushes.
 */
package com.ralravex.dashcam.device.preview.preview;

public interface IPushRtmpListener {
    void onPushFrontStart();
    void onPushFrontStop();
    void onPushBackStart();
    void onPushBackStop();
}

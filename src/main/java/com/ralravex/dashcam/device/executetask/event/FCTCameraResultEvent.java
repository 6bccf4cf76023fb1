/*
 * Event reporting a camera id together with a file path; toString wraps the path in quotes, so a
 * null path prints as 'null'.
 */
package com.ralravex.dashcam.device.executetask.event;

public class FCTCameraResultEvent {
    public int cameraId;
    public String path;

    public FCTCameraResultEvent(int cameraId, String path) {
        this.cameraId = cameraId;
        this.path = path;
    }

    @Override
    public String toString() {
        return "FCTCameraResultEvent{" +
                "cameraId=" + cameraId +
                ", path='" + path + '\'' +
                '}';
    }
}

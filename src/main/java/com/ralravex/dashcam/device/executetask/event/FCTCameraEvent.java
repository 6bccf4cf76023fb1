/*
 * Event pairing one of four camera command codes with an x and a y value; all its fields are
 * public and can be reassigned after construction.
 */
package com.ralravex.dashcam.device.executetask.event;

public class FCTCameraEvent {
    public Event event;
    public int x;
    public int y;


    public FCTCameraEvent(Event event, int x, int y) {
        this.event = event;
        this.x = x;
        this.y = y;
    }

    public enum Event {
        VDO, CST, MOT, CLO
    }

    @Override
    public String toString() {
        return "FCTCameraEvent{" +
                "event=" + event +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}

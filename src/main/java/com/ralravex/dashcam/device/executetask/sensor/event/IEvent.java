/*
 * Lifecycle of a sensor event: setup, one processing step, teardown.
 */
package com.ralravex.dashcam.device.executetask.sensor.event;

public interface IEvent {
    void init();

    void process();

    void exit();
}

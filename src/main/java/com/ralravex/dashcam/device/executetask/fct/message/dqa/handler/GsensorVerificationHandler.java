/*
 * Handles control 1 of command 9002. It registers with the shared GSensorManager, and on the first
 * accelerometer event it unregisters and replies dqa_gsensor_ok. If no accelerometer event ever
 * arrives, no reply is sent.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import android.hardware.SensorEvent;

import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.executetask.sensor.GSensorManager;

/**
 * <pre>
 *      desc   : 加速度传感器 -- 9002 1
 * </pre>
 */
@Handler(control = "1", value = "9002")
public class GsensorVerificationHandler extends DQAHandler implements GSensorManager.SensorDataChangedListener {

    @Override
    public boolean deal() {
        // 拉取一次数据
        GSensorManager.getInstance(getContext()).addListener(this);
        return true;
    }

    @Override
    public void onAccelSensorChanged(SensorEvent sensorEvent) {
        // It removes itself before replying, so a stream of events yields a single reply per
        // registration.
        GSensorManager.getInstance(getContext()).removeListener(this);
        send(bytes("dqa_gsensor_ok"), true);
    }

    /**
     * Gyroscope events are ignored; only accelerometer data completes the check.
     */
    @Override
    public void onGyroSensorChanged(SensorEvent sensorEvent) {
    }
}

/*
 * Thins incoming sensor events to SENSOR_REFRESH_RATE_HZ by keeping fixed positions in a cycle of
 * five calls, then hands each kept event to the subclass's handleSensorEvent. Once per
 * SENSOR_REFRESH_RATE_HZ kept events it also calls printLogPerSecond, a no-op hook.
 */
package com.ralravex.dashcam.device.executetask.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public abstract class FilterSensorEventListener implements SensorEventListener {
    protected int countForLog = 0;
    protected int countForSampling = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        /// 设备传感器是500 HZ, 当前算法使用的是100HZ, 故需要抛弃.
        ++countForSampling;
        // The counter runs 1..5: 100 Hz keeps call 1, 200 Hz keeps 2 and 4, 400 Hz keeps 1 to 4;
        // call 5 is dropped and restarts the cycle. Any other rate passes every event.
        switch (SensorConstant.SENSOR_REFRESH_RATE_HZ) {
            case 100:
                if (countForSampling != 1) {
                    if (countForSampling == 5) {
                        countForSampling = 0;
                    }
                    return;
                }
                break;
            case 200:
                if (countForSampling != 2 && countForSampling != 4) {
                    if (countForSampling == 5) {
                        countForSampling = 0;
                    }
                    return;
                }
                break;
            case 400:
                if (countForSampling == 5) {
                    countForSampling = 0;
                    return;
                }
                break;
            default:
                break;
        }

        countForLog++;
        // Counts kept events only, so at the matching input rate the log hook fires about once a
        // second.
        if (countForLog >= SensorConstant.SENSOR_REFRESH_RATE_HZ) {
            countForLog = 0;
            printLogPerSecond(event);
        }
        handleSensorEvent(event);
    }

    /**
     * 这个方法的频率可以自己定义
     */
    public abstract void handleSensorEvent(SensorEvent event);

    public void printLogPerSecond(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}

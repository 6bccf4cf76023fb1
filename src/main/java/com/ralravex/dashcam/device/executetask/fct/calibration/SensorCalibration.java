/*
 * Checks that the accelerometer delivers data and announces this once per session. onCreate stores
 * the reply target and registers a listener on the default accelerometer, or replies that the
 * sensor is unsupported. Each sensor event schedules a task 50 ms later on the work executor, and
 * the first such task sends the success text. onStop unregisters the listener and must follow
 * onCreate, because the sensor manager is set only there.
 */
package com.ralravex.dashcam.device.executetask.fct.calibration;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SensorCalibration extends BaseCalibration {
    private static final String TAG = "SensorCalibration";
    private int mSensorType = Sensor.TYPE_ACCELEROMETER;
    private SensorManager mSensorManager = null; // 声明传感管理者
    private Sensor mSensor = null; // 声明传感器类
    BaseFctMessage message;
    /**
     * Reset by onCreate, so each session reports its first reading; later tasks find it set and
     * send nothing.
     */
    private boolean isGsensorReported = false;
    /**
     * Holds only the most recently scheduled task, so onStop cancels that one; tasks scheduled
     * earlier can still run.
     */
    private ScheduledFuture<?> scheduler;

    private SensorCalibration() {
    }

    public void onCreate(Context context, BaseFctMessage message) {
        isGsensorReported = false;
        this.message = message;
        // 获取SENSOR_SERVICE服务
        mSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(mSensorType);// 获取加速度传感器
        if (mSensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mSensor,
                    SensorManager.SENSOR_DELAY_UI);
        } else {
            message.send(
                    "G-sensor was not supported.".getBytes()
            );
        }
    }

    public void onStop() {
        mSensorManager.unregisterListener(mSensorEventListener);
        mSensorManager = null;
        if (scheduler != null)
            scheduler.cancel(true);
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == mSensorType) {
                // A new task is scheduled for every event at the SENSOR_DELAY_UI rate, so several
                // tasks can be pending at once.
                scheduler = DispatchExecutor.getWORK().schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (isGsensorReported == false) {
                            isGsensorReported = true;
                            send("G-Sensor Trans On", true);
                        }
                    }
                }, 50, TimeUnit.MILLISECONDS);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            ;
        }
    };


    private static class SingleInstanceHolder {
        private static SensorCalibration instance = new SensorCalibration();
    }

    public static SensorCalibration getInstance() {
        return SingleInstanceHolder.instance;
    }
}

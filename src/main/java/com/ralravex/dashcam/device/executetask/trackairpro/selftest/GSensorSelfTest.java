/*
 * Checks the motion sensors by registering one listener for the default accelerometer and
 * gyroscope and waiting for an event from each. Each sensor is unregistered after it reports and a
 * counter is bumped; at a count of 2 the test succeeds. If the 4-second base timeout fires first,
 * bit 5 goes to the result consumer and both sensors are unregistered.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.selftest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class GSensorSelfTest extends BaseSelfTest {

    private static final String TAG = "GSensorSelfTest";

    @Override
    public void selfTest(Consumer<int[]> out, int... selfTestResult) {
        SensorManager service = (SensorManager) Utils.getApp().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = service.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = service.getDefaultSensor(Sensor.TYPE_GYROSCOPE);


        AtomicInteger integer = new AtomicInteger(0);
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    service.unregisterListener(this, event.sensor);
                    integer.incrementAndGet();
                } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    service.unregisterListener(this, event.sensor);
                    integer.incrementAndGet();
                }


                // Equality rather than >= means success is reported when the count goes from 1 to
                // 2, for example accelerometer first and then gyroscope, and not again for any
                // later increment.
                if (integer.get() == 2) {
                    success(out);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };


        startTimeoutTimer(out, unused -> {
            service.unregisterListener(listener, accelerometer);
            service.unregisterListener(listener, gyroscope);
        }, selfTestResult);

        // Both registrations use SENSOR_DELAY_UI and deliver events on the AP handler, so
        // onSensorChanged runs on that handler's thread.
        service.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI, ApUtil.getApHandler());
        service.registerListener(listener, gyroscope, SensorManager.SENSOR_DELAY_UI, ApUtil.getApHandler());
    }

    @Override
    public String getLogId() {
        return "0A";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}

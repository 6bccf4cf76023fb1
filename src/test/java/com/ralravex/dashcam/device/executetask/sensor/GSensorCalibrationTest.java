package com.ralravex.dashcam.device.executetask.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.SensorMMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The accelerometer offsets that a manual calibration saved in an earlier start are applied to the
 * samples after the next start. A test class of its own: GSensorManager is one per process.
 */
@RunWith(RobolectricTestRunner.class)
public class GSensorCalibrationTest {
    @Test
    public void savedOffsetsApplyAfterAStart() {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // As startManualCalibration saved them on a device lying a little tilted.
        SensorMMKV.instance().save("KEY_SNSR_RAW_X_OFFSET", 0.5f);
        SensorMMKV.instance().save("KEY_SNSR_RAW_Y_OFFSET", 0.25f);
        SensorMMKV.instance().save("KEY_SNSR_RAW_Z_OFFSET", -0.25f);

        List<float[]> samples = new CopyOnWriteArrayList<>();
        GSensorManager.getInstance(app).addListener(new GSensorManager.SensorDataChangedListener() {
            @Override
            public void onAccelSensorChanged(SensorEvent event) {
                samples.add(event.values.clone());
            }

            @Override
            public void onGyroSensorChanged(SensorEvent event) {
            }
        });
        // X and Y come negated, then offset.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0.5f, 0.25f, 10.06f}).setTimestamp(System.nanoTime()).build());
        assertFalse(samples.isEmpty());
        assertArrayEquals(new float[]{0, 0, 9.81f}, samples.get(0), 0.001f);
    }
}

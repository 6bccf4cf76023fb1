package com.ralravex.dashcam.device.executetask.sensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A knock that the crash detector reads in the same batch as an all-zero sample before it (as in a
 * free fall) is still a crash. A test class of its own: GSensorManager is one per process, on the
 * SensorManager of the first test that makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashAfterZeroSampleTest {
    private final List<CameraMediaEvent> clipRequests = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onCameraMediaEvent(CameraMediaEvent event) {
        clipRequests.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void knockAfterAnAllZeroSampleIsACrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        TrackAirMMKV.instance().save("AT+GTCRAMODE", "1");
        TrackAirMMKV.instance().save("AT+GTSRIREPORT_MODE", "5");
        EventBus.getDefault().register(this);
        IgnitionManager.getInstance().ignitionOn(true, false);
        GSensorManager.getInstance(app);

        feed(sensorManager, accelerometer, 0, 9.81f, 3000);
        // At once, so the detector reads them together: two all-zero samples (the listener keeps
        // 4 of 5), then 60 ms of a 3 g knock along X at 500 Hz.
        send(sensorManager, accelerometer, 0, 0, 2);
        send(sensorManager, accelerometer, -30f, 9.81f, 30);
        for (int i = 0; i < 50 && clipRequests.stream().noneMatch(e -> e.mEventType == 4); i++) {
            feed(sensorManager, accelerometer, 0, 9.81f, 100);
        }
        assertTrue(clipRequests.stream().anyMatch(e -> e.mEventType == 4 && e.isNeedTakeVideo()));
    }

    /** Samples at the device's 500 Hz, in step with real time. */
    private static void feed(SensorManager sensorManager, Sensor accelerometer, float x, float z, long millis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            send(sensorManager, accelerometer, x, z, 5);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void send(SensorManager sensorManager, Sensor accelerometer, float x, float z, int count) {
        for (int i = 0; i < count; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{x, 0, z}).setTimestamp(System.nanoTime()).build();
            shadowOf(sensorManager).sendSensorEventToListeners(event);
        }
    }
}

/*
 * Drives the crash path from the accelerometer to a clip request and a buffered report, under
 * Robolectric. The test adds a shadow accelerometer to the app's SensorManager, stores crash and
 * report modes in TrackAirMMKV, subscribes itself to the default EventBus, turns the ignition on
 * and only then creates GSensorManager. feed pushes samples and runs the main looper in step with
 * real time, and waitFor keeps the device at rest until the detectors have acted. The test passes
 * once a CameraMediaEvent of type 4 asks for video and a buffered message has cmd "CRA".
 */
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
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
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
import java.util.function.BooleanSupplier;

/**
 * Accelerometer samples given to the host's SensorManager reach GSensorManager and SensorHandler's
 * detectors: a 3 g knock while driving is a crash, which makes its report and asks for a clip.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingEventTest {
    /**
     * Events may be posted from a thread other than the test's, so the list is a
     * CopyOnWriteArrayList that the test thread can stream while it grows.
     */
    private final List<CameraMediaEvent> clipRequests = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onCameraMediaEvent(CameraMediaEvent event) {
        clipRequests.add(event);
    }

    @After
    public void tearDown() {
        // The default EventBus is process-wide, so without this the finished test instance would
        // stay subscribed for later tests.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void crashMakesReportAndClip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // Crash detection on (AT+GTCRA mode 1); reports kept in the buffer (AT+GTSRI mode 5).
        TrackAirMMKV.instance().save("AT+GTCRAMODE", "1");
        TrackAirMMKV.instance().save("AT+GTSRIREPORT_MODE", "5");
        EventBus.getDefault().register(this);
        IgnitionManager.getInstance().ignitionOn(true, false);
        // GSensorManager is made last, after the settings, the subscriber and the ignition are in
        // place, so no sample reaches it before the test is ready.
        GSensorManager.getInstance(app);

        // At rest, then a 60 ms knock of about 3 g along X, then at rest again.
        feed(sensorManager, accelerometer, 0, 3000);
        // 60 ms at 5 samples per 10 ms round is about 30 samples of x = -30 m/s², and 30 / 9.81 is
        // about 3.06 g.
        feed(sensorManager, accelerometer, -30f, 60);
        // The crash may be decided only after later samples or looper runs, so waitFor keeps
        // feeding rest samples before giving up.
        assertTrue(waitFor(sensorManager, accelerometer, () -> clipRequests.stream()
                .anyMatch(e -> e.mEventType == 4 && e.isNeedTakeVideo())));
        // Buffered messages come back untyped and are cast to read their cmd.
        assertTrue(waitFor(sensorManager, accelerometer, () -> TrackAirBufferManager.getInstance()
                .getAllMessage().stream().map(m -> ((BaseTrackAirMessage) m).cmd).anyMatch("CRA"::equals)));
    }

    /** Samples at the device's 500 Hz, in step with real time. */
    private static void feed(SensorManager sensorManager, Sensor accelerometer, float x, long millis)
            throws InterruptedException {
        // Runs for wall-clock time, not a sample count, so slow rounds give fewer samples rather
        // than a longer feed.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Five samples, then a 10 ms sleep, is about 500 samples a second; looper idling adds
            // to each round, so the real rate can be lower.
            for (int i = 0; i < 5; i++) {
                SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{x, 0, 9.81f}).setTimestamp(System.nanoTime()).build();
                shadowOf(sensorManager).sendSensorEventToListeners(event);
            }
            // Runs whatever the listeners posted to the main looper, which Robolectric otherwise
            // leaves queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean waitFor(SensorManager sensorManager, Sensor accelerometer, BooleanSupplier condition)
            throws InterruptedException {
        // At most 50 rounds of 100 ms, about 5 s; a condition already true feeds nothing.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            feed(sensorManager, accelerometer, 0, 100);
        }
        // Checked once more so a condition that turned true during the last round still counts.
        return condition.getAsBoolean();
    }
}

package com.ralravex.dashcam.device.executetask.trackair;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.ralravex.dashcam.device.executetask.distribution.TaskControlManager;
import com.ralravex.dashcam.device.host.DeviceHost;
import com.ralravex.dashcam.device.host.HostApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The link to the server set by AT+GTSRI: reports and the heartbeat go out over TCP, each
 * report waits for its +SACK, and +SACK:GTHBD answers the heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class TrackAirServerLinkTest {
    private DeviceHost host;
    private TrackAirServer server;

    @Before
    public void setUp() throws Exception {
        server = new TrackAirServer(0);
        host = new DeviceHost();
        // The program starts as on the device: the MCU reports the ignition, CarRecorderService
        // launches the tasks.
        assertTrue(host.runUntil(() -> TaskControlManager.getInstance().isMainTrackAirLaunched(), 60000));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void reportsAndHeartbeatReachTheServerAndItsSackIsHandled() throws Exception {
        // TCP long connection, SACK on, acks over TCP.
        host.receiveSms("+15550100", "AT+GTSRI=cv200,3,,1,127.0.0.1," + server.port() + ",,0,,5,1,0,0,,,0001$");
        awaitFrame("+ACK:GTHBD,");
        // Each report waits for the +SACK of the one before it.
        String first = awaitFrame("+ACK:GTSRI,");
        host.run(2000);
        assertTrue(server.frames.stream().allMatch(f -> f.startsWith("+ACK:GTHBD,")));
        server.autoSack = true;
        server.send("+SACK:" + TrackAirServer.count(first) + "$");
        // Once its ACK is through, the new setting reconnects: the heartbeat goes out on the new link, and
        // the reports go on.
        String hbd = awaitFrame("+ACK:GTHBD,");
        awaitFrame("+RESP:");

        // The heartbeat's answer timer stops on +SACK:GTHBD.
        assertTrue(host.runUntil(this::isHeartbeatAnswerAwaited, 60000));
        server.send("+SACK:GTHBD," + hbd.split(",")[1] + "," + TrackAirServer.count(hbd) + "$");
        assertTrue(host.runUntil(() -> !isHeartbeatAnswerAwaited(), 60000));
    }

    private String awaitFrame(String head) {
        String[] frame = new String[1];
        host.runUntil(() -> (frame[0] = server.take(head)) != null, 60000);
        assertNotNull("no " + head + " in " + server.frames, frame[0]);
        return frame[0];
    }

    /** An alarm set for the heartbeat's answer timeout (120 s) is pending. */
    private boolean isHeartbeatAnswerAwaited() {
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            long in = alarm.getTriggerAtMs() - now;
            if (in > 60000 && in <= 120000) {
                return true;
            }
        }
        return false;
    }
}

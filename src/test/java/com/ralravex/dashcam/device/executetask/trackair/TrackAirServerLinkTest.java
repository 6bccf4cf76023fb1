package com.ralravex.dashcam.device.executetask.trackair;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.ralravex.dashcam.common.utils.EncryptUtils;
import com.ralravex.dashcam.device.executetask.LocalFtpServer;
import com.ralravex.dashcam.device.executetask.distribution.TaskControlManager;
import com.ralravex.dashcam.device.host.DeviceHost;
import com.ralravex.dashcam.device.host.HostApplication;

import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The link to the server set by AT+GTSRI: reports and the heartbeat go out over TCP, each
 * report waits for its +SACK, and +SACK:GTHBD answers the heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class TrackAirServerLinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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

        // UPC reports (no retries): a configuration file still coming from a slow FTP server is
        // cancelled by the next UPC with no report of its own; the next one is fetched and applied.
        File home = tmp.newFolder("ftp");
        Files.write(new File(home, "big.ini").toPath(), new byte[1 << 20]);
        String cfg = "AT+GTCFG=cv200,cv200,FTPCFG,0,0,,0,007F,1,,FFFF,,1,0,30,0,,,,0,5,0002$";
        Files.write(new File(home, "fleet.ini").toPath(), ("AT+GTFVR=cv200,fleet,7,,,,,"
                + EncryptUtils.encryptMD5ToString("ralravexDM" + cfg) + ",,,,,20240102030405,0004$\n" + cfg + "\n")
                .getBytes(StandardCharsets.UTF_8));
        try (LocalFtpServer ftp = new LocalFtpServer(home, new TransferRatePermission(4096, 0))) {
            String url = ftp.getUrl();
            host.receiveSms("+15550100", "AT+GTUPC=cv200,0,5,2,1,0," + url + "big.ini,1,,0,,,3,0010$");
            awaitFrame("+RESP:GTUPC,", ",200,");
            host.run(2000);
            host.receiveSms("+15550100", "AT+GTUPC=cv200,0,5,2,1,0," + url + "fleet.ini,1,,0,,,3,0011$");
            awaitFrame("+RESP:GTUPC,", ",301,");
            assertFalse(server.frames.toString(), server.frames.stream()
                    .anyMatch(f -> f.startsWith("+RESP:GTUPC,") && f.contains(",202,")));
        }
    }

    /** Waits for a frame that starts with head and holds part (left on the list). */
    private void awaitFrame(String head, String part) {
        assertTrue("no " + head + part + " in " + server.frames, host.runUntil(() -> server.frames.stream()
                .anyMatch(f -> f.startsWith(head) && f.contains(part)), 60000));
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

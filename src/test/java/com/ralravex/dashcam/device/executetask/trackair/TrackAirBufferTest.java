package com.ralravex.dashcam.device.executetask.trackair;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.bean.BufferBean;
import com.ralravex.dashcam.device.executetask.distribution.TaskControlManager;
import com.ralravex.dashcam.device.host.DeviceHost;
import com.ralravex.dashcam.device.host.HostApplication;
import com.ralravex.dashcam.device.host.HostSmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.time.Duration;

/**
 * Offline: a report made while the server cannot be reached waits in the Room buffer and
 * leaves, marked +BUFF, once the link is back; its +SACK takes it out of the database.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class TrackAirBufferTest {
    private static final String PHONE = "+15550100";

    private DeviceHost host;
    private TrackAirServer server;

    @Before
    public void setUp() {
        HostSmsManager.SENT.clear();
        host = new DeviceHost();
        // The program starts as on the device: the MCU reports the ignition, CarRecorderService
        // launches the tasks.
        assertTrue(host.runUntil(() -> TaskControlManager.getInstance().isMainTrackAirLaunched(), 60000));
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void unsentReportWaitsInTheDatabaseAndLeavesWhenTheLinkIsBack() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server is down: TCP long connection, buffer mode 1, SACK on, acks by SMS.
        host.receiveSms(PHONE, "AT+GTSRI=cv200,3,,1,127.0.0.1," + port + ",,0,,5,1,0,1,,,0001$");
        smsSent(1);
        // The device information report asked for by AT+GTRTO cannot go out.
        host.receiveSms(PHONE, "AT+GTRTO=cv200,F,,0002$");
        smsSent(2);

        // Five minutes with nothing sent: the report moves to the retry buffer in the database.
        assertTrue(host.runUntil(() -> !TrackAirBufferManager.getInstance().is_H_E_Empty(), 60000));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertTrue(host.runUntil(() -> bufferedCmd("INF"), 60000));

        // The server comes up and the device is pointed at it again: the report leaves once the
        // reports made since are through.
        server = new TrackAirServer(port);
        server.autoSack = true;
        host.receiveSms(PHONE, "AT+GTSRI=cv200,3,,1,127.0.0.1," + port + ",,0,,5,1,0,1,,,0003$");
        smsSent(3);
        String[] report = new String[1];
        host.runUntil(() -> (report[0] = server.take("+BUFF:GTINF,")) != null, 60000);
        assertNotNull("no +BUFF:GTINF in " + server.frames, report[0]);
        assertTrue(host.runUntil(() -> !bufferedCmd("INF"), 60000));
    }

    private static boolean bufferedCmd(String cmd) {
        for (BufferBean bean : DatabaseUtil.BUFFER_DAO.getAllBuf(1)) {
            if (cmd.equals(bean.getCmd())) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the count-th SMS. */
    private void smsSent(int count) throws Exception {
        assertTrue("no SMS", host.runUntil(() -> HostSmsManager.SENT.size() >= count, 60000));
    }
}

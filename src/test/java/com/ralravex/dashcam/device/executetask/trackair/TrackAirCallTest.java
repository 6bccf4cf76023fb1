/*
 * Drives the whole device program through DeviceHost to check how incoming calls follow the
 * incoming call control set by AT+GTCFG. Each check sends a configuration by SMS and waits until
 * the stored value changes. It then delivers a modem ring and reads what the program did from the
 * host's recorded SMS and call actions.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.distribution.TaskControlManager;
import com.ralravex.dashcam.device.host.DeviceHost;
import com.ralravex.dashcam.device.host.HostApplication;
import com.ralravex.dashcam.device.host.HostSmsManager;
import com.ralravex.dashcam.device.host.HostTelecomManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

/**
 * Incoming calls as AT+GTCFG's incoming call control says: hung up and answered with the
 * location link by SMS (2), or answered (4).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class TrackAirCallTest {
    private static final String PHONE = "+15550100";
    private static final String CALLER = "+15550199";

    private DeviceHost host;
    private final GnssReceiver gnss = new GnssReceiver();

    @Before
    public void setUp() {
        // These are static lists shared across tests, so they are cleared before a new host
        // starts; the index and size checks below rely on them starting empty.
        HostSmsManager.SENT.clear();
        HostTelecomManager.CALLS.clear();
        host = new DeviceHost();
        // The program starts as on the device: the MCU reports the ignition, CarRecorderService
        // launches the tasks.
        assertTrue(host.runUntil(() -> TaskControlManager.getInstance().isMainTrackAirLaunched(), 60000));
        // A device up for a minute, past the GNSS receiver's start-up window.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    @Test
    public void callsAreHungUpWithTheLinkOrAnswered() throws Exception {
        // The sixteenth field, 2 here, is the incoming call control, so the test polls its stored
        // key before ringing.
        host.receiveSms(PHONE, "AT+GTCFG=cv200,cv200,CV200,0,0,,0,007F,1,,FFFF,,1,0,30,2,,,,0,5,0001$");
        assertTrue(host.runUntil(() -> "2".equals(TrackAirMMKV.instance()
                .get("AT+GTCFGINCOMING_CONTROL")), 60000));
        ring();
        // The receiver is ticked on each poll so that a fix is available while the location SMS is
        // awaited.
        assertTrue(host.runUntil(() -> {
            gnss.tick();
            return !HostSmsManager.SENT.isEmpty();
        }, 60000));
        String link = HostSmsManager.SENT.get(0);
        // The SMS itself is the failure message, so a mismatch shows what was actually sent.
        assertTrue(link, link.startsWith(CALLER + ": CV200:") && link.contains("http://maps.google.com/maps?q=22.54311"));
        // Returns the call to idle before the control is changed and the caller rings again.
        idle();

        host.receiveSms(PHONE, "AT+GTCFG=cv200,cv200,CV200,0,0,,0,007F,1,,FFFF,,1,0,30,4,,,,0,5,0002$");
        assertTrue(host.runUntil(() -> "4".equals(TrackAirMMKV.instance()
                .get("AT+GTCFGINCOMING_CONTROL")), 60000));
        ring();
        // CALLS keeps the hang-up from the first ring, so a size of two means the second ring has
        // also been handled before the order is compared.
        assertTrue(host.runUntil(() -> HostTelecomManager.CALLS.size() == 2, 60000));
        assertEquals(Arrays.asList("end", "answer"), HostTelecomManager.CALLS);
    }

    /** The modem's incoming call, as ./start takes it. */
    private void ring() {
        // The line names the caller and the new call state, the same way idle does below.
        host.deliver("call " + CALLER + " ring");
    }

    private void idle() {
        host.deliver("call " + CALLER + " idle");
    }
}

package com.ralravex.dashcam.device.executetask.trackair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.distribution.TaskControlManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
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

import java.time.Duration;

/**
 * AT+GT commands by SMS through TrackAirSmsManager, TrackAirCallAndSms and the TrackAir
 * dispatcher: checked against the password, saved, applied and acknowledged by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class TrackAirSmsCommandTest {
    private static final String PHONE = "+15550100";

    private DeviceHost host;
    private TrackAirServer server;
    private int smsSeen;
    private final GnssReceiver gnss = new GnssReceiver();

    @Before
    public void setUp() throws Exception {
        HostSmsManager.SENT.clear();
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
    public void commandsAreCheckedSavedAndAnsweredBySms() throws Exception {
        // SRI: TCP long connection to the server on this machine, SACK on, SMS acks on.
        host.receiveSms(PHONE, "AT+GTSRI=cv200,3,,1,127.0.0.1," + server.port() + ",,0,,5,1,0,1,,,0001$");
        assertTrue(nextSms().startsWith(PHONE + ": +ACK:GTSRI,"));
        assertEquals("127.0.0.1", TrackAirMMKV.instance().get("AT+GTSRIMAIN_SERVER_IP"));
        assertEquals(String.valueOf(server.port()), TrackAirMMKV.instance().get("AT+GTSRIMAIN_SERVER_PORT"));

        // CFG: the new device name is saved and heads the ack.
        host.receiveSms(PHONE, "AT+GTCFG=cv200,cv200,TRUCK7,0,0,,0,007F,1,,FFFF,,1,0,30,0,,,,0,5,0002$");
        assertTrue(nextSms().contains(",TRUCK7,"));
        assertEquals("TRUCK7", TrackAirMMKV.instance().get("AT+GTCFGDEVICE_NAME"));

        // FRI with a wrong password: neither saved nor answered; the right one is.
        host.receiveSms(PHONE, "AT+GTFRI=cv201,1,,,,,,60,60,,,,0,0,0,0003$");
        host.receiveSms(PHONE, "AT+GTFRI=cv200,1,,,,,,60,120,,,,0,0,0,0004$");
        String friAck = nextSms();
        assertTrue(friAck, friAck.startsWith(PHONE + ": +ACK:GTFRI,") && friAck.contains(",0004,"));
        assertEquals("120", TrackAirMMKV.instance().get("AT+GTFRISEND_INTERVAL"));

        // BID, a WKF300 slot of two MACs without the trailing reserved field, the shortest the
        // check takes.
        host.receiveSms(PHONE, "AT+GTBID=cv200,0,1,0,,,,1,2,AABBCCDDEE01,AABBCCDDEE02,F,0,60,,,,0,0,0,0,0,0005$");
        assertTrue(nextSms().startsWith(PHONE + ": +ACK:GTBID,"));
        assertEquals("60", MessageBID.getBeaconParameters3Str(0));

        // "get position" is answered with a maps link to the fix the GNSS receiver reports.
        // A device up for a minute, past the receiver's start-up window.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        host.receiveSms(PHONE, "get position");
        String link = nextSms(gnss::tick);
        assertTrue(link, link.startsWith(PHONE + ": TRUCK7:") && link.contains("http://maps.google.com/maps?q=22.54311") && link.contains(",114.0579"));
    }

    /** The next SMS the program sends. */
    private String nextSms() throws Exception {
        return nextSms(() -> { });
    }

    private String nextSms(Runnable meanwhile) throws Exception {
        assertTrue("no SMS", host.runUntil(() -> {
            meanwhile.run();
            return HostSmsManager.SENT.size() > smsSeen;
        }, 60000));
        return HostSmsManager.SENT.get(smsSeen++);
    }
}

package com.ralravex.dashcam.device.executetask.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.DSTManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;
import com.ralravex.dashcam.device.host.HostSystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * AT+GTTMA names the NTP server (a responder on 127.0.0.1 here): the device's clock is set to the server's
 * time. AT+GTOSD with a daylight-saving window around now: the OSD time is an hour ahead, and the time zone
 * is reported (TMZ) with daylight saving on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSystemClock.class)
public class TimeCalibrationTest {
    private static final String PWD = VersionInfoManager.DEFAULT_PWD;
    private static final long SERVER_TIME = 1930367167000L; // 2031-03-04 05:06:07 UTC
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    @Test
    public void ntpCalibrationAndDaylightSaving() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        TrackAirMMKV.instance().save("AT+GTSRIREPORT_MODE", "5");
        GNSSManager.init();

        try (DatagramSocket ntp = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> answerNtp(ntp), "ntp-responder");
            server.setDaemon(true);
            server.start();
            dispatch("AT+GTTMA=" + PWD + ",+,0,0,0,,127.0.0.1,,,,0001$");
            assertTrue("clock calibrated", waitFor(() -> CalibrateTimeManager.INSTANCE.isCalibrateSuccessful(), 15_000));
        }
        assertEquals(SERVER_TIME, HostSystemClock.deviceTimeMillis(), 5_000);

        long now = System.currentTimeMillis();
        SimpleDateFormat window = new SimpleDateFormat("MM-dd-HHmmss", Locale.US);
        dispatch("AT+GTOSD=" + PWD + ",0,12,0,+,0,0,1," + window.format(new Date(now - 2 * 86_400_000L)) + ","
                + window.format(new Date(now + 2 * 86_400_000L)) + ",60,,,,0002$");
        assertTrue(DSTManager.INSTANCE.isDaylightSaving());
        Date osdTime = ProtocolControl.get(IProtocolConfig.OSD.class).getOSDTime();
        assertEquals(now + 3_600_000L, osdTime.getTime(), 60_000);
        BaseTrackAirMessage tmz = TrackAirBufferManager.getInstance().getAllMessage().stream()
                .map(m -> (BaseTrackAirMessage) m).filter(m -> "TMZ".equals(m.cmd)).findFirst().orElse(null);
        assertNotNull("TMZ reported", tmz);
        assertTrue(MessageParser.encodeMessageToString(tmz), MessageParser.encodeMessageToString(tmz).contains(",+0000,1,"));
    }

    /** An SNTP server (mode 4) whose clock reads SERVER_TIME: receive and transmit stamps, the client's as originate. */
    private static void answerNtp(DatagramSocket socket) {
        try {
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            while (!socket.isClosed()) {
                socket.receive(request);
                byte[] reply = new byte[48];
                reply[0] = (byte) ((3 << 3) | 4);
                reply[1] = 1;
                System.arraycopy(buffer, 40, reply, 24, 8);
                stamp(reply, 32, SERVER_TIME);
                stamp(reply, 40, SERVER_TIME);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        } catch (Exception closed) {
            // the test is over
        }
    }

    private static void stamp(byte[] packet, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            packet[offset + i] = (byte) (seconds >> (24 - 8 * i));
            packet[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    private static void dispatch(String at) {
        Message message = Message.obtain();
        message.what = 1;
        message.obj = "+15550001";
        assertTrue(at, ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher().decode(at, message));
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}

package com.ralravex.dashcam.device.executetask.trackairpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.communication.DevicePeers;
import com.ralravex.dashcam.device.communication.ServerLink;
import com.ralravex.dashcam.device.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * TrackAir Pro from the program's start, as the host starts it (with the host's shadows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TrackAirProServerTest.ProModeApplication.class)
public class TrackAirProServerTest {
    private static final String PWD = "cv200###";

    /** The device with its stored protocol set to TrackAir Pro. */
    public static class ProModeApplication extends HostApplication {
        @Override
        public void onCreate() {
            MMKVManager.init(this);
            DefMMKV.instance().save("KEY_PROTOCOL_CONTROL_TRACK_AIR_TYPE", true);
            super.onCreate();
        }
    }

    /**
     * The PC tool sets the server with AT@BSS on the serial port; the device connects to it, sends
     * binary reports, answers AT@ commands with +QRY, +NACK (1: unsupported, 0: wrong password) and
     * +ACK (also a GTC of the factory configuration), and when the server drops the link it
     * reconnects and sends the IGF report it buffered.
     */
    @Test
    public void atCommandsAndBinaryReportsOverTcp() throws Exception {
        try (DevicePeers device = new DevicePeers();
             ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            device.startWithIgnitionOn();
            device.serial("AT@BSS=" + PWD + ",,,127.0.0.1," + port + ",0,2,,,,,,F001$\r\n", "+ACK:BSS,", 60000);

            ServerLink link = new ServerLink(device.accept(server, 60000));
            assertTrue(device.run(() -> !link.binary.isEmpty(), 60000));
            byte[] report = link.binary.get(0);
            assertEquals(report.length, ((report[2] & 0xFF) << 8) | (report[3] & 0xFF));
            assertEquals("0" + DevicePeers.imei(), hex(report, 5, 8));
            assertEquals('$', report[report.length - 1]);
            assertEquals(0x03, (int) link.recordIds().get(0));

            link.send("AT@BSS?" + PWD + ",,F002$");
            link.send("AT@FOO=" + PWD + ",1,F003$");
            link.send("AT@BSS=wrongpwd1,,,127.0.0.1," + port + ",0,2,,,,,,F004$");
            link.send("AT@BSS=" + PWD + ",,,127.0.0.1," + port + ",0,2,30,,,,,F005$");
            assertTrue(link.texts.toString(), device.run(() -> link.withSerial("F002").size() == 1
                    && link.withSerial("F003").size() == 1 && link.withSerial("F004").size() == 1
                    && link.withSerial("F005").size() == 1, 60000));
            String qry = link.withSerial("F002").get(0);
            assertTrue(qry, qry.startsWith("+QRY:BSS," + DevicePeers.imei() + ",")
                    && qry.contains(",127.0.0.1," + port + ",0,2,"));
            assertTrue(link.withSerial("F003").get(0).matches("\\+NACK:FOO,.*,1,F003,.*\\$"));
            assertTrue(link.withSerial("F004").get(0).matches("\\+NACK:BSS,.*,0,F004,.*\\$"));
            assertTrue(link.withSerial("F005").get(0).startsWith("+ACK:BSS,"));

            link.socket.close();
            device.serial("AT+IGN=0\r\n", "+IGN:OK", 60000);
            ServerLink again = new ServerLink(device.accept(server, 60000));
            assertTrue(device.run(() -> again.recordIds().contains(0x31), 60000));
            // Last, as printing the factory configuration swaps the store that the other commands use.
            again.send("AT@GTC=" + PWD + ",0,0,3,,,,,,F006$");
            assertTrue(device.run(() -> again.withSerial("F006").size() == 1, 60000));
            assertTrue(again.withSerial("F006").get(0).startsWith("+ACK:GTC,"));
        }
    }

    private static String hex(byte[] b, int from, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + len; i++) {
            sb.append(String.format("%02x", b[i]));
        }
        return sb.toString();
    }
}

package com.ralravex.dashcam.device.executetask.qms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.communication.DevicePeers;
import com.ralravex.dashcam.device.host.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * QMS device management from the program's start, as the host starts it (with the host's shadows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class QmsServerTest {
    private static final String DMS = "AT+GTDMS=ralravexDM,2,ralravexDM,1,127.0.0.1,";

    /**
     * The PC tool sets the QMS server (UDP mode, SACK on, DMR every minute with the main power
     * fields) with AT+GTDMS on the serial port; the device sends its messages there one at a time,
     * each after the server's +SACK for the one before, the DMR with the MCU's power report in it;
     * it answers the server's AT+GTDMS with +ACK:GTDMS to the address it came from, and ignores one
     * with a wrong password.
     */
    @Test
    public void dmsSetsTheServerThatGetsDmrAndAcks() throws Exception {
        try (DevicePeers device = new DevicePeers();
             DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            List<String> received = new CopyOnWriteArrayList<>();
            SocketAddress[] devicePort = {null};
            AtomicBoolean sack = new AtomicBoolean();
            Thread reader = new Thread(() -> {
                byte[] b = new byte[2048];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(b, b.length);
                        server.receive(p);
                        devicePort[0] = p.getSocketAddress();
                        String message = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                        received.add(message);
                        if (sack.get()) {
                            // A SACK takes its time over a network; one in the same millisecond as
                            // the send would count as an earlier one.
                            Thread.sleep(50);
                            send(server, devicePort[0], "+SACK:" + countNumber(message) + "$");
                        }
                    }
                } catch (Exception ignored) {
                }
            }, "qms-server");
            reader.setDaemon(true);
            reader.start();

            device.startWithIgnitionOn();
            device.serial(DMS + port + ",,,1,400,1,1,,0,0,F001$\r\n", "OK", 20000);

            // The first message waits for its SACK; nothing else comes before it.
            assertTrue(device.run(() -> !received.isEmpty(), 20000));
            device.run(() -> false, 2000);
            assertEquals(received.toString(), 1, received.size());
            sack.set(true);
            send(server, devicePort[0], "+SACK:" + countNumber(received.get(0)) + "$");
            assertTrue(device.run(() -> received.stream().anyMatch(m -> m.startsWith("+RESP:GTDMR,")), 20000));
            String dmr = received.stream().filter(m -> m.startsWith("+RESP:GTDMR,")).findFirst().get();
            assertTrue(dmr, dmr.contains("," + DevicePeers.imei() + ",") && dmr.contains(",1,12.0,"));

            send(server, devicePort[0], DMS.replace("ralravexDM,2", "wrongpass1,2") + port + ",,,2,400,1,1,,0,0,F002$");
            send(server, devicePort[0], DMS + port + ",,,2,400,1,1,,0,0,F003$");
            assertTrue(received.toString(), device.run(() -> received.stream()
                    .anyMatch(m -> m.startsWith("+ACK:GTDMS,") && m.contains(",F003,")), 10000));
            device.run(() -> false, 1000);
            assertTrue(received.toString(), received.stream().noneMatch(m -> m.contains(",F002,")));
        }
    }

    /** The message's count number, its last field. */
    private static String countNumber(String message) {
        return message.substring(message.lastIndexOf(',') + 1, message.length() - 1);
    }

    private static void send(DatagramSocket socket, SocketAddress to, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(b, b.length, to));
    }
}

package com.ralravex.dashcam.device.executetask.qms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.common.utils.EncryptUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.communication.DevicePeers;
import com.ralravex.dashcam.device.host.HostApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

    private final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * The PC tool sets the QMS server (UDP mode, SACK on, DMR every minute with the main power
     * fields) with AT+GTDMS on the serial port; the device sends its messages there one at a time,
     * each after the server's +SACK for the one before, the DMR with the MCU's power report in it;
     * it answers the server's AT+GTDMS with +ACK:GTDMS to the address it came from, and ignores one
     * with a wrong password.
     * The server's AT+GTUPC, AT+GTUPD and AT+GTRTO are acked to it too and carried out, with their
     * reports sent to it: UPC fetches a configuration file from an HTTP server and applies it
     * (+RESP:GTUPC 301), UPD fetches the firmware, here no APK (+RESP:GTUPD 203, version
     * incorrect), and RTO F1 reads the QMS settings back (+RESP:GTALS with the DMS fields).
     */
    @Test
    public void serverSetByDmsGetsDmrAndManagesTheDevice() throws Exception {
        String cfg = "AT+GTCFG=cv200,cv200,QMSFLEET,0,0,,0,007F,1,,FFFF,,1,0,30,0,,,,0,5,0002$";
        String ini = "AT+GTFVR=cv200,fleet,7,,,,," + EncryptUtils.encryptMD5ToString("ralravexDM" + cfg)
                + ",,,,,20240102030405,0001$\n" + cfg + "\n";
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(http, "/fleet.ini", ini);
        serve(http, "/firmware.apk", "not an APK");
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        try (DevicePeers device = new DevicePeers();
             DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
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
            device.serial(DMS + port + ",,,1,400,1,1,,0,0,F001$\r\n", "OK", 60000);

            // The first message waits for its SACK; nothing else comes before it.
            assertTrue(device.run(() -> !received.isEmpty(), 60000));
            device.run(() -> false, 2000);
            assertEquals(received.toString(), 1, received.size());
            sack.set(true);
            send(server, devicePort[0], "+SACK:" + countNumber(received.get(0)) + "$");
            String dmr = await(device, "+RESP:GTDMR,", "");
            assertTrue(dmr, dmr.contains("," + DevicePeers.imei() + ",") && dmr.contains(",1,12.0,"));

            send(server, devicePort[0], DMS.replace("ralravexDM,2", "wrongpass1,2") + port + ",,,2,400,1,1,,0,0,F002$");
            send(server, devicePort[0], DMS + port + ",,,2,400,1,1,,0,0,F003$");
            await(device, "+ACK:GTDMS,", ",F003,");
            device.run(() -> false, 1000);
            assertTrue(received.toString(), received.stream().noneMatch(m -> m.contains(",F002,")));

            send(server, devicePort[0], "AT+GTUPC=ralravexDM,0,5,0,1,0," + url + "/fleet.ini,1,0,0,,,3,F010$");
            await(device, "+ACK:GTUPC,", ",F010,");
            await(device, "+RESP:GTUPC,", ",301,");
            assertEquals("QMSFLEET", TrackAirMMKV.instance().get("AT+GTCFGDEVICE_NAME"));

            send(server, devicePort[0], "AT+GTUPD=ralravexDM,0,0,5,0,,," + url + "/firmware.apk,,0,0,,,F011$");
            await(device, "+ACK:GTUPD,", ",F011,");
            await(device, "+RESP:GTUPD,", ",203,");

            send(server, devicePort[0], "AT+GTRTO=ralravexDM,F1,,,,,,,,,,F012$");
            await(device, "+ACK:GTRTO,", ",F012,");
            String als = await(device, "+RESP:GTALS,", ",DMS,");
            assertTrue(als, als.contains(",127.0.0.1," + port + ","));
        } finally {
            http.stop(0);
        }
    }

    /** The first message the server got that starts with head and holds part. */
    private String await(DevicePeers device, String head, String part) {
        String[] found = {null};
        assertTrue(received.toString(), device.run(() -> (found[0] = received.stream()
                .filter(m -> m.startsWith(head) && m.contains(part)).findFirst().orElse(null)) != null, 60000));
        return found[0];
    }

    /** The message's count number, its last field. */
    private static String countNumber(String message) {
        return message.substring(message.lastIndexOf(',') + 1, message.length() - 1);
    }

    private static void send(DatagramSocket socket, SocketAddress to, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(b, b.length, to));
    }

    private static void serve(HttpServer http, String path, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        http.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}

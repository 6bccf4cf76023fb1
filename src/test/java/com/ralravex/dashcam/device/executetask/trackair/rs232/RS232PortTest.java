package com.ralravex.dashcam.device.executetask.trackair.rs232;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.HeldHttpServer;
import com.ralravex.dashcam.device.executetask.distribution.TaskControlManager;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.BaseMessageCAN;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData00;
import com.ralravex.dashcam.device.executetask.trackair.rs232.camera.URTCameraCommunicator;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The RS232 port /dev/ttyHSL1 pointed at one end of a socat pty pair; the test is the
 * accessory at the other end. URT mode 1 takes AT+GT...$ frames and answers OK or Error and
 * passes AT+GTDAT data out; mode 9 drives the serial camera with its framed commands; mode 12 talks
 * to a CAN box.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class RS232PortTest {
    private static final String PHONE = "+15550100";

    private Process socat;
    private File accessoryEnd;
    private DeviceHost host;
    private FileInputStream fromDevice;
    private FileOutputStream toDevice;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        File deviceEnd = new File(dir, "ttyHSL1");
        accessoryEnd = new File(dir, "accessory");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + deviceEnd, "pty,raw,echo=0,link=" + accessoryEnd).start();
        for (int i = 0; i < 250 && !(deviceEnd.exists() && accessoryEnd.exists()); i++) {
            Thread.sleep(20);
        }
        System.setProperty("dashcam.serial.ttyHSL1", deviceEnd.getPath());
        fromDevice = new FileInputStream(accessoryEnd);
        toDevice = new FileOutputStream(accessoryEnd);

        HostSmsManager.SENT.clear();
        host = new DeviceHost();
        // The program starts as on the device: the MCU reports the ignition, CarRecorderService
        // launches the tasks.
        assertTrue(host.runUntil(() -> TaskControlManager.getInstance().isMainTrackAirLaunched(), 60000));
    }

    @After
    public void tearDown() throws Exception {
        fromDevice.close();
        toDevice.close();
        System.clearProperty("dashcam.serial.ttyHSL1");
        socat.destroy();
    }

    @Test
    public void urtCommandsCameraAndCanFramesGoThroughThePort() throws Exception {
        // Mode 1: AT commands over the port, each answered OK or Error.
        host.receiveSms(PHONE, "AT+GTURT=cv200,1,12,8,1,0,,,,,0001$");
        assertTrue(host.runUntil(() -> portOpenedFor(URTTransferDAT.class)
                && RS232ConnectionManager.INSTANCE.protocolThread != null, 60000));
        toDevice.write("AT+GTCFG=cv200,cv200,RS232CAR,0,0,,0,007F,1,,FFFF,,1,0,30,0,,,,0,5,0002$".getBytes());
        assertEquals("OK", new String(read(2)));
        assertEquals("RS232CAR", TrackAirMMKV.instance().get("AT+GTCFGDEVICE_NAME"));
        toDevice.write("AT+GTCFG=cv201,cv200,OTHER,0,0,,0,007F,1,,FFFF,,1,0,30,0,,,,0,5,0003$".getBytes());
        assertEquals("Error", new String(read(5)));
        // AT+GTDAT command type 1: the data goes out of the port, with CR LF.
        host.receiveSms(PHONE, "AT+GTDAT=cv200,1,,HELLO,,0,,,0006$");
        assertEquals("HELLO\r\n", new String(read(7)));

        // Mode 9: the serial camera. AT+GTTAP takes a picture: *H goes out for camera 0 at
        // resolution 2; the camera's DATA-R (4 bytes in 1 package) is answered with *E for package 1.
        host.receiveSms(PHONE, "AT+GTURT=cv200,9,12,8,1,0,,,,,0007$");
        assertTrue(host.runUntil(() -> portOpenedFor(URTCameraCommunicator.class), 60000));
        host.receiveSms(PHONE, "AT+GTTAP=cv200,0,,,2,,,,,0008$");
        assertArrayEquals(new byte[]{'*', 'H', 0, 0, 1, 0x32}, read(6));
        toDevice.write(new byte[]{'*', 'R', 0, 0, 6, 0, 0, 0, 4, 0, 1});
        assertArrayEquals(new byte[]{'*', 'E', 0, 0, 2, 0, 1}, read(7));

        // Mode 12: a CAN100 box on the port (CAN on, over serial). Once open the device asks it for
        // its version, car model, data and units; its AT+QLCANINFO lines fill the CAN data.
        host.receiveSms(PHONE, "AT+GTCAN=cv200,1,0,0,C00FFFFF,0,0,001FFFFF,,C0,0009$");
        host.receiveSms(PHONE, "AT+GTURT=cv200,12,12,8,1,0,,,,,0010$");
        assertTrue(host.runUntil(() -> portOpenedFor(CanBusSTD.class), 60000));
        assertEquals("VERSION\r\nCAR,ACTIVE\r\nGETDATA\r\nGETUNITS\r\n", new String(read(40)));
        toDevice.write("AT+QLCANINFO=00,2,12345.6km,,,,,88km/h,2100rpm\r\n".getBytes());
        assertTrue(host.runUntil(() -> CANData00.getInstance().getEngineSpeed() != null, 60000));
        assertEquals(12345.6, CANData00.getInstance().getTotalDistance().getValue(), 0.01);
        assertEquals(2100, CANData00.getInstance().getEngineSpeed().getLongValue());
        assertTrue(BaseMessageCAN.isNormal());

        // CFU to the CAN box: a firmware update (type 0) is downloading when a configuration
        // update (type 1) comes; that one is answered 113 (in progress), and the firmware's failed
        // download is reported as the firmware's (202), as the TrackAir server (SRI) gets it.
        StringBuffer reports = new StringBuffer();
        try (HeldHttpServer http = new HeldHttpServer();
                ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread reader = new Thread(() -> {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    for (int b; (b = in.read()) != -1; ) {
                        reports.append((char) b);
                    }
                } catch (java.io.IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            host.receiveSms(PHONE, "AT+GTSRI=cv200,3,,1,127.0.0.1," + server.getLocalPort() + ",,0,,5,0,0,1,,,0011$");
            assertTrue("no link", host.runUntil(() -> reports.length() > 0, 60000));
            String url = http.getUrl();
            host.receiveSms(PHONE, "AT+GTCFU=cv200,0,10,0,,," + url + "/fw.frm,0,0,,,0012$");
            assertTrue(new String(read(9)).endsWith("VERSION\r\n"));
            toDevice.write("AT+QLCANRSP=00,VERSION 1.0 SN12345\r\n".getBytes());
            assertTrue(reports.toString(), host.runUntil(() -> reports.toString().contains(",100,"), 60000));
            host.receiveSms(PHONE, "AT+GTCFU=cv200,0,10,0,,," + url + "/fw.cfg,1,0,,,0013$");
            assertTrue(reports.toString(), host.runUntil(() -> reports.toString().contains(",113,"), 60000));
            http.release();
            assertTrue(reports.toString(), host.runUntil(() -> reports.toString().contains(",202,"), 60000));
        }
    }

    /** Reads count bytes from the device side of the port while the program runs. */
    private byte[] read(int count) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        host.runUntil(() -> {
            try {
                while (bytes.size() < count && fromDevice.available() > 0) {
                    bytes.write(fromDevice.read());
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.size() >= count;
        }, 60000);
        return Arrays.copyOf(bytes.toByteArray(), bytes.size());
    }

    private static boolean portOpenedFor(Class<? extends RS232Listener> listener) {
        return RS232ConnectionManager.INSTANCE.getSerial() != null
                && listener.isInstance(RS232ConnectionManager.INSTANCE.getListener());
    }
}

package com.ralravex.dashcam.device.communication.serialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralravex.dashcam.device.communication.IProtocolDistributeListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The MCU port /dev/ttyHSL2 pointed at one end of a socat pty pair (dashcam.serial.ttyHSL2); the
 * test plays the MCU at the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortMessageServiceTest {
    private Process socat;
    private File mcuEnd;
    private SerialPortMessageService service;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        File appEnd = new File(dir, "ttyHSL2");
        mcuEnd = new File(dir, "mcu");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + mcuEnd).start();
        for (int i = 0; i < 250 && !(appEnd.exists() && mcuEnd.exists()); i++) {
            Thread.sleep(20);
        }
        System.setProperty("dashcam.serial.ttyHSL2", appEnd.getPath());
        service = Robolectric.buildService(SerialPortMessageService.class).create().get();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        System.clearProperty("dashcam.serial.ttyHSL2");
        socat.destroy();
    }

    @Test
    public void mcuLinesAreFramedToTheDispatcherAndFramesGoOut() throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        BlockingQueue<String> abandoned = new LinkedBlockingQueue<>();
        service.setProtocolDistributeListener(new IProtocolDistributeListener() {
            @Override
            public void onDistribution(byte[] data) {
                frames.add(new String(data));
            }

            @Override
            public void onAbandon(byte[] data) {
                abandoned.add(new String(data));
            }
        });

        try (FileOutputStream toApp = new FileOutputStream(mcuEnd);
             FileInputStream fromApp = new FileInputStream(mcuEnd)) {
            // Noise before a head is dropped; a length-typed message keeps the CRLF inside its
            // declared content of 4 characters.
            toApp.write("x+ACK:RDY,1\r\nAT+GTMSG=1,2,4,a\r\nb\r\n".getBytes());
            toApp.flush();
            assertEquals("+ACK:RDY,1\r\n", frames.poll(5, TimeUnit.SECONDS));
            assertEquals("AT+GTMSG=1,2,4,a\r\nb\r\n", frames.poll(5, TimeUnit.SECONDS));
            assertEquals("x", abandoned.poll(1, TimeUnit.SECONDS));

            assertTrue(service.sendData("AT+RDY=1\r\n".getBytes()));
            byte[] buf = new byte[64];
            int n = fromApp.read(buf);
            assertEquals("AT+RDY=1\r\n", new String(buf, 0, n));
        }
    }

    @Test
    public void destroyEndsTheLinkThreads() throws Exception {
        service.onDestroy();
        for (int i = 0; i < 250 && linkThreadsAlive(); i++) {
            Thread.sleep(20);
        }
        assertFalse(linkThreadsAlive());
    }

    private static boolean linkThreadsAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> Arrays.asList(
                "mAnalyseMsgThread", "mDistributeThread", "mWriteMsgThread").contains(t.getName()));
    }
}

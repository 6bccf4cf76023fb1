package com.ralravex.dashcam.device.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.SystemClock;

import com.ralravex.dashcam.device.communication.ServerLink;
import com.ralravex.dashcam.device.executetask.distribution.TaskControlManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's inputs as ./start takes them, one event line each, reach the program's own handling and its
 * reports to the backend set by AT+GTSRI: a door sensor's advertisement makes its BAA report, an NMEA fix goes
 * into the next +RESP:GTFRI, and a drive's accelerometer samples and fixes make the axis calibration (ASC) and
 * a harsh-braking report (HBM).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInputsTest {
    private static final String PHONE = "+15550100";
    private final Random random = new Random(1);
    private DeviceHost host;
    private final List<ServerLink> links = new CopyOnWriteArrayList<>();

    @Test
    public void inputLinesReachTheProgram() throws Exception {
        host = new DeviceHost();
        assertTrue(host.runUntil(() -> TaskControlManager.getInstance().isMainTrackAirLaunched()
                && IgnitionManager.getInstance().isIgnitionOn(), 60_000));
        long sensorsStarted = SystemClock.elapsedRealtime();
        try (ServerSocket backend = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The backend takes each connection the program makes; reports to it, no +SACK awaited.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        links.add(new ServerLink(backend.accept()));
                    }
                } catch (Exception closed) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            host.deliver("sms " + PHONE + " AT+GTSRI=cv200,3,,1,127.0.0.1," + backend.getLocalPort() + ",,0,,5,0,0,0,,,0001$");

            // AT+GTBAS slot 0: a WMS301 door sensor; its door opens.
            host.deliver("sms " + PHONE + " AT+GTBAS=cv200,0,6,4,WMS,AABBCCDDEE01,FFFF,30,2400,10,0,-40,80,1,30,0,0,100,1,30,,0,0,0,0,,,0002$");
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            assertTrue(host.runUntil(() -> !shadowOf(scanner).getActiveScans().isEmpty(), 60_000));
            host.deliver("ble AA:BB:CC:DD:EE:01 -60 0201060816012a6608a00f000409574d530616192a100c50");
            host.deliver("ble AA:BB:CC:DD:EE:01 -60 0201060816012a6608a00f010409574d530616192a100c50");
            assertNotNull(report("GTBAA", ",AABBCCDDEE01,"));

            // A fix from the receiver is in the next fixed report.
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            String time = String.format(Locale.US, "%tH%<tM%<tS.00", now);
            String date = String.format(Locale.US, "%td%<tm%<ty", now);
            host.deliver("nmea $GPGSA,A,3,01,02,03,04,05,06,07,08,,,,,1.5,0.9,1.2");
            host.deliver("nmea $GPGGA," + time + ",2232.1000,N,11356.4000,E,1,08,0.9,45.0,M,0.0,M,,");
            host.deliver("nmea $GPRMC," + time + ",A,2232.1000,N,11356.4000,E,10.0,90.0," + date + ",,,A");
            assertNotNull(report("GTFRI", ",113.940000,22.535000,"));

            // AT+GTHBM on: harsh braking from 0.25 g held 100 ms. A drive: a braking from 70 km/h calibrates
            // the axes (ASC); once a minute has gone by since the sensors started (HarshEvent's warm-up), a
            // 0.45 g braking is reported (HBM).
            host.deliver("sms " + PHONE + " AT+GTHBM=cv200,1,200,,,,10,250,,,,10,50,50,100,0,0,60,0,0,0,0,0,0003$");
            drive(6, 70, 0, 0);
            drive(6, 64, -6, -3);
            assertNotNull(report("GTASC", ""));
            drive(8, 37, 3, 0.8);
            drive((int) Math.max(2, 62 - (SystemClock.elapsedRealtime() - sensorsStarted) / 1000), 58, 0, 0);
            drive(2, 44, -14, -4.5);
            assertNotNull(report("GTHBM", ""));
        }
    }

    /**
     * Seconds of driving in step with real time: a fix each second, the speed changing by kmhPerSecond, and
     * 200 accelerometer samples a second (forward acceleration in m/s^2, road vibration).
     */
    private void drive(int seconds, double kmh, double kmhPerSecond, double forward) {
        long start = System.currentTimeMillis();
        int fixes = 0;
        int samples = 0;
        for (long t = 0; t < seconds * 1000L; t = System.currentTimeMillis() - start) {
            for (; fixes <= t / 1000; fixes++) {
                host.deliver(String.format(Locale.US, "gnss 22.54311 114.05790 %.1f 90", kmh + kmhPerSecond * fixes));
            }
            for (; samples < t / 5; samples++) {
                host.deliver(String.format(Locale.US, "accel %.2f %.2f 9.81",
                        forward + random.nextDouble() * 0.6 - 0.3, random.nextDouble() * 0.6 - 0.3));
            }
            host.run(10);
        }
    }

    /** The first report of this type (sent at once, +RESP, or from the buffer, +BUFF) that holds the content. */
    private String report(String type, String content) {
        String[] found = {null};
        host.runUntil(() -> (found[0] = links.stream().flatMap(l -> l.texts.stream())
                .filter(t -> t.contains(":" + type + ",") && t.contains(content)).findFirst().orElse(null)) != null, 90_000);
        return found[0];
    }
}

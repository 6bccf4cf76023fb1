package com.ralravex.dashcam.device.communication;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.device.host.DeviceHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The device's outside world for the protocol tests, around the host: the MCU and PC manage tool at
 * the other end of /dev/ttyHSL2 (a socat pty pair), the platform's wall-clock alarms, and the
 * program run until a condition holds.
 */
public class DevicePeers implements AutoCloseable {
    public final DeviceHost host = new DeviceHost().printLog();
    private final Process socat;
    private final FileOutputStream toDevice;
    /** What the device wrote to the serial port, a chunk an entry. */
    public final List<String> fromDevice = new CopyOnWriteArrayList<>();

    public DevicePeers() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        File appEnd = new File(dir, "ttyHSL2");
        File peerEnd = new File(dir, "peer");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + peerEnd).start();
        for (int i = 0; i < 250 && !(appEnd.exists() && peerEnd.exists()); i++) {
            Thread.sleep(20);
        }
        System.setProperty("dashcam.serial.ttyHSL2", appEnd.getPath());
        toDevice = new FileOutputStream(peerEnd);
        FileInputStream in = new FileInputStream(peerEnd);
        Thread reader = new Thread(() -> {
            byte[] b = new byte[2048];
            try {
                int n;
                while ((n = in.read(b)) > 0) {
                    fromDevice.add(new String(b, 0, n, StandardCharsets.ISO_8859_1));
                }
            } catch (Exception ignored) {
            }
        }, "serial-peer");
        reader.setDaemon(true);
        reader.start();
    }

    /** The program starts; once it opens the serial port the MCU reports power and ignition on. */
    public void startWithIgnitionOn() throws Exception {
        serial("AT+PWR=0,0,0,1,12000,0,12000,4000,80\r\n", "+PWR:OK", 60000);
        serial("AT+IGN=1\r\n", "+IGN:OK", 20000);
    }

    /** A line from the MCU or PC tool, sent again each second until the reply comes, as they do. */
    public void serial(String line, String reply, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int seen = fromDevice.size();
            toDevice.write(line.getBytes(StandardCharsets.ISO_8859_1));
            toDevice.flush();
            if (run(() -> String.join("", fromDevice.subList(seen, fromDevice.size())).contains(reply), 1000)) {
                return;
            }
        }
        throw new AssertionError("no " + reply + " to " + line.trim() + ", serial got " + fromDevice);
    }

    /** Runs the program (and delivers its due wall-clock alarms) until the condition holds. */
    public boolean run(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        BooleanSupplier step = () -> {
            dropBindsFromStarts();
            return condition.getAsBoolean();
        };
        while (!step.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            deliverDueAlarms();
            host.runUntil(step, 100);
        }
        return true;
    }

    /**
     * The program only binds its communication services (CommunicationManager), and Android keeps
     * one instance of a service. Robolectric lists each bind among the started services too, and
     * a second instance made from that entry would take over the socket and serial input of the
     * bound one; so those entries are taken off the list before the host starts what is on it.
     */
    private static void dropBindsFromStarts() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadow.getNextStartedService()) != null) {
            ComponentName c = next.getComponent();
            if (c == null || !c.getClassName().startsWith("com.ralravex.dashcam.device.communication.")) {
                started.add(next);
            }
        }
        for (Intent intent : started) {
            app.startService(intent);
        }
    }

    /** The modem's IMEI, as the device reports it. */
    public static String imei() {
        return ((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getImei();
    }

    /** The next connection to the server, or null when none comes in time. */
    public Socket accept(ServerSocket server, long millis) throws Exception {
        server.setSoTimeout(20);
        Socket[] s = {null};
        run(() -> {
            try {
                s[0] = server.accept();
            } catch (Exception ignored) {
            }
            return s[0] != null;
        }, millis);
        return s[0];
    }

    /** RTC alarms that are due go off, as the platform's alarm service would deliver them. */
    private static void deliverDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ((alarm.getType() == AlarmManager.RTC_WAKEUP || alarm.getType() == AlarmManager.RTC)
                    && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    @Override
    public void close() {
        socat.destroy();
        System.clearProperty("dashcam.serial.ttyHSL2");
    }
}

package com.ralravex.dashcam.device.communication;


import android.content.Context;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.device.executetask.PtyPort;
import com.ralravex.dashcam.device.host.DeviceHost;

import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The device's outside world for the protocol tests, around the host: the MCU and PC manage tool at
 * the other end of /dev/ttyHSL2 (a pty pair, in place of the host's MCU), and the program run until a
 * condition holds.
 */
public class DevicePeers implements AutoCloseable {
    public final DeviceHost host = new DeviceHost().printLog();
    private final PtyPort serialPort = new PtyPort("ttyHSL2");
    /** The frames the device wrote to the serial port. */
    public final List<String> fromDevice = new CopyOnWriteArrayList<>();

    public DevicePeers() throws Exception {
        serialPort.setListener(fromDevice::add);
    }

    /** The program starts; once it opens the serial port the MCU reports power and ignition on. */
    public void startWithIgnitionOn() throws Exception {
        serial("AT+PWR=0,0,0,1,12000,0,12000,4000,80\r\n", "+PWR:OK", 60000);
        serial("AT+IGN=1\r\n", "+IGN:OK", 60000);
    }

    /** A line from the MCU or PC tool, sent again each second until its reply comes, as they do. */
    public void serial(String line, String reply, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int seen = fromDevice.size();
            serialPort.write(line);
            if (run(() -> fromDevice.stream().skip(seen).anyMatch(f -> f.startsWith(reply)), 1000)) {
                return;
            }
        }
        throw new AssertionError("no " + reply + " to " + line.trim() + ", serial got " + fromDevice);
    }

    /** Runs the program until the condition holds. */
    public boolean run(BooleanSupplier condition, long millis) {
        return host.runUntil(condition, millis);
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

    @Override
    public void close() throws Exception {
        serialPort.close();
    }
}

package com.ralravex.dashcam.device.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port (tty device file) opened for blocking reads and writes. The line is set to the
 * baud rate in raw mode without echo with stty. On this machine the system property
 * {@code dashcam.serial.<name>} points the device file /dev/&lt;name&gt; at another path (see
 * {@link #hostFile(String)}), e.g. one end of a pty pair made with
 * {@code socat -d -d pty,raw,echo=0 pty,raw,echo=0}.
 */
public class SerialPort {
    private static final String TAG = "SerialPort";
    public static final String PROPERTY_PREFIX = "dashcam.serial.";

    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * @param flags extra open flags of the device; only 0 (a blocking port) is used
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        stty(device, String.valueOf(baudrate), "raw", "-echo");
        mFileInputStream = new FileInputStream(device);
        try {
            mFileOutputStream = new FileOutputStream(device);
        } catch (IOException | RuntimeException e) {
            try {
                mFileInputStream.close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
    }

    /**
     * The path on this machine of the device file path: the value of the system property
     * dashcam.serial.&lt;file name&gt; (dashcam.serial.ttyHSL2 for /dev/ttyHSL2) when set, else path.
     */
    public static File hostFile(String path) {
        return new File(System.getProperty(PROPERTY_PREFIX + new File(path).getName(), path));
    }

    /**
     * Applies line settings to the tty; a device that is no tty keeps its settings.
     */
    public static void stty(File device, String... settings) {
        String[] cmd = new String[settings.length + 3];
        cmd[0] = "stty";
        cmd[1] = "-F";
        cmd[2] = device.getPath();
        System.arraycopy(settings, 0, cmd, 3, settings.length);
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            byte[] out = process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                Log.w(TAG, "stty " + device + ": " + new String(out).trim());
            }
        } catch (IOException e) {
            Log.w(TAG, "stty " + device + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
    }
}

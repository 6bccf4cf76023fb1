/*
 * Stand-in for com.vi.vioserial.BaseSerial of the VioSerial serial port library (not served), with
 * the members the rs232 classes call and override. It opens the port through the project's
 * SerialPort, so the system property dashcam.serial.<name> (dashcam.serial.ttyHSL1 for
 * /dev/ttyHSL1) points it at a path on this machine; it sets the line with stty, reads on its own
 * thread and hands each chunk read to onDataReceived.
 */
package com.vi.vioserial;

import android.util.Log;

import com.ralravex.dashcam.device.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BaseSerial {
    private static final String TAG = "BaseSerial";

    private String port;
    private int baudRate = 9600;
    private int stopBits = 1;
    private int dataBits = 8;
    private int parity = 0;
    private int flowCon = 0;

    private SerialPort serialPort;
    private volatile boolean reading;

    protected abstract void onDataReceived(byte[] data, int length);

    public void setPort(String port) {
        this.port = port;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /** 1 or 2. */
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    /** 5 to 8. */
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    /** 0 none, 1 odd, 2 even. */
    public void setParity(int parity) {
        this.parity = parity;
    }

    /** 0 none, 1 RTS/CTS, 2 XON/XOFF. */
    public void setFlowCon(int flowCon) {
        this.flowCon = flowCon;
    }

    public void open() throws IOException {
        File device = SerialPort.hostFile(port);
        serialPort = new SerialPort(device, baudRate, 0);
        SerialPort.stty(device, "cs" + dataBits, stopBits == 2 ? "cstopb" : "-cstopb",
                parity == 0 ? "-parenb" : "parenb", parity == 1 ? "parodd" : "-parodd",
                flowCon == 1 ? "crtscts" : "-crtscts", flowCon == 2 ? "ixon" : "-ixon",
                flowCon == 2 ? "ixoff" : "-ixoff");
        final InputStream in = serialPort.getInputStream();
        reading = true;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (reading) {
                try {
                    // A read blocked on a tty is not woken by close(): wait for data instead, so a
                    // closed port's thread ends and takes no bytes from the next opening.
                    if (in.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int size = in.read(buffer);
                    if (size < 0) {
                        break;
                    }
                    if (size > 0 && reading) {
                        onDataReceived(buffer, size);
                    }
                } catch (IOException e) {
                    if (reading) {
                        Log.e(TAG, "read " + port + ": " + e);
                    }
                    break;
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "BaseSerial-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public void send(byte[] data) {
        SerialPort sp = serialPort;
        if (sp == null) {
            return;
        }
        try {
            OutputStream out = sp.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "send " + port + ": " + e);
        }
    }

    public void close() {
        reading = false;
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }
}

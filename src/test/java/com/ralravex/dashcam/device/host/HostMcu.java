package com.ralravex.dashcam.device.host;

import com.ralravex.dashcam.device.executetask.PtyPort;

import java.io.IOException;

/**
 * A stand-in for the MCU on the device's board, as far as the program's start needs one: on the program's
 * RDY it answers with its versions and reports main power and the ignition; it answers each heartbeat of the
 * program with its own and acknowledges each other frame that the program waits for (+ACK:&lt;CMD&gt;,OK); on
 * the program's RST it cuts the power (the host ends the run: {@link #resetSeen()}).
 * The port (/dev/ttyHSL2) is one end of a socat pty pair; the host plays the other. The PC manage tool shares
 * the port: {@link #tool} writes its lines, and the program's plain lines (no MCU frames) are printed.
 */
public class HostMcu {
    private final PtyPort port;
    private volatile boolean ignition;
    private volatile boolean reset;

    public HostMcu(boolean ignition) throws Exception {
        this.ignition = ignition;
        port = new PtyPort("ttyHSL2");
        port.setListener(this::answer);
        port.setLineListener(line -> System.out.println("host: tool got: " + line));
    }

    /** A line of the PC manage tool, as it writes it to the port. */
    public void tool(String line) {
        write(line);
    }

    /** Whether the program has sent RST (reboot): the MCU cuts the power and the board boots again. */
    public boolean resetSeen() {
        return reset;
    }

    /** The ignition as the MCU reports it (AT+IGN). */
    public void setIgnition(boolean on) {
        ignition = on;
        write("AT+IGN=" + (on ? 1 : 0));
    }

    private void answer(String frame) {
        if (frame.equals("+RDY")) {
            write("+ACK:RDY,B1.0,M1.02,R1.03,0,1,SN00000001");
            write("AT+PWR=1,1,1,1,12000,0,12000,4000,90");
            write("AT+IGN=" + (ignition ? 1 : 0));
        } else if (frame.startsWith("+HBD:")) {
            write("AT+HBD=0,1," + (ignition ? 1 : 0) + ",1,12000,4000,90,1");
        } else if (frame.startsWith("+RST")) {
            reset = true;
        } else if (frame.matches("\\+(SLP|LED|CFG|STP|INF|OFF|UPS|UPR|UPF|FDA|OUT|IOC|VGN|CLS|IGC)\\b.*")) {
            write("+ACK:" + frame.substring(1, 4) + ",OK");
        }
    }

    private void write(String line) {
        try {
            port.write(line + "\r\n");
        } catch (IOException e) {
            System.err.println("host: MCU: " + e);
        }
    }
}

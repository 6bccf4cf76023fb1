package com.ralravex.dashcam.device.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.ralravex.dashcam.device.executetask.PtyPort;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the MCU on the device's board: on the program's RDY it answers with its versions and reports
 * main power and the ignition; it answers each heartbeat of the program with its own and acknowledges each
 * other frame that the program waits for (+ACK:&lt;CMD&gt;,OK); on the program's RST it cuts the power (the host
 * ends the run: {@link #resetSeen()}).
 * Between UPF:1 and UPF:0 it passes the PC tool's file through and sends nothing of its own. On SLP it puts
 * the board to sleep (the screen goes off) and wakes it (the screen comes on) when the ignition comes on or the
 * SLP time is up. It takes a firmware image (UPR:1, then the FDA packets): when the image's header (its first
 * 128 bytes) names its version (&lt;name&gt;_MCU_R..A..V..) it reports the transfer complete (AT+ABT=0), then
 * restarts on it, cutting the board's power, and reports the new version in the next RDY; else it refuses
 * the package (AT+ABT=5). Its firmware version is kept in host.data's mcu-firmware, as in the MCU's flash.
 * The port (/dev/ttyHSL2) is one end of a socat pty pair; the host plays the other. The PC manage tool shares
 * the port: {@link #tool} writes its lines, and the program's plain lines (no MCU frames) are printed.
 */
public class HostMcu {
    private static final Pattern FDA = Pattern.compile("\\+FDA:(\\d+),(\\d+),\\d+,(.*)", Pattern.DOTALL);
    private static final Pattern VERSION = Pattern.compile("[A-Z0-9]+_MCU_R\\d{2}A\\d{2}V\\d{2}");
    private final PtyPort port;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable slpTimeUp = () -> wake(4, "the SLP time is up");
    private final File flash;
    private String version = "CV200_MCU_R00A01V11";
    /** This boot's upgrade state in RDY: 1 on the first start after taking an image. */
    private int upgraded;
    /** Why the board runs, in RDY: 1 started, 4 woken at the SLP time, 8 woken by the ignition. */
    private volatile int reason = 1;
    private volatile boolean ignition;
    private volatile boolean reset;
    private volatile boolean fileMode;
    private volatile boolean asleep;
    private ByteArrayOutputStream image;
    private String imageVersion;

    public HostMcu(boolean ignition) throws Exception {
        this.ignition = ignition;
        String data = System.getProperty("host.data", "");
        flash = data.isEmpty() ? null : new File(data, "mcu-firmware");
        if (flash != null && flash.exists()) {
            String[] kept = Files.readString(flash.toPath()).trim().split("\\s+");
            version = kept[0];
            upgraded = kept.length > 1 ? Integer.parseInt(kept[1]) : 0;
            keep(0);
        }
        port = new PtyPort("ttyHSL2");
        port.setListener(this::answer);
        port.setLineListener(line -> System.out.println("host: tool got: " + line));
    }

    /** A line of the PC manage tool, as it writes it to the port. */
    public void tool(String line) {
        write(line);
    }

    /** Whether the program has sent RST (reboot), or the MCU restarts on a new image: the board's power goes off. */
    public boolean resetSeen() {
        return reset;
    }

    /** The ignition as the MCU reports it (AT+IGN); while the board sleeps, the ignition on wakes it. */
    public void setIgnition(boolean on) {
        ignition = on;
        if (asleep) {
            if (on) {
                main.post(() -> wake(8, "the ignition"));
            }
            return;
        }
        write("AT+IGN=" + (on ? 1 : 0));
    }

    private void answer(String frame) {
        Matcher fda = FDA.matcher(frame);
        if (frame.startsWith("+RST")) {
            reset = true;
        } else if (frame.startsWith("+UPF:")) {
            fileMode = frame.equals("+UPF:1");
            write("+ACK:UPF,OK");
        } else if (fileMode) {
            return;
        } else if (frame.equals("+RDY")) {
            write("+ACK:RDY,B1.0," + version + ",R1.03," + upgraded + "," + reason + ",SN00000001");
            write("AT+PWR=1,1,1,1,12000,0,12000,4000,90");
            write("AT+IGN=" + (ignition ? 1 : 0));
        } else if (frame.startsWith("+HBD:")) {
            write("AT+HBD=0,1," + (ignition ? 1 : 0) + ",1,12000,4000,90,1");
        } else if (frame.startsWith("+SLP:")) {
            long seconds = Long.parseLong(frame.substring(5).trim());
            asleep = true;
            write("+ACK:SLP,OK");
            main.post(() -> {
                System.out.println("host: MCU: the board sleeps for up to " + seconds + " s");
                screen(false);
                main.postDelayed(slpTimeUp, seconds * 1000);
            });
        } else if (frame.startsWith("+UPR:")) {
            image = frame.equals("+UPR:1") ? new ByteArrayOutputStream() : null;
            write("+ACK:UPR,OK");
        } else if (fda.matches() && image != null) {
            image.writeBytes(fda.group(3).getBytes(StandardCharsets.ISO_8859_1));
            write("+ACK:FDA,OK");
            if (fda.group(1).equals(fda.group(2))) {
                byte[] header = Arrays.copyOf(image.toByteArray(), Math.min(128, image.size()));
                Matcher named = VERSION.matcher(new String(header, StandardCharsets.ISO_8859_1));
                imageVersion = named.find() ? named.group() : null;
                System.out.println("host: MCU: took an image of " + image.size() + " bytes, "
                        + (imageVersion != null ? "version " + imageVersion : "naming no version: refused"));
                image = null;
                write("AT+ABT=" + (imageVersion != null ? 0 : 5));
            }
        } else if (frame.equals("+ABT:OK") && imageVersion != null) {
            version = imageVersion;
            imageVersion = null;
            keep(1);
            System.out.println("host: MCU: restarts on " + version + ", cutting the board's power");
            reset = true;
        } else if (frame.matches("\\+(LED|CFG|STP|INF|OFF|UPS|OUT|IOC|VGN|CLS|IGC)\\b.*")) {
            write("+ACK:" + frame.substring(1, 4) + ",OK");
        }
    }

    /** The board wakes (on the main thread): the screen comes on, and the program sends RDY again. */
    private void wake(int why, String cause) {
        if (!asleep) {
            return;
        }
        asleep = false;
        reason = why;
        main.removeCallbacks(slpTimeUp);
        System.out.println("host: MCU: " + cause + " wakes the board");
        screen(true);
    }

    /** The platform's screen: off when the board sleeps, on when it wakes (SCREEN_OFF / SCREEN_ON). */
    private static void screen(boolean on) {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).turnScreenOn(on);
    }

    /** The MCU's flash: its firmware version, and whether the next start is the first on a new image. */
    private void keep(int firstStart) {
        if (flash == null) {
            return;
        }
        try {
            Files.writeString(flash.toPath(), version + " " + firstStart + "\n");
        } catch (IOException e) {
            System.err.println("host: MCU: " + e);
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

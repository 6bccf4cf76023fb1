package com.ralravex.dashcam.device.executetask;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One of the device's serial paths (dashcam.serial.&lt;name&gt;) on a socat pty pair; the test plays
 * the other side (the MCU or the PC tool): writes lines and reads what the program sends, split at
 * CR LF (MCU frames keep their 05 02 / 03 17 bytes; a firmware packet, +FDA:&lt;n&gt;,&lt;total&gt;,&lt;length&gt;, and
 * its bytes, is taken by its length).
 */
public class PtyPort implements AutoCloseable {
    private static final String MCU_START = "\u0005\u0002";
    private static final String MCU_END = "\u0003\u0017";
    private static final Pattern FDA_HEAD = Pattern.compile("\u0005\u0002\\+FDA:\\d+,\\d+,(\\d+),");
    private final Process socat;
    private final String property;
    private final FileOutputStream out;
    private final FileInputStream in;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Thread reader;
    private volatile java.util.function.Consumer<String> listener;
    private volatile java.util.function.Consumer<String> lineListener;
    private boolean plainLine;

    public PtyPort(String name) throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        File appEnd = new File(dir, name);
        File peer = new File(dir, "peer");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + peer).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 250 && !(appEnd.exists() && peer.exists()); i++) {
            Thread.sleep(20);
        }
        property = "dashcam.serial." + name;
        System.setProperty(property, appEnd.getPath());
        out = new FileOutputStream(peer);
        in = new FileInputStream(peer);
        reader = new Thread(() -> {
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[1024];
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    sb.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                    String frame;
                    while ((frame = takeFrame(sb)) != null) {
                        if (plainLine && lineListener != null) {
                            lineListener.accept(frame);
                        } else if (listener != null) {
                            listener.accept(frame);
                        } else {
                            lines.add(frame);
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }, "pty-peer");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The first whole frame in the buffer: an MCU frame 05 02 ... 03 17 (without those bytes), or a
     * line ending in CR LF (without it).
     */
    private String takeFrame(StringBuilder sb) {
        Matcher fda = FDA_HEAD.matcher(sb);
        if (fda.lookingAt()) {
            int end = fda.end() + Integer.parseInt(fda.group(1));
            if (sb.length() < end + MCU_END.length()) {
                return null;
            }
            String frame = sb.substring(MCU_START.length(), end);
            sb.delete(0, end + MCU_END.length());
            plainLine = false;
            return frame;
        } else if (fda.hitEnd()) {
            return null;
        }
        int crlf = sb.indexOf("\r\n");
        int etx = sb.indexOf(MCU_END);
        if (etx >= 0 && (crlf < 0 || etx < crlf || sb.indexOf(MCU_START) == 0)) {
            String frame = sb.substring(0, etx);
            sb.delete(0, etx + MCU_END.length());
            plainLine = false;
            int stx = frame.indexOf(MCU_START);
            return stx >= 0 ? frame.substring(stx + MCU_START.length()) : frame;
        }
        if (crlf >= 0) {
            String line = sb.substring(0, crlf);
            sb.delete(0, crlf + 2);
            plainLine = true;
            return line;
        }
        return null;
    }

    public void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** The next line the program sends that matches, within the time; null when none came. */
    public String next(Predicate<String> match, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            // The program's main-thread work goes on while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            String line = lines.poll(Math.min(left, 20), TimeUnit.MILLISECONDS);
            if (line != null && match.test(line)) {
                return line;
            }
        }
        return null;
    }

    /** Hands each frame the program sends to the listener (on the reader's thread) instead of queueing it. */
    public void setListener(java.util.function.Consumer<String> listener) {
        this.listener = listener;
    }

    /** Hands each plain CR LF line the program sends (no MCU frame: the PC tool's answers) to this listener. */
    public void setLineListener(java.util.function.Consumer<String> lineListener) {
        this.lineListener = lineListener;
    }

    /** Forgets what the program sent so far. */
    public void clear() {
        lines.clear();
    }

    @Override
    public void close() throws IOException {
        System.clearProperty(property);
        socat.destroy();
        out.close();
        in.close();
    }
}

package com.ralravex.dashcam.device.communication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's end of one TCP link to the device: TrackAir Pro binary reports are cut by their
 * length field (one byte when the second byte is 0x10, else two), text frames at '$'.
 */
public class ServerLink {
    public final Socket socket;
    public final List<byte[]> binary = new CopyOnWriteArrayList<>();
    public final List<String> texts = new CopyOnWriteArrayList<>();

    public ServerLink(Socket socket) throws Exception {
        this.socket = socket;
        InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            try {
                int n;
                while ((n = in.read(b)) > 0) {
                    pending.write(b, 0, n);
                    byte[] all = pending.toByteArray();
                    int used = cut(all);
                    pending.reset();
                    pending.write(all, used, all.length - used);
                }
            } catch (Exception ignored) {
            }
        }, "server-link");
        reader.setDaemon(true);
        reader.start();
    }

    private int cut(byte[] a) {
        int i = 0;
        while (i < a.length) {
            if (a.length - i >= 4 && (a[i] == '+' || a[i] == '-') && (a[i + 1] == 0x00 || a[i + 1] == 0x10)) {
                int len = a[i + 1] == 0x10 ? a[i + 2] & 0xFF : ((a[i + 2] & 0xFF) << 8) | (a[i + 3] & 0xFF);
                if (a.length - i < len) {
                    return i;
                }
                byte[] frame = new byte[len];
                System.arraycopy(a, i, frame, 0, len);
                binary.add(frame);
                i += len;
            } else {
                int end = i;
                while (end < a.length && a[end] != '$') {
                    end++;
                }
                if (end == a.length) {
                    return i;
                }
                texts.add(new String(a, i, end - i + 1, StandardCharsets.ISO_8859_1));
                i = end + 1;
            }
        }
        return i;
    }

    public void send(String text) throws Exception {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
    }

    /** The text frames that carry this serial number as a field. */
    public List<String> withSerial(String serialNumber) {
        List<String> found = new ArrayList<>();
        for (String t : texts) {
            if (t.contains("," + serialNumber + ",")) {
                found.add(t);
            }
        }
        return found;
    }

    /** Record IDs of the binary reports, in order (the byte after the 18-byte head, length and time). */
    public List<Integer> recordIds() {
        List<Integer> ids = new ArrayList<>();
        for (byte[] f : binary) {
            if (f[1] == 0x10) {
                continue;
            }
            int at = 19;
            at += (f[at] & 0x80) != 0 ? 2 : 1;
            ids.add(f[at + 4] & 0xFF);
        }
        return ids;
    }
}

package com.ralravex.dashcam.device.executetask.trackair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The TrackAir backend server for the tests: a TCP server on 127.0.0.1 that collects the frames the
 * device sends ("...$") and writes frames back to the connected device.
 */
class TrackAirServer implements AutoCloseable {
    final ConcurrentLinkedQueue<String> frames = new ConcurrentLinkedQueue<>();
    private final ServerSocket serverSocket;
    private volatile Socket client;
    private volatile boolean closed;
    /** When set, each report is answered with its +SACK at once, as a backend server does (not the heartbeat). */
    volatile boolean autoSack;

    TrackAirServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "trackair-server");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!closed) {
            try (Socket socket = serverSocket.accept()) {
                client = socket;
                InputStream in = socket.getInputStream();
                StringBuilder frame = new StringBuilder();
                int b;
                while ((b = in.read()) != -1) {
                    frame.append((char) b);
                    if (b == '$') {
                        String received = frame.toString().trim();
                        frames.add(received);
                        frame.setLength(0);
                        if (autoSack && !received.startsWith("+ACK:GTHBD,")) {
                            send("+SACK:" + count(received) + "$");
                        }
                    }
                }
            } catch (IOException e) {
                // closed, or the device dropped the link
            }
        }
    }

    /** The first frame received that starts with head (taken off the list), else null. */
    String take(String head) {
        for (String frame : frames) {
            if (frame.startsWith(head) && frames.remove(frame)) {
                return frame;
            }
        }
        return null;
    }

    /** The count number of a frame: its last field. */
    static String count(String frame) {
        return frame.substring(frame.lastIndexOf(',') + 1, frame.length() - 1);
    }

    void send(String text) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        serverSocket.close();
        Socket socket = client;
        if (socket != null) {
            socket.close();
        }
    }
}

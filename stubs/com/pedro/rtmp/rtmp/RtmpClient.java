// Plain stand-in for RootEncoder's RtmpClient (com.pedro.rtmp), which no registry here serves. It
// speaks no RTMP: connect() opens a TCP connection to the URL's host and port (1935 when none is
// given) and reports the outcome through ConnectCheckerRtmp; sendVideo/sendAudio send nothing.
// Enough for the project's pushers to run and react.
package com.pedro.rtmp.rtmp;

import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.pedro.rtmp.utils.ConnectCheckerRtmp;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class RtmpClient {
    private static final int DEFAULT_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private final ConnectCheckerRtmp connectChecker;
    private final Handler handler;
    private volatile Socket socket;
    private volatile boolean streaming;
    private volatile String url;
    private volatile int reTries;
    private volatile int numRetry;

    public RtmpClient(ConnectCheckerRtmp connectChecker) {
        this.connectChecker = connectChecker;
        HandlerThread thread = new HandlerThread("RtmpClient");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void setReTries(int reTries) {
        this.reTries = reTries;
        this.numRetry = reTries;
    }

    public boolean shouldRetry(String reason) {
        // Authentication errors and a closed endpoint are not retried.
        boolean validReason = reason == null || !reason.contains("Endpoint malformed");
        return validReason && numRetry > 0;
    }

    /**
     * setAudioInfo, setFps and setVideoInfo keep nothing in this stub, whereas RootEncoder's
     * client uses them to describe the stream it sends.
     */
    public void setAudioInfo(int sampleRate, boolean isStereo) {
    }

    public void setFps(int fps) {
    }

    public void setVideoInfo(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void connect(String url) {
        this.url = url;
        handler.post(this::doConnect);
    }

    public void reConnect(long delay) {
        numRetry--;
        closeSocket();
        streaming = false;
        handler.postDelayed(this::doConnect, delay);
    }

    private void doConnect() {
        String current = url;
        connectChecker.onConnectionStartedRtmp(current);
        Uri uri = current == null ? null : Uri.parse(current);
        if (uri == null || uri.getHost() == null
                || !("rtmp".equals(uri.getScheme()) || "rtmps".equals(uri.getScheme()))) {
            connectChecker.onConnectionFailedRtmp("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
            return;
        }
        int port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
            socket = s;
            streaming = true;
            numRetry = reTries;
            connectChecker.onConnectionSuccessRtmp();
        } catch (Exception e) {
            connectChecker.onConnectionFailedRtmp("Error configure stream, " + e.getMessage());
        }
    }

    public void sendVideo(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
    }

    public void sendAudio(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        boolean wasStreaming = streaming;
        streaming = false;
        closeSocket();
        if (wasStreaming) {
            connectChecker.onDisconnectRtmp();
        }
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }
}

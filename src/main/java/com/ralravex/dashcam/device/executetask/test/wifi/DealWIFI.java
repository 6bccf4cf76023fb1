package com.ralravex.dashcam.device.executetask.test.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Factory Wi-Fi station test: scans, and opens one TCP connection over Wi-Fi to send test data.
 * Replies go through the FCT message that last asked for it.
 */
public class DealWIFI {
    private static final String TAG = "DealWIFI";
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    private static volatile DealWIFI sInstance;

    private final WifiManager mWifiManager;
    private volatile BaseFctMessage mMessage;
    private volatile Socket mSocket;

    private DealWIFI(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static DealWIFI getInstance(BaseFctMessage message) {
        if (sInstance == null) {
            synchronized (DealWIFI.class) {
                if (sInstance == null) {
                    sInstance = new DealWIFI(message.getContext());
                }
            }
        }
        sInstance.mMessage = message;
        return sInstance;
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    public List<ScanResult> getScanData() {
        List<ScanResult> results = mWifiManager.getScanResults();
        return results == null ? new ArrayList<>() : results;
    }

    public boolean isRunning() {
        Socket socket = mSocket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Connects on the work thread, closing an earlier connection first; replies "wifi tcp
     * connected" and OK, or ERROR.
     */
    public void connectTcp(String host, String port) {
        final BaseFctMessage message = mMessage;
        DispatchExecutor.getWORK().execute(() -> {
            close();
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), CONNECT_TIMEOUT);
                mSocket = socket;
                message.send("wifi tcp connected", true);
            } catch (IOException | RuntimeException e) {
                LoggerUtil.e("08", TAG, "connect " + host + ":" + port + " failed, " + e);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                message.sendError();
            }
        });
    }

    public void sendData(String data) {
        final Socket socket = mSocket;
        DispatchExecutor.getWORK().execute(() -> {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(data.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                LoggerUtil.e("08", TAG, "send failed, " + e);
                close();
            }
        });
    }

    private void close() {
        Socket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}

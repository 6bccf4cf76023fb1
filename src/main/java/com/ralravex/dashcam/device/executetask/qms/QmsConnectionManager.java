/*
 * Opens the QMS server link over TCP or UDP, chosen by the report mode in the QmsDMS.At settings,
 * using the mSocketManager and state flags of BaseConnectionManager. startConnect runs its
 * preconditions, calls disconnect, and then picks a transport. The socket layer reports back
 * through CONNECTED_LISTENER, which updates mIsConnected and mIsConnecting. On connect the
 * listener starts the disconnect manager and resumes sending. On disconnect it cancels that
 * manager and pauses sending, and a failed connect also starts the reconnect manager.
 */
package com.ralravex.dashcam.device.executetask.qms;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.device.communication.trackair.SocketProtocolProcessor;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.utils.base.BaseConnectionManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseSendManager;

public final class QmsConnectionManager extends BaseConnectionManager {
    private static final String TAG = "QmsConnection";
    private static final QmsConnectionManager INSTANCE = new QmsConnectionManager();

    /**
     * One listener is shared by every TCP and UDP attempt, and startConnect also calls it directly
     * when no link can be opened.
     */
    private final SocketProtocolProcessor.SocketConnectedListener CONNECTED_LISTENER = new SocketProtocolProcessor.SocketConnectedListener() {
        @Override
        public void onConnected(String socketIp, int socketPort) {
            // Both flags are updated before the idle-disconnect timer starts and queued sends
            // resume.
            mIsConnected = true;
            mIsConnecting = false;

            QmsDisconnectManager.getInstance().start();

            QmsSendManager.getInstance().resumeSend();
        }

        @Override
        public void onConnectFailed(String socketIp, int socketPort) {
            // A failed attempt first goes through the disconnect path, which clears the flags,
            // cancels the timer and pauses sending, and only then schedules a reconnect.
            onDisconnected(socketIp, socketPort);

            QmsReconnectManager.INSTANCE.start();
        }

        @Override
        public void onDisconnected(String socketIp, int socketPort) {
            mIsConnected = false;
            mIsConnecting = false;

            QmsDisconnectManager.getInstance().cancel();

            QmsSendManager.getInstance().pauseSend();
        }
    };

    private QmsConnectionManager() {
    }

    public static QmsConnectionManager getInstance() {
        return QmsConnectionManager.INSTANCE;
    }

    @Override
    protected boolean isAutoDisconnect() {
        // Automatic disconnect applies only in report mode 1, the TCP mode.
        return QmsDMS.At.getReportMode() == 1;
    }

    @Override
    protected void startConnect() {

        LoggerUtil.f(getLogId(), TAG, "startConnect: ");

        final boolean is_set_dms = QmsDMS.At.isSetDMS();
        final NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();

        // Without DMS settings, with no network, or in FCT mode, the method returns at once and
        // leaves the flags as they were.
        if (!is_set_dms || networkType == NetworkUtils.NetworkType.NETWORK_NO || FctUtil.isFctMode()) {
            LoggerUtil.f(getLogId(), TAG, "startConnect: failed, dms=" + is_set_dms + ", network=" + NetworkUtils.getNetworkType() + ", fct=" + FctUtil.isFctMode());
            return;
        }

        // The old link must close successfully before a new one opens; if disconnect returns
        // false, nothing else happens.
        if (!disconnect()) {
            return;
        }
        byte reportMode = QmsDMS.At.getReportMode();
        switch (reportMode) {
            // Mode 0 opens no link and just clears both flags.
            case 0:
                mIsConnecting = false;
                mIsConnected = false;
                break;
            case 1:
                mIsConnecting = true;
                // The UDP side is closed before connecting over TCP. A missing server pair is
                // reported as a disconnect, so the flags clear and sending pauses.
                mSocketManager.closeUdp();
                Pair<String, Integer> serverPair = QmsDMS.At.getServer();

                if (serverPair != null) {
                    mSocketManager.connectTcp(serverPair.first, serverPair.second, 0, 60000, CONNECTED_LISTENER);
                } else {
                    CONNECTED_LISTENER.onDisconnected(null, 0);
                }
                break;
            // Modes 2 and 3 use UDP, so any TCP link is closed first.
            case 2:
            case 3:
                mIsConnecting = true;
                mSocketManager.closeTcp();
                Pair<String, Integer> servers = QmsDMS.At.getServer();
                if (servers == null) {
                    CONNECTED_LISTENER.onDisconnected(null, 0);
                } else {
                    if (reportMode == 3) {

                        // In mode 3 the local UDP port comes from getServerPort. For example, 0 is
                        // treated as not connected, 80 is refused as a system port, and 5000 goes
                        // to initUdp as the local port. Mode 2 passes 0 instead.
                        int udpLocalPort= QmsDMS.At.getServerPort();


                        if (udpLocalPort == 0) { // 如果设置的端口是0,则认为无需开启Udp服务,当做未连接
                            CONNECTED_LISTENER.onDisconnected(null, 0);
                        } else if(udpLocalPort <= 1024) { // 0 - 1024 是系统端口，不能使用，不初始化udp
                            LoggerUtil.f(getLogId(), TAG, "connectMain: port=" + udpLocalPort + ", 0 - 1014 is system port, do not use!!!!");
                            CONNECTED_LISTENER.onDisconnected(null, 0);
                        } else {
                            mSocketManager.initUdp(servers.first, servers.second, udpLocalPort, CONNECTED_LISTENER);
                        }


                    } else {
                        mSocketManager.initUdp(servers.first, servers.second, 0, CONNECTED_LISTENER);
                    }
                }
                break;
        }
    }

    @Override
    protected BaseSendManager getSendManager() {
        return QmsSendManager.getInstance();
    }

    @Override
    public String getLogId() {
        return "02";
    }

    @Override
    protected int getProtocolType() {
        // Protocol type 2 is the same value that QmsMessageDispatcher and QmsMessageFactory stamp
        // on QMS messages.
        return 2;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}

package com.ralravex.dashcam.device.executetask.trackair;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.communication.trackair.SocketProtocolProcessor;
import com.ralravex.dashcam.device.executetask.fct.FctUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.base.BaseConnectionManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseSendManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.FakeRoamingStatusManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.ResetNetworkManager;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import java.util.Objects;

public class TrackAirConnectionManager extends BaseConnectionManager {

    /**
     * Shared instance; getInstance() does not return it directly but casts whatever connection
     * manager ProtocolControl is configured with, so that cast throws if the configured manager is
     * another type.
     */
    static final TrackAirConnectionManager INSTANCE = new TrackAirConnectionManager();

    private static final String TAG = "TrackAirConnection";
    private static final String KEY_LONG_TERM_BACKUP_SERVER_INFO = "KEY_LONG_TERM_BACKUP_SERVER_INFO";

    protected TrackAirConnectionManager() {

    }

    public static TrackAirConnectionManager getInstance() {
        return ProtocolControl.INSTANCE.CONFIG.getConnectionManager();
    }

    private TcpPreferredForcedBackup mTcpPreferredForcedBackup;
    private TcpLongConnection mTcpLongConnection;
    private UdpMode mUdpMode;

    @Override
    public void onNetworkConnected() {
        CFG_RMD_EventMaskControl.sendPDP();
    }

    /**
     * Connect to the server in the worker thread.
     */
    @Override
    public void startConnectInWorkerThread() {
        startConnectInWorkerThread(false);
    }

    /**
     * Runs the attempt on the IO scheduler, while the overridden startConnect() below runs on the
     * caller's thread.
     */
    public void startConnectInWorkerThread(final boolean error) {
        RxUtil.runOnIo(o -> {
            startConnect(error);
        });
    }

    @Override
    protected void startConnect() {
        LoggerUtil.f(getLogId(), TAG, "Start connecting to the server.");
        startConnect(false);
    }

    private synchronized void startConnect(boolean error) {
        // The error flag is stored before the 5 second guard, so even a skipped attempt replaces
        // the previous value read by onDisconnected.
        mDisconnectBecauseError = error;
        // Skip if a connection attempt started less than 5 seconds ago.
        if (mIsConnecting) {
            // elapsedRealtime is monotonic and counts deep sleep, so wall clock changes cannot
            // make this negative. A connecting flag older than 5 s is treated as stale and does
            // not block a new attempt.
            long time = SystemClock.elapsedRealtime() - mConnectTime;
            if (time < 5 * 1000) {
                LoggerUtil.f(getLogId(), TAG, "Connecting.");
                return;
            }
            LoggerUtil.f(getLogId(), TAG, "Connecting. time=" + time);
        }

        LoggerUtil.f(getLogId(), TAG, "Start connecting to the server. Is the current sending status abnormal = " + error);

        // Read once so every branch of this attempt uses the same mode even if the configuration
        // changes meanwhile.
        byte reportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();

        // First determine whether it has the ability to connect.
        boolean isCanConnect = NetworkUtils.getNetworkType() != NetworkUtils.NetworkType.NETWORK_NO
                || ApUtil.isWifiApEnabledOrEnabling(Utils.getApp());
        // SMS reporting mode allows you to send SMS messages even if there is no network.
        isCanConnect = reportMode == 5 || isCanConnect;
        // FCT mode blocks every attempt, including SMS-only mode 5.
        isCanConnect = isCanConnect && !FctUtil.isFctMode();

        if (!isCanConnect) {
            // Initiate reconnection if you do not have network capability
            TrackAirReconnectManager.getInstance().start();
            LoggerUtil.f(getLogId(), TAG, "Start connecting to the server is failed, network type=" + NetworkUtils.getNetworkType() + ", fct=" + FctUtil.isFctMode());
            return;
        }
        // First disconnect the network that might be connected.
        if (!disconnect()) {
            return;
        }
        connectByReportMode(reportMode, error);
    }

    @Override
    protected boolean isAutoDisconnect() {
        int reportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();
        // Modes 1, 2 and 5 let the base class drop the link when idle; modes 3, 4 and 7 keep it.
        return reportMode == 2 || reportMode == 1 || reportMode == 5;
    }

    /**
     * Connect to the server in SMS mode
     */
    public void connectWithSmsMode() {
        LoggerUtil.f(getLogId(), TAG, "Connect to the server in SMS mode.");
        // Always uses the mode 2 path, whatever mode is configured.
        connectByReportMode(2, false);
    }

    /**
     * Is it under active backup server
     */
    public boolean isInBackupServer() {
        // False only after the backup was the last successful connection; null means no success
        // yet, or both servers failed.
        return mTcpPreferredForcedBackup != null && mTcpPreferredForcedBackup.isMainConnected != null && !mTcpPreferredForcedBackup.isMainConnected;
    }

    /**
     * Connect to the server.
     */
    private void connectByReportMode(int reportMode, boolean error) {
        // While reports are blocked, only a buffered "SOS" entry may open a connection.
        if (FakeRoamingStatusManager.isBlockingReport()) {
            if (!TrackAirBufferManager.getInstance().contains("SOS")) {
                LoggerUtil.e(getLogId(), TAG, "RMD blocking report, unable to connect to the server.");
                return;
            } else {
                LoggerUtil.w(getLogId(), TAG, "RMD blocking report, connect to the server.");
            }
        }
        LoggerUtil.f(getLogId(), TAG, "Connect to the server by report mode = " + reportMode);
        // Values handled: 0 disabled, 1, 2 and 7 TCP with backup, 3 long TCP, 4 UDP, 5 SMS only.
        // Any other value starts nothing here.
        switch (reportMode) {
            /*
                Disabled
                Directly initialize the connection parameters.
             */
            case 0://
                mIsConnected = false;
                mIsConnecting = false;
                break;
            case 1://Tcp short connection preferred
            case 2://SMS priority, send messages through SMS
                // SMS mode only selects TCP server.
                // Start with the main server. After disconnection, it will automatically switch to the backup server.
                if (mTcpPreferredForcedBackup == null) {
                    mTcpPreferredForcedBackup = new TcpPreferredForcedBackup();
                }
                mSocketManager.closeUdp();
                // After an error the servers alternate: no success yet or backup last goes to
                // main, main last goes to backup.
                if (error) {
                    LoggerUtil.f(getLogId(), TAG, "isMainConnected=" + mTcpPreferredForcedBackup.isMainConnected);
                    if (mTcpPreferredForcedBackup.isMainConnected == null) {
                        // Start with the main server.
                        mTcpPreferredForcedBackup.connectMain();
                    } else if (mTcpPreferredForcedBackup.isMainConnected) {
                        // Continue to try to connect to the backup server after the main server has failed.
                        mTcpPreferredForcedBackup.connectBackup();
                    } else {
                        // Start trying to connect to the main server.
                        mTcpPreferredForcedBackup.connectMain();
                    }
                } else {
                    // Without an error a remembered backup that still matches the configuration is
                    // reused; otherwise the main server is tried.
                    if (!isConnectBackup(mTcpPreferredForcedBackup)) {
                        mTcpPreferredForcedBackup.connectMain();
                    }
                }
                break;
            case 7://It is forcibly backed up to the specified server, and connects to the main server upon startup.
                if (mTcpPreferredForcedBackup == null) {
                    mTcpPreferredForcedBackup = new TcpPreferredForcedBackup();
                }
                mSocketManager.closeUdp();
                if (error) {
                    LoggerUtil.f(getLogId(), TAG, "isMainConnected=" + mTcpPreferredForcedBackup.isMainConnected);
                    if (mTcpPreferredForcedBackup.isMainConnected == null) {
                        // Start with the main server.
                        mTcpPreferredForcedBackup.connectMain();
                    } else if (mTcpPreferredForcedBackup.isMainConnected) {
                        // Continue to try to connect to the backup server after the main server has failed.
                        mTcpPreferredForcedBackup.connectBackup();
                    } else {
                        // Start trying to connect to the main server.
                        mTcpPreferredForcedBackup.connectMain();
                    }
                } else {
                    if (!isConnectBackup(mTcpPreferredForcedBackup)) {
                        mTcpPreferredForcedBackup.connectMain();
                    }
                }
                break;
            case 3://Tcp long connection
                if (mTcpLongConnection == null) {
                    mTcpLongConnection = new TcpLongConnection();
                }
                mSocketManager.closeUdp();
                mTcpLongConnection.connectMain();
                break;
            case 4://Udp connection
                if (mUdpMode == null) {
                    mUdpMode = new UdpMode();
                }
                mSocketManager.closeTcp();
                // Same alternation as the TCP modes, applied to UDP.
                if (error) {
                    LoggerUtil.f(getLogId(), TAG, "isMainConnected=" + mUdpMode.isMainConnected);
                    if (mUdpMode.isMainConnected == null) {
                        mUdpMode.connectMain();
                    } else if (mUdpMode.isMainConnected) {
                        mUdpMode.connectBackup();
                    } else {
                        mUdpMode.connectMain();
                    }
                } else {
                    if (!isConnectBackup(mUdpMode)) {
                        mUdpMode.connectMain();
                    }
                }
                break;
            case 5://SMS Mode only sends SMS, does not have network connectivity
                // Without network connection, directly start sending text messages.
                getSendManager().resumeSend();
                mIsConnected = false;
                mIsConnecting = false;
                break;
        }
    }

    /**
     * Is it connected to the backup server
     */
    private boolean isConnectBackup(BaseConnectedListener connectedListener) {
        String backup = DefMMKV.instance().get(KEY_LONG_TERM_BACKUP_SERVER_INFO);
        if (!StringUtils.isEmpty(backup) && Objects.equals(ProtocolControl.get(IProtocolConfig.SRI.class).getBackupServerMode(), "0")) {
            Triple backupServer = ProtocolControl.get(IProtocolConfig.SRI.class).getBackupServer();
            String[] array = backup.split("_");
            // A value that does not split into exactly two parts, or a backup server with no
            // address or port, removes the stored entry.
            if (array.length != 2 || backupServer == null || backupServer.first == null || backupServer.second == null) {
                DefMMKV.instance().remove(KEY_LONG_TERM_BACKUP_SERVER_INFO);
            } else {
                String ip = array[0];
                int port = NumberUtils.parseInt(array[1]);
                if (Objects.equals(backupServer.first, ip) && ((Integer) backupServer.second).intValue() == port) {
                    LoggerUtil.f(getLogId(), TAG, "Connect to the backup server=" + backup);
                    connectedListener.connectBackup();
                    return true;
                } else {
                    // The configured backup changed since it was saved, so the old entry is
                    // dropped.
                    DefMMKV.instance().remove(KEY_LONG_TERM_BACKUP_SERVER_INFO);
                }
            }
        }
        return false;
    }

    /**
     * A main server success always clears the entry. A backup success is remembered only in backup
     * server mode "0".
     */
    private void trySaveBackup(String ip, int port, boolean isTryingMainServer) {
        if (isTryingMainServer) {
            DefMMKV.instance().remove(KEY_LONG_TERM_BACKUP_SERVER_INFO);
        } else {
            if (Objects.equals(ProtocolControl.get(IProtocolConfig.SRI.class).getBackupServerMode(), "0")) {
                LoggerUtil.i(getLogId(), TAG, "save backup server=" + ip + "_" + port);
                DefMMKV.instance().save(KEY_LONG_TERM_BACKUP_SERVER_INFO, ip + "_" + port);
            } else {
                DefMMKV.instance().remove(KEY_LONG_TERM_BACKUP_SERVER_INFO);
            }
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected BaseSendManager getSendManager() {
        return TrackAirSendManager.getInstance();
    }

    @Override
    public String getLogId() {
        // Shares log id "01" with TrackAirDisconnectManager.
        return "01";
    }

    @Override
    protected int getProtocolType() {
        return 1;
    }

    /**
     * Updates the outer manager's flags. Subclasses call super first so the shared state and
     * heartbeat are set before mode-specific steps.
     */
    private abstract class BaseConnectedListener implements SocketProtocolProcessor.SocketConnectedListener {

        /**
         * The system time when the networks connected
         */
        private volatile long onConnectedTime;
        /**
         * Time staying connected
         */
        protected volatile long timeToStayConnected;

        @Override
        public void onConnecting(String ip, int port) {
            // mIsConnecting together with mConnectTime drives the 5 second guard in startConnect.
            mIsConnecting = true;
        }

        public void connectMain() {
            // Cancels a pending reconnect so the timer cannot start a second attempt over this
            // one.
            mConnectTime = SystemClock.elapsedRealtime();
            TrackAirReconnectManager.getInstance().cancel();
        }

        public void connectBackup() {
            mConnectTime = SystemClock.elapsedRealtime();
            TrackAirReconnectManager.getInstance().cancel();
        }

        @Override
        public void onConnected(String ip, int port) {
            // Start of the session used for timeToStayConnected.
            onConnectedTime = SystemClock.elapsedRealtime();
            mIsConnected = true;
            mIsConnecting = false;
            ProtocolControl.INSTANCE.REPORT.onConnected(ip, port);
            // After the connection is successful, the sending operation is re-enabled.
            getSendManager().resumeSend();
            // After the network is successfully connected, the heartbeat detection is re-timed.
            TrackAirHBDManager.getInstance().resetCountNumber();
            // The heartbeat counter is reset before execution so misses from the old link do not
            // count against the new one.
            TrackAirHBDManager.getInstance().execute(true);
            TrackAirReconnectManager.getInstance().cancel();
            ResetNetworkManager.INSTANCE.onConnected(isUdp());
        }

        protected boolean isUdp() {
            return false;
        }

        @Override
        public void onConnectFailed(String ip, int port) {
            ResetNetworkManager.INSTANCE.onConnectFailed(isUdp());
            onDisconnected(ip, port);
        }

        @Override
        public void onDisconnected(String ip, int port) {
            // Also computed when a connect fails. Before any success onConnectedTime is 0, so the
            // value equals time since boot.
            timeToStayConnected = SystemClock.elapsedRealtime() - onConnectedTime;
            mIsConnected = false;
            mIsConnecting = false;
            ProtocolControl.INSTANCE.REPORT.onDisconnected();
            TrackAirHBDManager.getInstance().stop();
            TrackAirDisconnectManager.getInstance().cancel();
            getSendManager().pauseSend();
            // The hook runs only when an in-flight SACK wait was actually interrupted; the base
            // hook does nothing.
            if (getSendManager().tryInterruptSACK()) {
                onSendInterrupted();
            }
            ResetNetworkManager.INSTANCE.onDisconnected();
        }

        protected void onSendInterrupted() {

        }
    }

    /**
     * Reporting mode - Backup mode.
     * Try to connect to the main server first.
     * If the main server cannot be connected, it will try to connect to the backup server.
     * A successfully connected backup server is remembered and tried first next time.
     */
    public class TcpPreferredForcedBackup extends BaseConnectedListener {

        private static final String TAG = "TrackAirConnection TcpPreferredForcedBackup";
        /**
         * Whether to try the main server first
         */
        public volatile boolean isTryingMainServer = true;
        /**
         * Whether the main server was successfully connected initially
         */
        public volatile Boolean isMainConnected = null;
        private volatile String lastIp;
        private volatile int lastPort;

        public TcpPreferredForcedBackup() {

        }

        @Override
        public void onConnected(String ip, int port) {
            super.onConnected(ip, port);
            // A successful TCP connect ends any SMS fallback and clears the error flag set by
            // startConnect.
            mIsTcpShortPreferredSendSms = false;
            mDisconnectBecauseError = false;
            // Must use isTryingMainServer before it is copied into isMainConnected.
            trySaveBackup(ip, port, isTryingMainServer);
            isMainConnected = isTryingMainServer;
            // The flag resets when the IP or the port differs from the last link, or the
            // previous session was shorter than first × 1000 ms (e.g. first = 30 makes 29 000 ms
            // short).
            if (!Objects.equals(ip, lastIp) || lastPort != port || timeToStayConnected < (TrackAirConfig.TCP_SHORT_DISCONNECT_TIME.first * 1000)) {
                LoggerUtil.i(getLogId(), TAG, "resetDisconnectFlag, timeToStayConnected=" + timeToStayConnected);
                //  If the IP is changed, it will be treated as a new connection and will restart the cycle to disconnect the network.
                TrackAirDisconnectManager.getInstance().resetDisconnectFlag();
            }
            lastIp = ip;
            lastPort = port;
            // Start the idle disconnect timer.
            TrackAirDisconnectManager.getInstance().start();

        }

        @Override
        public void connectMain() {
            super.connectMain();
            mIsTcpShortPreferredSendSms = false;
            // A main attempt always forgets the remembered backup, so it is reused at most once
            // before main is tried again.
            DefMMKV.instance().remove(KEY_LONG_TERM_BACKUP_SERVER_INFO);
            Triple mainServer = ProtocolControl.get(IProtocolConfig.SRI.class).getMainServer();
            if (mainServer != null) {
                // Set only when a main server exists; with none configured the backup is tried
                // directly.
                isTryingMainServer = true;
                mSocketManager.connectTcp((String) mainServer.first, (Integer) mainServer.second, (Integer) mainServer.third, TrackAirConfig.TCP_TIMEOUT_MILLIS, this);
            } else {
                LoggerUtil.i(getLogId(), TAG, "Main Server is=" + mainServer);
                // If the primary server is empty, the backup server will be connected directly.
                connectBackup();
            }
        }

        @Override
        public void connectBackup() {
            super.connectBackup();
            Triple backupServer = ProtocolControl.get(IProtocolConfig.SRI.class).getBackupServer();
            // Set before the null check so a missing backup reaches the backup-failed branch of
            // onSendInterrupted instead of looping back into connectBackup.
            isTryingMainServer = false;
            if (backupServer != null) {
                mSocketManager.connectTcp((String) backupServer.first, (Integer) backupServer.second, (Integer) backupServer.third, TrackAirConfig.TCP_TIMEOUT_MILLIS, this);
            } else {
                LoggerUtil.f(getLogId(), TAG, "Backup Server is=" + ProtocolControl.get(IProtocolConfig.SRI.class).getBackupServer());
                onConnectFailed(null, 0);
            }
        }

        @Override
        public void onConnectFailed(String ip, int port) {
            // Calls super.onDisconnected, not this class's override, so the mode 7 and mode 5
            // restart logic there does not run on a failed connect; onSendInterrupted handles it.
            ResetNetworkManager.INSTANCE.onConnectFailed(isUdp());
            super.onDisconnected(ip, port);
            onSendInterrupted();
        }

        @Override
        protected void onSendInterrupted() {
            // If the connection fails and is trying to connect to the main server, it will try to connect to the backup server.
            if (isTryingMainServer) {
                connectBackup();
            } else {
                // If the connection to the backup server fails
                byte reportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();
                // In TCP short connection preferred mode, fall back to SMS if the SMS gateway is set.
                if (reportMode == 1) {
                    if (!TextUtils.isEmpty(ProtocolControl.get(IProtocolConfig.SRI.class).getSmsGateway())) {
                        LoggerUtil.f(getLogId(), TAG, "Tcp short connection preferred mode, Failed to connect to the server, trying to send a message via SMS.");
                        mIsTcpShortPreferredSendSms = true;
                        getSendManager().resumeSend();
                    } else {
                        // Restart connect
                        LoggerUtil.f(getLogId(), TAG, "Tcp short connection preferred mode, Failed to connect to the server, The SMS gateway is not configured.");
                        TrackAirReconnectManager.getInstance().start();
                    }
                } else if (reportMode == 5) {
                    LoggerUtil.f(getLogId(), TAG, "SMS Mode, Failed to connect to the server.");
                    // If in SMS mode, keep in reconnection mode.
                    TrackAirReconnectManager.getInstance().startWithSmsMode();
                } else {
                    LoggerUtil.f(getLogId(), TAG, "Failed to connect to the server. report mode=" + reportMode);
                    // Restart connect
                    TrackAirReconnectManager.getInstance().start();
                    // If both the primary server and the backup server fail at the same time, the backup server name is cleared.
                    DefMMKV.instance().remove(KEY_LONG_TERM_BACKUP_SERVER_INFO);
                    isMainConnected = null;
                }
            }
        }

        @Override
        public void onDisconnected(String ip, int port) {
            super.onDisconnected(ip, port);
            byte reportMode = ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode();
            // Mode 7 restarts only after a disconnect not caused by an error. The error flag is
            // consumed here so it affects one disconnect only.
            if (reportMode == 7) {
                LoggerUtil.f(getLogId(), TAG, "In backup mode, disconnected from the server. mDisconnectBecauseError=" + mDisconnectBecauseError);
                // If the server is not disconnected due to an error, the connection is restarted.
                if (!mDisconnectBecauseError) {
                    // Restart connect
                    TrackAirReconnectManager.getInstance().start();
                }
                mDisconnectBecauseError = false;
            } else if (reportMode == 5) {
                // In SMS mode, start connecting again.
                LoggerUtil.f(getLogId(), TAG, "In SMS mode, disconnected from the server.");
                // Mode 5 starts a new attempt at once instead of waiting for the reconnect timer.
                startConnectInWorkerThread();
            }
        }
    }


    /**
     * Reporting mode - long Tcp connection.
     * Connects to the main server only and restarts reconnection when disconnected.
     */
    public class TcpLongConnection extends BaseConnectedListener {

        public TcpLongConnection() {

        }

        @Override
        public void connectMain() {
            super.connectMain();
            Triple mainServer = ProtocolControl.get(IProtocolConfig.SRI.class).getMainServer();
            if (mainServer != null) {
                mSocketManager.connectTcp((String) mainServer.first, (Integer) mainServer.second, (Integer) mainServer.third, TrackAirConfig.TCP_TIMEOUT_MILLIS, this);
            } else {
                // A missing main server counts as a disconnect, which schedules a reconnect rather
                // than stopping.
                onDisconnected(null, 0);
            }
        }

        @Override
        public void onConnectFailed(String ip, int port) {
            // The base failure path calls this class's onDisconnected, so a failed connect also
            // schedules a reconnect.
            super.onConnectFailed(ip, port);
        }

        @Override
        public void onDisconnected(String ip, int port) {
            super.onDisconnected(ip, port);
            TrackAirReconnectManager.getInstance().start();
        }
    }

    /**
     * Report Mode - Udp Mode.
     * Always try to connect to the main server first. If the main server cannot be connected, it will try to connect to the backup server.
     * Reconnection is restarted when the connection is disconnected.
     */
    public class UdpMode extends BaseConnectedListener {

        private static final String TAG = "UdpMode";

        /**
         * Whether to try the main server first
         */
        public volatile boolean isTryingMainServer = true;
        /**
         * Whether the main server has been initially successfully connected.
         * true = Successfully connected to the primary server.
         * false = Successfully connected to the backup server.
         * null = a primary or secondary server failed to connect.
         */
        public volatile Boolean isMainConnected = null;

        public UdpMode() {

        }

        @Override
        public void onConnected(String ip, int port) {
            super.onConnected(ip, port);
            trySaveBackup(ip, port, isTryingMainServer);
            isMainConnected = isTryingMainServer;
        }

        @Override
        protected boolean isUdp() {
            return true;
        }

        @Override
        public void connectMain() {
            super.connectMain();
            DefMMKV.instance().remove(KEY_LONG_TERM_BACKUP_SERVER_INFO);
            Triple mainServer = ProtocolControl.get(IProtocolConfig.SRI.class).getMainServer();
            // Unlike TCP, a main server without a port is also skipped in favour of the backup.
            if (mainServer != null && mainServer.second != null) {
                isTryingMainServer = true;
                mSocketManager.initUdp((String) mainServer.first, (Integer) mainServer.second, (Integer) mainServer.third, this);
            } else {
                LoggerUtil.i(getLogId(), TAG, "Main Server is=" + mainServer);
                connectBackup();
            }
        }

        @Override
        public void connectBackup() {
            super.connectBackup();
            Triple backupServer = ProtocolControl.get(IProtocolConfig.SRI.class).getBackupServer();
            // Set before the null check so a missing backup ends in the both-failed branch instead
            // of recursing.
            isTryingMainServer = false;
            if (backupServer != null) {
                mSocketManager.initUdp((String) backupServer.first, (Integer) backupServer.second, (Integer) backupServer.third, this);
            } else {
                LoggerUtil.f(getLogId(), TAG, "Backup Server is=" + ProtocolControl.get(IProtocolConfig.SRI.class).getBackupServer());
                onConnectFailed(null, 0);
            }
        }

        @Override
        public void onConnectFailed(String ip, int port) {
            // super.onConnectFailed reaches onDisconnected, which starts the reconnect timer. A
            // following connectBackup cancels it through super.connectBackup.
            super.onConnectFailed(ip, port);
            // If the connection fails and is trying to connect to the main server, it will try to connect to the backup server.
            if (isTryingMainServer) {
                connectBackup();
            } else {
                LoggerUtil.f(getLogId(), TAG, "Failed to connect to the server.");
                // If both the primary server and the backup server fail at the same time, the backup server name is cleared.
                DefMMKV.instance().remove(KEY_LONG_TERM_BACKUP_SERVER_INFO);
                // Null makes the next error-driven attempt start from the main server.
                isMainConnected = null;
            }
        }

        @Override
        public void onDisconnected(String ip, int port) {
            super.onDisconnected(ip, port);
            TrackAirReconnectManager.getInstance().start();
        }
    }

    /**
     * The Report Mode Is Tcp Short Connection Preferred And Sent By SMS This Time
     */
    public boolean isTcpShortPreferredSendSms() {
        // The flag only has meaning in mode 1; in any other mode both queries return false.
        return ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode() == 1 && mIsTcpShortPreferredSendSms;
    }

    /**
     * The Report Mode Is Tcp Short Connection Preferred But Not Sent By SMS This Time
     */
    public boolean isTcpShortPreferredButNotSendSms() {
        return ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode() == 1 && !mIsTcpShortPreferredSendSms;
    }

    /**
     * Whether this time it is preferred to send SMS messages
     */
    private volatile boolean mIsTcpShortPreferredSendSms = false;
}

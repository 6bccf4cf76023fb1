/*
 * Shared base for socket connection managers: it keeps the connection state flags that other
 * managers read, reacts to network changes and performs an orderly disconnect. The subclass
 * supplies the protocol type, the connect routine and the send manager. A disconnect pauses the
 * send manager, waits for the message in flight unless told to skip the check, then asks the
 * socket manager to disconnect.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.communication.trackair.SocketManager;

/**
 * TrackAir和TrackAirPro 连接公共管理类。
 * <p>
 * 管理网络连接，连接远程服务器以提供数据通信
 */
public abstract class BaseConnectionManager implements IBaseManagerLog {
    //Socket 连接状态
    public volatile boolean mIsConnected = false;
    //Socket 连接状态中
    public volatile boolean mIsConnecting = false;
    //程序是否请求断开 Socket
    public volatile boolean mIsRequestDisconnect = false;
    //当因对应的原因导致 socket 断开连接时，此值为 true
    public volatile boolean mDisconnectBecauseError = false;

    /**
     * Obtained in the constructor from getProtocolType, which runs before the subclass's own
     * fields are initialised, so an override must not depend on them.
     */
    protected final SocketManager mSocketManager;
    public volatile long mConnectTime;
    // Guards the check and set of mIsRequestDisconnect apart from the subclasses' locks on this.
    private final Object mDisconnectLock = new Object();

    protected abstract boolean isAutoDisconnect();

    protected abstract void startConnect();

    protected abstract int getProtocolType();

    protected abstract BaseSendManager getSendManager();

    protected BaseConnectionManager() {
        mSocketManager = SocketManager.getInstance(getProtocolType());
    }

    public void init() {
        //注册网络状态改变监听
        NetworkUtils.registerNetworkStatusChangedListener(new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onDisconnected() {
                LoggerUtil.f(getLogId(), getTag(), "The network is disconnected. net work type=" + NetworkUtils.getNetworkTypeInfo());
            }

            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                LoggerUtil.f(getLogId(), getTag(), "The network is connected. network type=" + networkType + " net work type=" + NetworkUtils.getNetworkTypeInfo());
                // On a later network connection the hook runs first and a connection attempt then
                // starts on an IO thread; at init time an already connected network only runs the
                // hook.
                BaseConnectionManager.this.onNetworkConnected();
                startConnectInWorkerThread();
            }
        });

        //如果网络为连接状态,则通知网络已连接
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        if (networkType != NetworkUtils.NetworkType.NETWORK_NO) {
            LoggerUtil.f(getLogId(), getTag(), "The init network is connected. network type=" + networkType + " net work type=" + NetworkUtils.getNetworkTypeInfo());
            onNetworkConnected();
        }
    }

    public void onNetworkConnected() {

    }

    public void startConnectInWorkerThread() {
        RxUtil.runOnIo(o -> startConnect());
    }

    public boolean disconnect() {
        return disconnect(false);
    }

    public boolean disconnect(boolean ignoreCheck) {
        LoggerUtil.f(getLogId(), getTag(), "Requested to disconnect? " + mIsRequestDisconnect);
        // Only one disconnect runs at a time: a second caller finds mIsRequestDisconnect set and
        // gets false until the first one clears it at the end. ignoreCheck skips both this guard
        // and the wait below.
        synchronized (mDisconnectLock) {
            if (!ignoreCheck && mIsRequestDisconnect) {
                return false;
            }

            mIsRequestDisconnect = true;
        }
        // Nothing more is sent until the next link is up (onConnected resumes).
        getSendManager().pauseSend();

        //等待当前消息发送完成
        if (!ignoreCheck) {
            LoggerUtil.f(getLogId(), getTag(), "Wait for disconnection.");
            // Blocks up to the SACK timeout times the resending count, in seconds, while a message
            // is still being sent.
            getSendManager().waitToDisconnect();
        }

        LoggerUtil.f(getLogId(), getTag(), "Disconnect");
        mSocketManager.disconnected();
        mIsRequestDisconnect = false;
        return true;
    }

}

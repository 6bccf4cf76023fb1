/*
 * Arms one exact alarm that attempts a reconnect after TrackAirConfig.RECONNECT_INTERVAL. start
 * cancels any pending alarm and then reads the three-valued isNeedReconnect: null starts a
 * connection on an IO thread at once, false does nothing, and true arms the alarm. When the alarm
 * fires, it skips the attempt if the connection manager is already connected or connecting.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConfig;

/**
 * @ClassName : BaseReconnectManager
 * @Description : 重连
 */
public abstract class BaseReconnectManager implements IBaseManagerLog {

    protected int mTimerRequestCode;
    protected abstract Boolean isNeedReconnect();

    protected abstract BaseConnectionManager getConnectionManager();

    protected BaseReconnectManager() {
        // The request code comes from getTag, called before subclass fields are initialised.
        mTimerRequestCode = AlarmManagerControl.RequestCode.get(getTag());
    }

    public synchronized void start() {
        cancel();

        Boolean needReconnect = isNeedReconnect();
        if (needReconnect == null) {
            getConnectionManager().startConnectInWorkerThread();
            return;
        }

        if (!needReconnect) {
            LoggerUtil.f(getLogId(), getTag(), "There is no need to reconnect to the server.");
            return;
        }

        // The base networkUnknown only logs and returns false, so with it the alarm is armed; an
        // override returning true stops before scheduling.
        if (networkUnknown()) {
            return;
        }

        AlarmManagerControl.setExact(getTag(),
                mTimerRequestCode,
                System.currentTimeMillis() + TrackAirConfig.RECONNECT_INTERVAL,
                integer -> {
                    // The flags are read when the alarm fires, not when it was armed.
                    if (getConnectionManager().mIsConnected || getConnectionManager().mIsConnecting) {
                        LoggerUtil.f(getLogId(), getTag(), "don't need reconnect. connected=" + getConnectionManager().mIsConnected + ", connecting=" + getConnectionManager().mIsConnecting);
                        return;
                    }

                    LoggerUtil.f(getLogId(), getTag(), "Reconnect to the server.");
                    getConnectionManager().startConnectInWorkerThread();
                });
    }

    public boolean isRunning() {
        return AlarmManagerControl.isRunning(mTimerRequestCode);
    }

    protected boolean networkUnknown() {
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        LoggerUtil.f(getLogId(), getTag(), "network=" + networkType + " net work type=" + NetworkUtils.getNetworkTypeInfo());
        return false;
    }

    public synchronized void cancel() {
        AlarmManagerControl.cancel(mTimerRequestCode);
    }
}

/*
 * Schedules an exact alarm that disconnects the connection after a configured stay time, but only
 * while the connection manager is in auto-disconnect mode. start and reset cancel any pending
 * alarm before scheduling a new one. When the alarm fires it checks the mode again, then either
 * reschedules if isRecheck says so, or disconnects and counts the disconnect.
 * isDisconnectFromDevice turns true once that count exceeds three since resetDisconnectFlag.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @ClassName : BaseDisconnectManager
 * @Description : 自动断开连接管理
 */
public abstract class BaseDisconnectManager implements IBaseManagerLog {

    protected abstract BaseConnectionManager getConnectionManager();

    //设备端自动断开连接的次数
    private final AtomicInteger disconnectFromDevice = new AtomicInteger(0);

    private final int requestCode;

    protected BaseDisconnectManager() {
        // The request code comes from getTag, so the alarm is keyed per tag; getTag runs here
        // before subclass fields are set.
        requestCode = AlarmManagerControl.RequestCode.get(getTag());
    }

    public synchronized void start() {
        cancel();

        BaseConnectionManager connectionManager = getConnectionManager();
        if (!connectionManager.isAutoDisconnect()) return;//自动断开连接模式

        AlarmManagerControl.cancel(requestCode);
        AlarmManagerControl.setExact(getTag(), requestCode, System.currentTimeMillis() + getStayTime(), integer -> {
            if (!connectionManager.isAutoDisconnect()){
                LoggerUtil.f(getLogId(), getTag(), "Mode changed.");
                return ;
            }
            if (isRecheck()) {
                LoggerUtil.f(getLogId(), getTag(), "recheck");
                start();
            } else {
                LoggerUtil.f(getLogId(), getTag(), "Disconnect from device.");
                disconnectFromDevice.incrementAndGet();
                connectionManager.disconnect();
            }
        });

        LoggerUtil.f(getLogId(), getTag(), "It will automatically disconnect after " + getStayTime() + " ms.");
    }

    /**
     * 连接保持时间（单位：毫秒）
     */
    protected long getStayTime() {
        // The configured stay time is in seconds; 30 gives 30000 ms.
        return ProtocolControl.get(IProtocolConfig.SRI.class).getStayTime() * 1000L;
    }

    /**
     * 重置
     */
    public synchronized void reset() {
        start();
    }

    /**
     * 取消
     */
    public synchronized void cancel() {
        AlarmManagerControl.cancel(requestCode);
    }

    /**
     * 是否需要重新检查
     */
    protected boolean isRecheck() {
        return false;
    }

    /**
     * 是否 设备端 断开连接
     */
    public boolean isDisconnectFromDevice() {
        // The fourth counted disconnect is the first that makes this true.
        return disconnectFromDevice.get() > 3;
    }

    public void resetDisconnectFlag(){
        disconnectFromDevice.set(0);
    }
}

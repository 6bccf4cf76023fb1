/*
 * Reports GNSS loss through ProtocolControl's REPORT.sendGSS once the fix-failed duration passes a
 * threshold set in minutes, and reports recovery when the duration drops back under it. init and
 * the CFG and 1C event handlers read the threshold from the CFG protocol config. A non-zero
 * threshold registers this singleton as a GNSSLossManager listener, and zero removes it.
 * onFixFailedTime then compares each failure duration with the stored milliseconds, and sendGSS
 * sends only when the loss state flips. Both fields are volatile because EventBus background
 * threads write them while listener callbacks may read them on another thread.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_1C;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLossManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * GNSS失锁时长检测定位<br/>
 *
 */
public class CFGGnssLossTimeManager implements GNSSLossManager.Listener {

    private static final String TAG = "CFGGnssLossTimeManager";

    private static final CFGGnssLossTimeManager INSTANCE = new CFGGnssLossTimeManager();

    /**
     * Last loss state sent. It is reset to false whenever the threshold changes, so a loss that is
     * still ongoing is sent again as true on the next callback.
     */
    private volatile boolean mIsLoss = false;
    
    /**
     * Threshold in milliseconds, where 0 means the check is disabled.
     */
    private volatile int mTimeMillis;
    
    private CFGGnssLossTimeManager() {
    }

    /**
     * 单例
     *
     * @return
     */
    public static CFGGnssLossTimeManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void init() {
        // Applies the current config before subscribing; onEvent ignores its event argument, so
        // null is fine.
        onEvent(null);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void on1CEvent(RecordCfg_1C event) {
        if (event.isParamsChanged(3, 6)) {
            onEvent(null);
        }
    }

    @Subscribe(priority = 90, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageCFG.At event) {
        byte time = ProtocolControl.get(IProtocolConfig.CFG.class).getGNSSLostTime();
        // Compares in whole minutes: a configured 5 against a stored 300000 ms gives 5 == 5, so
        // nothing changes. Because the field starts at 0, a configured 0 on the first init also
        // returns here without touching the listener.
        if (time == (mTimeMillis / 1000 / 60)) {
            LoggerUtil.i("0601", TAG, "CFG GNSS lost time not changed");
            return;
        }
        mIsLoss = false;
        if (time == 0) {
            mTimeMillis = 0;
            LoggerUtil.i("0601", TAG, "CFG GNSS lost time function disable");
            GNSSLossManager.getInstance().removeListener(this);
            return;
        }
        // For example, 5 minutes becomes 5 * 60 * 1000 = 300000 ms.
        mTimeMillis = time * 60 * 1000;
        GNSSLossManager.getInstance().addListener(this);
        LoggerUtil.i("0601", TAG, "CFG GNSS lost time function enable, time=" + time + "m");
    }

    @Override
    public void onFixFailedTime(long timeMillis) {
        if (mTimeMillis == 0) {
            return;
        }
        // The comparison is strict, so a duration exactly equal to the threshold still counts as
        // not lost.
        sendGSS(timeMillis > mTimeMillis);
    }

    private void sendGSS(boolean isLoss) {
        // Sends only on a change; the state is stored either way.
        if (isLoss != mIsLoss) {
            ProtocolControl.INSTANCE.REPORT.sendGSS(isLoss);
            LoggerUtil.i("0601", TAG, "Send GSS, is loss=" + isLoss);
        }
        mIsLoss = isLoss;
    }
}

/*
 * Periodic OSI report task on its own schedule, separate from FRI. It supplies CFGBaseIntervalTask
 * with the enable flag, an interval in seconds, the send action and the persistence keys.
 * isConfigChange compares the cached CFG values with the current ones and refreshes the cache when
 * they differ.
 */
package com.ralravex.dashcam.device.executetask.trackair.task;

import androidx.core.util.Pair;

import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.concurrent.TimeUnit;

/**
 * 周期性发送 OSI 报文，发送周期与FRI独立
 */
public class OSITask extends CFGBaseIntervalTask {
    private static final String TAG = "OSITask";

    private static final String KEY_OSI_INTERVAL = "KEY_OSI_INTERVAL";
    private static final String KEY_OSI_LAST_TRIGGER_TIME = "KEY_OSI_LAST_TRIGGER_TIME";

    /**
     * Cached CFG values. They are updated only inside isConfigChange, so isEnable and
     * getReportInterval return the values from the last detected change.
     */
    private int mOSIInterval;
    private boolean mIsOSIEnable;

    private OSITask() {
        mOSIInterval = ProtocolControl.get(IProtocolConfig.CFG.class).getOSIReportInterval();
        mIsOSIEnable = ProtocolControl.get(IProtocolConfig.CFG.class).isOSIReportEnable();
    }

    public static OSITask getInstance() {
        return SingleInstanceHolder.instance;
    }

    @Override
    protected long send() {
        return ProtocolControl.INSTANCE.REPORT.sendOSI();
    }

    @Override
    public boolean isEnable() {
        return mIsOSIEnable;
    }

    @Override
    public boolean isConfigChange() {
        int osiReportIntervaltemp = ProtocolControl.get(IProtocolConfig.CFG.class).getOSIReportInterval();
        boolean isOSIEnabletemp = ProtocolControl.get(IProtocolConfig.CFG.class).isOSIReportEnable();
        boolean isChange = mOSIInterval != osiReportIntervaltemp || isOSIEnabletemp != mIsOSIEnable;

        if (isChange) {
            mOSIInterval = osiReportIntervaltemp;
            mIsOSIEnable = isOSIEnabletemp;
        }
        return isChange;
    }

    @Override
    protected Pair<Integer, TimeUnit> getReportInterval() {
        return new Pair<>(mOSIInterval, TimeUnit.SECONDS);
    }

    @Override
    public String getIntervalKey() {
        return KEY_OSI_INTERVAL;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public String getLastTriggerTimeKey() {
        return KEY_OSI_LAST_TRIGGER_TIME;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Holder idiom, so the instance is created on the first getInstance call.
     */
    private static class SingleInstanceHolder {
        private static final OSITask instance = new OSITask();
    }

}

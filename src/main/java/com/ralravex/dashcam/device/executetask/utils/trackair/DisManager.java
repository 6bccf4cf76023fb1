package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.content.Intent;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_DIS;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_111;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Digital input (the DIS key, KeyListenerManager.KEY_DIS): key down is level HIGH, key up LOW.
 * A change of level that holds for the debounce time becomes the last trigger; in report mode it
 * is reported by DIS, and in SOS mode a HIGH level raises SOS.
 */
public final class DisManager {
    private static final String TAG = "DisManager";

    public static final DisManager INSTANCE = new DisManager();

    private volatile int mLastTriggerId;
    private volatile int mLastTriggerStatus = Data_111.Status.UNKNOWN;

    /**
     * The settled level of the input; released (LOW) until the key is first held.
     */
    private volatile int mLevel = Data_111.Status.LOW;

    private volatile Disposable mDebounceDisposable;

    private volatile boolean mIsInit = false;

    private DisManager() {
    }

    public synchronized void init() {
        if (mIsInit) {
            return;
        }
        mIsInit = true;
        mLastTriggerId = ProtocolControl.get(IProtocolConfig.DIS.class).getDefaultInputId();
        KeyListenerManager.addListener(new KeyListenerManager.KeyEventListener() {
            @Override
            public void onDown(Intent intent) {
                onInputChanged(Data_111.Status.HIGH);
            }

            @Override
            public void onUp(Intent intent) {
                onInputChanged(Data_111.Status.LOW);
            }

            @Override
            public void onUploadVideo(Intent intent) {
            }

            @Override
            public void onSOS() {
            }

            @Override
            public void onWFS(boolean isChanged, boolean isOpenWif, boolean singleTap) {
            }

            @Override
            public void onRebootAll() {
            }
        });
    }

    public int getLastTriggerId() {
        return mLastTriggerId;
    }

    public int getLastTriggerStatus() {
        return mLastTriggerStatus;
    }

    /**
     * Each change restarts the debounce, so only a level that holds for the whole debounce time
     * is taken.
     */
    private synchronized void onInputChanged(int status) {
        IProtocolConfig.DIS dis = ProtocolControl.get(IProtocolConfig.DIS.class);
        if (AT_DIS.Mode.DISABLE.equals(dis.getDISMode())) {
            return;
        }
        if (mDebounceDisposable != null) {
            mDebounceDisposable.dispose();
        }
        mDebounceDisposable = RxUtil.timer(dis.getDebounceTimeMillis(), TimeUnit.MILLISECONDS,
                aLong -> onTrigger(dis, status));
    }

    private void onTrigger(IProtocolConfig.DIS dis, int status) {
        if (status == mLevel) {
            return;
        }
        mLevel = status;
        mLastTriggerId = dis.getDefaultInputId();
        mLastTriggerStatus = status;
        String mode = dis.getDISMode();
        LoggerUtil.i("06", TAG, "input " + mLastTriggerId + " status=" + status + ", mode=" + mode);
        if (dis.isReportMode()) {
            ProtocolControl.INSTANCE.REPORT.sendDIS();
        }
        if (AT_DIS.Mode.SOS.equals(mode) && status == Data_111.Status.HIGH) {
            ProtocolControl.INSTANCE.REPORT.sendSOS(1);
        }
    }
}

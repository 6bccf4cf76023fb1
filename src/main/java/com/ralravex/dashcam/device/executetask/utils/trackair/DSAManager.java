package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespOSI;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Device state alarms (DSA) for the SIM card and the TF card. Each increment asks for one SIM
 * DSA; requests that pile up while one is being sent are served by a single send of the state
 * at that moment. A state equal to the last one sent is passed on as not to be reported.
 */
public final class DSAManager {
    private static final String TAG = "DSAManager";

    private static final String KEY_DSA_LAST_SIM_STATE = "KEY_DSA_LAST_SIM_STATE";
    private static final String KEY_DSA_LAST_TF_STATE = "KEY_DSA_LAST_TF_STATE";

    private static final DSAManager INSTANCE = new DSAManager();

    private final AtomicInteger mPendingCount = new AtomicInteger();

    /**
     * TF callbacks before the first state query of TFCardStateManager carry no real state.
     */
    private volatile boolean mIsTFCardInit = false;

    private DSAManager() {
    }

    public static DSAManager getInstance() {
        return INSTANCE;
    }

    public static void saveLastSimState(int alarmType) {
        DefMMKV.instance().saveInt(KEY_DSA_LAST_SIM_STATE, alarmType);
    }

    public static int getLastSimState() {
        return DefMMKV.instance().getInt(KEY_DSA_LAST_SIM_STATE, 0);
    }

    public void increment() {
        if (mPendingCount.getAndIncrement() == 0) {
            RxUtil.runOnIo(o -> {
                int served;
                do {
                    served = mPendingCount.get();
                    sendSimDSA();
                } while (mPendingCount.addAndGet(-served) > 0);
            });
        }
    }

    private void sendSimDSA() {
        int simState = RespOSI.getSimState();
        int lastSimState = getLastSimState();
        LoggerUtil.i("06", TAG, "SIM DSA=" + simState + ", last=" + lastSimState);
        ProtocolControl.INSTANCE.REPORT.sendSimCardDSA(simState, simState != lastSimState);
    }

    public void initTFCardListener() {
        TFCardStateManager.getInstance().addListener(new TFCardStateManager.OnTFCardStateListener() {
            @Override
            public void onInit() {
                mIsTFCardInit = true;
                onTFCardChanged();
            }

            @Override
            public void onMounted() {
                onTFCardChanged();
            }

            @Override
            public void onUnmounted() {
                onTFCardChanged();
            }

            @Override
            public void onUnmountedStatusChanged() {
                onTFCardChanged();
            }
        });
    }

    private void onTFCardChanged() {
        if (!mIsTFCardInit) {
            return;
        }
        TFCardStateManager manager = TFCardStateManager.getInstance();
        int state = manager.isMounted() ? TFCardStateManager.TFCardState.NORMAL
                : manager.getTFCardStateImmediate();
        int lastState = DefMMKV.instance().getInt(KEY_DSA_LAST_TF_STATE, 0);
        if (state == lastState) {
            return;
        }
        LoggerUtil.i("06", TAG, "TF card DSA=" + state + ", last=" + lastState);
        DefMMKV.instance().saveInt(KEY_DSA_LAST_TF_STATE, state);
        ProtocolControl.INSTANCE.REPORT.sendTfCardDSA(state);
    }
}

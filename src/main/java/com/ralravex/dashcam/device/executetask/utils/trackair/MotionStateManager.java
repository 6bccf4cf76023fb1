/*
 * Holds the device motion state as one of four two-character codes. The state is persisted in
 * DefMMKV, so it survives restarts and starts as 11 when nothing is saved. onMoving and onStopped
 * each act only when the state actually changes: they save it, send STT and notify listeners. The
 * manager also holds at most one sleep block while the state is 12 and releases it when the state
 * changes to 11. A listener added later receives the current state at once.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.executetask.trackair.CFG_RMD_EventMaskControl;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MotionStateManager extends BaseStateManager<MotionStateManager.MotionStateListener> {
    private static final String TAG = "MotionStateManager";
    private static final String KEY_MOTION_STATUS = "KEY_MOTION_STATUS";
    /**
     * Id of the sleep block taken in state 12; it is null when no block is held.
     */
    private String mLockUUID = null;

    @Retention(RetentionPolicy.SOURCE)
    public @interface MotionStatus {
        String IGNITION_OFF_REST = "11";
        String IGNITION_OFF_MOTION = "12";
        String IGNITION_ON_REST = "21";
        String IGNITION_ON_MOTION = "22";
    }

    public interface MotionStateListener {

        void onMotionStateChanged(String defMotionStatus);
    }

    private String mMotionStatus = DefMMKV.instance().get(KEY_MOTION_STATUS, MotionStatus.IGNITION_OFF_REST);

    public static MotionStateManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    protected void onAddListener(MotionStateListener listener) {
        if (null != listener) {
            listener.onMotionStateChanged(mMotionStatus);
        }
    }

    public boolean isMoving() {
        // True for 12 and 22, that is, moving with the ignition either off or on.
        return MotionStatus.IGNITION_OFF_MOTION.equals(mMotionStatus) || MotionStatus.IGNITION_ON_MOTION.equals(mMotionStatus);
    }

    public void onMoving(String defMotionStatus) {
        // Repeating the current status makes no save, no STT and no callbacks.
        if (!mMotionStatus.equals(defMotionStatus)) {
            this.mMotionStatus = defMotionStatus;
            DefMMKV.instance().save(KEY_MOTION_STATUS, mMotionStatus);
            sendRespSTT(mMotionStatus);
            forEach(listener -> listener.onMotionStateChanged(mMotionStatus));
        }

        // This check runs even when the state did not change.
        if (null != defMotionStatus && mMotionStatus.equals(MotionStatus.IGNITION_OFF_MOTION)) {
            // At most one sleep block is held. Re-entering or repeating 12 does not take another,
            // but a 12 restored at startup takes one on its first repeat.
            if (mLockUUID == null) {
                mLockUUID = WaitOtherCompleteTask.getInstance().blockSleep(TAG, Long.MAX_VALUE);
                LoggerUtil.d("0A", TAG, "IGNITION_OFF_MOTION blockSleep - " + mLockUUID);
            }
        }
    }

    public void onStopped(String defMotionStatus) {
        if (!mMotionStatus.equals(defMotionStatus)) {
            this.mMotionStatus = defMotionStatus;
            DefMMKV.instance().save(KEY_MOTION_STATUS, mMotionStatus);
            sendRespSTT(mMotionStatus);
            forEach(listener -> listener.onMotionStateChanged(mMotionStatus));

            // Only a change into 11 releases the block. Changing to 21 or 22 leaves any block
            // held.
            if (null != defMotionStatus && mMotionStatus.equals(MotionStatus.IGNITION_OFF_REST)) {
                if (mLockUUID != null) {
                    LoggerUtil.d("0A", TAG, "IGNITION_OFF_REST notBlockSleep");
                    WaitOtherCompleteTask.getInstance().notBlockSleep(mLockUUID);
                    mLockUUID = null;
                }
            }
        }
    }

    private void sendRespSTT(String mMotionStatus) {
        CFG_RMD_EventMaskControl.sendSTT();
    }

    public String getMotionStatus() {
        return mMotionStatus;
    }

    /**
     * The holder class creates the single instance lazily when getInstance is first called, and
     * the JVM's class initialization makes that creation thread-safe.
     */
    private static class SingleHolder {
        private final static MotionStateManager INSTANCE = new MotionStateManager();
    }
}

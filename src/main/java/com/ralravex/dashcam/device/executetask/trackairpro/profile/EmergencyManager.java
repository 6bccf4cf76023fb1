/*
 * Keeps a single persisted emergency flag (SOS or RTO) and can end it automatically after a
 * timeout. State, trigger type, start time and timeout length are stored in DefMMKV so the
 * constructor can resume after a restart, either leaving at once or arming an alarm for the
 * remaining time. The public emergency() methods are the entry point: they update the flag, tell
 * listeners, then hand off to timeout(), which replaces any pending alarm. The alarm's callback
 * and AT_SOS events from EventBus both route back through emergency() or timeout().
 */
package com.ralravex.dashcam.device.executetask.trackairpro.profile;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_SOS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * EmergencyManager（紧急状态管理器）。
 *
 * <p>该类用于管理设备的紧急状态（Emergency），如 SOS、RTO 等。
 * <p>支持状态持久化，并在事件触发时自动切换紧急状态或定时退出。
 *
 * <p>使用注意：
 * <ul>
 *     <li>通过 {@link #emergency(byte, boolean)} / {@link #emergency(byte, boolean, int)} 进入/退出紧急状态。</li>
 *     <li>内部使用 AlarmManagerControl 设定超时退出。</li>
 *     <li>监听 EventBus 的 {@link AT_SOS} 事件以动态更新 SOS 超时。</li>
 * </ul>
 *
 */
public class EmergencyManager extends BaseStateManager<EmergencyManager.EmergencyListener> {
    /** 日志标签 */
    private static final String TAG = "EmergencyManager";

    /** 紧急状态持久化键 */
    private static final String KEY_EMERGENCY_STATE = "KEY_EMERGENCY_STATE";
    /** 上次设置紧急状态时间（系统时间戳） */
    private static final String KEY_EMERGENCY_SYSTEM_TIME = "KEY_EMERGENCY_SYSTEM_TIME";
    /** 上次紧急超时时长（ms） */
    private static final String KEY_EMERGENCY_TIMEOUT = "KEY_EMERGENCY_TIMEOUT";
    /** 紧急触发类型持久化键 */
    private static final String KEY_EMERGENCY_TYPE = "KEY_EMERGENCY_TYPE";

    /** 单例实例 */
    public static final EmergencyManager INSTANCE = new EmergencyManager();

    /** 触发类型定义 */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TriggerType {
        /** SOS 触发类型 */
        byte SOS = 0X0A;
        /** RTO 触发类型 */
        byte RTO = 0X14;
    }

    /** 当前紧急状态标志 */
    private boolean emergency = false;
    /** 请求 AlarmManager 唯一码 */
    private final int requestCode;
    /** 上次触发紧急的类型 */
    private byte lastTriggerType;

    /**
     * Restores the persisted state before any caller can query it, so isEmergency() survives a
     * restart.
     */
    private EmergencyManager() {
        emergency = DefMMKV.instance().get(KEY_EMERGENCY_STATE, false);
        requestCode = AlarmManagerControl.RequestCode.get(TAG);
        // The stored int is cast back to a byte; 0 means no trigger was ever saved, since both
        // TriggerType values are non-zero.
        lastTriggerType = (byte) DefMMKV.instance().getInt(KEY_EMERGENCY_TYPE, 0);
        EventBus.getDefault().register(this);
        if (emergency) {
            long systemTime = DefMMKV.instance().getLong(KEY_EMERGENCY_SYSTEM_TIME, 0);
            // A timer is resumed only when both a start time and a trigger type were saved;
            // otherwise the flag stays set with no automatic exit.
            if (systemTime != 0 && lastTriggerType != 0) {
                int timeout = DefMMKV.instance().getInt(KEY_EMERGENCY_TIMEOUT, -1);
                long duration = System.currentTimeMillis() - systemTime;
                // Example: timeout 60000 ms saved and 45000 ms elapsed gives 15000 ms left. A
                // negative duration, from the clock moving backwards, counts as expired, and a
                // missing timeout reads as -1, so any non-negative duration exits.
                if (duration < 0 || duration >= timeout) {
                    // 超过超时时间，退出紧急状态
                    LoggerUtil.i("06", TAG, "exit emergency, lastTriggerType=" + lastTriggerType);
                    emergency(lastTriggerType, false);
                } else {
                    // Fits in an int because it is below the stored int timeout and above zero in
                    // this branch. timeout() also re-saves the start time as now with this shorter
                    // length, so a later restart measures from here.
                    int realTimeout = (int) (timeout - duration);
                    LoggerUtil.i("06", TAG, "emergency, lastTriggerType=" + lastTriggerType + ", timeout=" + realTimeout);
                    // 未超时，继续保持紧急状态并设置剩余时间的定时器
                    timeout(lastTriggerType, true, realTimeout);
                }
            } else {
                LoggerUtil.i("06", TAG, "lastTriggerType=" + lastTriggerType);
            }
        }
    }

    /**
     * 监听 SOS 配置事件，当 SOS 关闭或时长改变时，更新紧急状态。
     *
     * @param event SOS 事件对象
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onEvent(AT_SOS event) {
        // Only an emergency last started by SOS reacts to SOS configuration; an RTO emergency is
        // left alone.
        if (lastTriggerType == TriggerType.SOS) {
            // 上次由 SOS 触发
            if (ProtocolControl.get(IProtocolConfig.SOS.class).getSOSMode() == 0) {
                // Exits only if currently in emergency, so turning SOS off never notifies
                // listeners without a state change.
                if (isEmergency()) {
                    LoggerUtil.i("06", TAG, "SOS disable, exit.");
                    emergency(EmergencyManager.TriggerType.SOS, false);
                }
            } else if (event.isParamChanged(4)) {
                // 仅当 SOS 时长发生改变，才更新超时
                LoggerUtil.i("06", TAG, "SOS changed, reset timeout.");
                // Re-arms the timer with the full new duration counted from now. If not in
                // emergency, timeout() only cancels the alarm and clears the stored timing.
                timeout(EmergencyManager.TriggerType.SOS, isEmergency(), AT_SOS.getSOSDuration());
            }
        }
    }

    /**
     * 设置紧急状态，不自动退出。
     *
     * @param triggerType 触发类型（SOS/RTO）
     * @param emergency 是否进入紧急状态
     */
    public synchronized void emergency(@TriggerType byte triggerType, boolean emergency) {
        // A timeout of 0 makes timeout() cancel any pending alarm and arm none, so the state lasts
        // until changed again.
        emergency(triggerType, emergency, 0);
    }

    /**
     * 设置紧急状态，并可选设置超时退出时长。
     *
     * @param triggerType 触发类型
     * @param emergency 是否进入紧急状态
     * @param timeout 超时毫秒数，0 表示不自动退出
     */
    public synchronized void emergency(@TriggerType byte triggerType, boolean emergency, int timeout) {
        LoggerUtil.i("06", TAG, "emergency=" + emergency + ", timeout=" + timeout);
        // Fields and storage are updated before listeners run, so a listener that calls
        // isEmergency() sees the new value.
        this.emergency = emergency;
        this.lastTriggerType = triggerType;
        DefMMKV.instance().save(KEY_EMERGENCY_STATE, emergency);
        DefMMKV.instance().saveInt(KEY_EMERGENCY_TYPE, triggerType);
        forEach(listener -> listener.onEmergencyChanged(emergency));
        // Called for both entering and leaving, so leaving also cancels a pending alarm.
        timeout(triggerType, emergency, timeout);
    }

    /**
     * 配置超时任务。
     *
     * @param triggerType 触发类型
     * @param emergency 是否开启紧急状态
     * @param timeout 超时时长（毫秒）
     */
    private void timeout(byte triggerType, boolean emergency, int timeout) {
        // Cancelling first keeps at most one alarm pending for this requestCode. Clearing the
        // stored timing means a restart after leaving, or after entering without a timeout,
        // resumes no timer.
        AlarmManagerControl.cancel(requestCode);
        DefMMKV.instance().remove(KEY_EMERGENCY_SYSTEM_TIME);
        DefMMKV.instance().remove(KEY_EMERGENCY_TIMEOUT);
        if (timeout == 0 || !emergency) {
            return;
        }
        // The start time and length are saved together with the alarm so the constructor can
        // compute the remaining time.
        long systemTime = System.currentTimeMillis();
        DefMMKV.instance().saveLong(KEY_EMERGENCY_SYSTEM_TIME, systemTime);
        DefMMKV.instance().saveInt(KEY_EMERGENCY_TIMEOUT, timeout);
        AlarmManagerControl.setExact(TAG, requestCode, systemTime + timeout, alarmId -> {
            LoggerUtil.i("06", TAG, "timeout, cancel emergency");
            // The alarm ends the emergency with the same trigger type that armed it, going through
            // the synchronized entry point.
            emergency(triggerType, false);
        });
    }

    /**
     * 当前是否处于紧急状态。
     *
     * @return 是/否
     */
    public boolean isEmergency() {
        return emergency;
    }

    @Override
    protected void onAddListener(EmergencyListener listener) {

    }

    /**
     * 紧急状态变更监听接口。
     */
    public interface EmergencyListener {
        /**
         * 紧急状态变化回调。
         *
         * @param emergency 是否为紧急状态
         */
        void onEmergencyChanged(boolean emergency);
    }
}

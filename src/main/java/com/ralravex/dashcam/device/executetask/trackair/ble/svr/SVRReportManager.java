/*
 * Tracks the state of the Bluetooth link to an SVR device and turns it into SVR working-state
 * reports (1, 0 or 2) with a reason code. While state 1 holds, it also sends a periodic BTI
 * report. Callbacks such as onStart, onDecryptSuccess and onNoData update mRunningState. One exact
 * alarm under REQUEST_CODE acts as a watchdog: its FailedAlarmListener calls sendSvr and re-arms
 * itself, while each decrypt success cancels the alarm, reports 1 on a transition and pushes the
 * deadline out again. The last reported state and device address are saved in DefMMKV, so calling
 * init after construction resumes the BTI report after a restart.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.svr;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.ralravex.bluetooth.BluetoothLeScannerManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventSVR;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryBTI;
import com.ralravex.dashcam.device.executetask.trackair.task.DynamicIntervalSendingTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SVRReportManager {
    private static final boolean DEBUG = false;
    private static final String TAG = "SVRReportManager";
    /**
     * Every alarm this class sets or cancels uses this one code, so arming and cancelling always
     * concern the same watchdog.
     */
    private static final int REQUEST_CODE = AlarmManagerControl.RequestCode.get(TAG);

    /**
     * release removes the working state. The device address is saved by onDecryptSuccess and
     * removed only by the non-BTI branch of sendSvr.
     */
    private static final String KEY_LAST_SVR_WORKING_STATE = "KEY_LAST_SVR_WORKING_STATE";
    private static final String KEY_LAST_SVR_DEVICE_ADDRESS = "KEY_LAST_SVR_DEVICE_ADDRESS";

    /** 保存连接的状态 */
    private volatile byte mRunningState = RunningState.UNKNOWN;
    /** 最后一次上报SVR的状态 */
    private volatile int lastSvrWorkingState;
    /** 连接的设备 */
    private volatile String currDevice;
    /** 未接收到广播数据的次数，超过一定次数后需要重启蓝牙 */
    private int mNoDataTimes;

    /**
     * Supplies the BTI report interval, plus the connect interval and fail count that getInterval
     * multiplies.
     */
    private final IProtocolConfig.SVR svr = ProtocolControl.get(IProtocolConfig.SVR.class);

    /**
     * Restores the persisted values. With nothing saved the state is -1, which setFailedAlarm
     * treats as never detected, and currDevice may be null.
     */
    SVRReportManager() {
        lastSvrWorkingState = DefMMKV.instance().getInt(KEY_LAST_SVR_WORKING_STATE, -1);
        currDevice = DefMMKV.instance().get(KEY_LAST_SVR_DEVICE_ADDRESS);
    }

    /**
     * Resumes the periodic BTI report only when the persisted state was 1 and an address was
     * saved. Otherwise nothing runs until a new decrypt success.
     */
    void init() {
        LoggerUtil.i("0611", TAG, "last svr working state=" + lastSvrWorkingState);
        if (lastSvrWorkingState == 1 && currDevice != null) {
            LoggerUtil.i("0611", TAG, "create BTI report by init");
            createBTIReport(currDevice);
        }
    }

    public int getLastSvrWorkingState() {
        return lastSvrWorkingState;
    }

    /**
     * Sends the SVR event first, then compares the new state with the previous one before
     * overwriting it. Entering 1 from 2 or -1 also sends an MCU LED message. Entering 1 from any
     * other state, with a known device and a positive BTI interval, starts the BTI report. Every
     * other call, including a repeated 1 or a 1 with a zero interval, stops the device's BTI task
     * and forgets the device address.
     */
    private void sendSvr(byte workingState, String lostReason) {
        RespEventSVR respEventSVR = TrackAirMessageFactory.getResp("SVR");
        respEventSVR.svrWorkingState = workingState;
        respEventSVR.appendingInfo = lostReason;
        respEventSVR.send();
        // Read once, so the checks and the task removal below use the same address even if
        // currDevice changes meanwhile.
        String device = currDevice;
        if ((lastSvrWorkingState == 2
                || lastSvrWorkingState == -1)
                && workingState == 1) {
            LoggerUtil.w("0611", TAG, "Operate the cell LED");
            McuMessageFactory.getLEDMessage().send(
                    (byte) 3, 20, 20, 400);
        }
        if (lastSvrWorkingState != 1
                && workingState == 1
                && device != null && svr.getBTIReportInterval() > 0) {
            lastSvrWorkingState = workingState;
            LoggerUtil.i("0611", TAG, "create BTI report by state changed");
            createBTIReport(device);
        } else {
            if (device != null) {
                DynamicIntervalSendingTask.remove(device, 0);
            }
            currDevice = null;
            DefMMKV.instance().remove(KEY_LAST_SVR_DEVICE_ADDRESS);
        }
        DefMMKV.instance().saveInt(KEY_LAST_SVR_WORKING_STATE, workingState);
        lastSvrWorkingState = workingState;
        LoggerUtil.i("0611", TAG, "send SVR, state=" + workingState + ", reason=" + lostReason);
    }

    /**
     * Fetches or creates the periodic task keyed by the device address and id 0, the same key that
     * sendSvr and release remove. Its action sends a BTI response, and the configured BTI interval
     * is multiplied by 60 before it is passed to execute.
     */
    private void createBTIReport(@NonNull String device) {
        DynamicIntervalSendingTask.get(device, 0,
                unused -> ((RespQueryBTI) TrackAirMessageFactory.getResp("BTI")).send())
                .execute(true, svr.getBTIReportInterval() * 60);
    }

    /**
     * Watchdog delay in milliseconds. For example, a connect interval of 5 and a fail count of 3
     * give (15 + 3) * 60 * 1000 = 1,080,000 ms.
     */
    private int getInterval() {
        return (svr.getConnectInterval() * svr.getConnectFailCount() + 3) * 60 * 1000;
    }

    /**
     * Removes the persisted working state, so the next construction starts at -1, then cancels the
     * watchdog and stops the BTI task. The in-memory fields and the saved address are left
     * unchanged.
     */
    void release() {
        LoggerUtil.i("0611", TAG, "release");
        DefMMKV.instance().remove(KEY_LAST_SVR_WORKING_STATE);
        AlarmManagerControl.cancel(REQUEST_CODE);
        String device = currDevice;
        if (device != null) {
            DynamicIntervalSendingTask.remove(device, 0);
        }
    }

    /** 获取SVR OFF数据失败的原因 */
    private String getLostReason() {
        // A link that reached CONNECTED but delivered no data is reported the same way as NO_DATA.
        // Every state not listed, including START, STOP, UNKNOWN and DECRYPT_SUCCESS, reports no
        // connection.
        switch (mRunningState) {
            case RunningState.CONNECTED:
            case RunningState.NO_DATA:
                return LostReason.NO_DATA;
            case RunningState.DECRYPT_FAIL:
                return LostReason.DECRYPT_FAIL;
            case RunningState.DECRYPT_SUCCESS_BUT_CHECK_ERROR:
                return LostReason.DATA_ERROR;
            default:
                return LostReason.NO_CONNECTION;
        }
    }

    /**
     * Used only in log lines; an unlisted value such as UNKNOWN prints as its number.
     */
    private String getStateStr() {
        switch (mRunningState) {
            case RunningState.START:
                return "start";
            case RunningState.STOP:
                return "stop";
            case RunningState.CONNECTED:
                return "connected";
            case RunningState.NO_DATA:
                return "no_data";
            case RunningState.DECRYPT_SUCCESS:
                return "decrypt_success";
            case RunningState.DECRYPT_FAIL:
                return "decrypt_fail";
            case RunningState.DECRYPT_SUCCESS_BUT_CHECK_ERROR:
                return "decrypt_success_but_check_error";
            default:
                return String.valueOf(mRunningState);
        }
    }

    /** 启动或重启蓝牙，在蓝牙连接成功后会进入connected状态 */
    public void onStart() {
        LoggerUtil.i("0611", TAG, "onStart, state=" + getStateStr());
        // A repeated start is ignored, so the pending alarm keeps its original deadline.
        if (mRunningState == RunningState.START) return;
        // Cancels any earlier alarm without logging before a fresh one is armed.
        onStop(false);
        mRunningState = RunningState.START;
        setFailedAlarm();
    }

    private void setFailedAlarm() {
        /* 上次上报的状态既不是未知也不是2时，按连接间隔计时并上报状态0，否则5分钟后上报状态2 */
        final boolean hasDetected = lastSvrWorkingState != -1 && lastSvrWorkingState != 2;
        // The listener re-arms through this method after each report. A report of 2 therefore
        // repeats every 5 minutes, and a report of 0 repeats every getInterval, until
        // onDecryptSuccess, onStop or release cancels the alarm.
        AlarmManagerControl.setExact(TAG, REQUEST_CODE,
                System.currentTimeMillis() + (hasDetected ? getInterval() : 5 * 60 * 1000),
                new FailedAlarmListener(hasDetected
                        ? (byte) 0
                        : (byte) 2));
    }

    /** 停止蓝牙广播时调用 */
    public void onStop() {
        onStop(true);
    }

    private void onStop(boolean showLog) {
        if (showLog) {
            LoggerUtil.i("0611", TAG, "onStop");
        }
        mRunningState = RunningState.STOP;
        /* 移除之前连接成功的闹钟 */
        AlarmManagerControl.cancel(REQUEST_CODE);
    }

    /** 蓝牙连接成功后调用 */
    public void onConnected() {
        LoggerUtil.i("0611", TAG, "onConnected");
        mRunningState = RunningState.CONNECTED;
    }

    /** 蓝牙连接断开时调用 */
    public void onDisconnected() {
        LoggerUtil.i("0611", TAG, "onDisconnected, state=" + getStateStr());
        // A disconnect counts toward the Bluetooth restart only if the link was in CONNECTED; in
        // any other state it is only logged.
        if (mRunningState == RunningState.CONNECTED) {
            handleNoData();
        }
    }

    /** 未在规定时间内收到广播数据时，会调用该方法 */
    public void onNoData() {
        LoggerUtil.i("0611", TAG, "onNoData");
        handleNoData();
    }

    /** 是否连续无数据，需要重启蓝牙 */
    private synchronized void handleNoData() {
        // Only the three onDecrypt* callbacks and the restart itself reset the counter. The fourth
        // no-data event in a row without received data restarts Bluetooth and starts counting from
        // zero again.
        mRunningState = RunningState.NO_DATA;
        mNoDataTimes++;
        if (mNoDataTimes > 3) {
            LoggerUtil.e("0611", TAG, "No data, restart BT");
            mNoDataTimes = 0;
            BluetoothLeScannerManager.restartBt();
        }
    }

    /** 接收到广播数据，解密成功但校验失败时调用 */
    public void onDecryptSuccessButCheckError() {
        LoggerUtil.i("0611", TAG, "onDecryptSuccessButCheckError");
        mRunningState = RunningState.DECRYPT_SUCCESS_BUT_CHECK_ERROR;
        mNoDataTimes = 0;
    }

    /** 解析和校验成功后，会调用该方法 */
    public void onDecryptSuccess(BluetoothDevice device) {
        LoggerUtil.i("0611", TAG, "onDecryptSuccess");
        // The address is saved first, so sendSvr and a later init can tie the BTI report to this
        // device.
        currDevice = device.getAddress();
        DefMMKV.instance().save(KEY_LAST_SVR_DEVICE_ADDRESS, currDevice);
        // Cancelling and re-arming on every success makes the alarm a watchdog: state 0 is
        // reported only if no success arrives for a full getInterval.
        AlarmManagerControl.cancel(REQUEST_CODE);
        // State 1 is reported only on a transition, so a stream of successes sends one SVR event.
        if (lastSvrWorkingState != 1) {
            sendSvr((byte) 1, SVRReportManager.LostReason.CONNECTED);
        }
        AlarmManagerControl.setExact(TAG, REQUEST_CODE,
                System.currentTimeMillis() + getInterval(),
                new FailedAlarmListener((byte) 0));
        mRunningState = RunningState.DECRYPT_SUCCESS;
        mNoDataTimes = 0;
    }

    public String getCurrDevice() {
        return currDevice;
    }

    /** 接收到广播数据，但解密失败时，会调用该方法 */
    public void onDecryptFail() {
        LoggerUtil.i("0611", TAG, "onDecryptFail");
        mRunningState = RunningState.DECRYPT_FAIL;
        mNoDataTimes = 0;
    }

    @IntDef({
            RunningState.UNKNOWN,
            RunningState.START,
            RunningState.STOP,
            RunningState.CONNECTED,
            RunningState.NO_DATA,
            RunningState.DECRYPT_SUCCESS,
            RunningState.DECRYPT_FAIL,
            RunningState.DECRYPT_SUCCESS_BUT_CHECK_ERROR,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface RunningState {
        byte UNKNOWN = -1;
        /** 启动或重启蓝牙，在蓝牙连接成功后会进入connected状态 */
        byte START = 0;
        /** 停止广播 */
        byte STOP = 1;
        /** 连接成功 */
        byte CONNECTED = 2;
        /** 无数据 */
        byte NO_DATA = 5;
        /** 收到数据，并加解密和校验成功 */
        byte DECRYPT_SUCCESS = 6;
        /** 收到数据，但加解密失败 */
        byte DECRYPT_FAIL = 7;
        /** 收到数据，加解密成功，但校验失败 */
        byte DECRYPT_SUCCESS_BUT_CHECK_ERROR = 8;
    }

    /**
     * Codes placed in the SVR appendingInfo. CONNECTED accompanies state 1, and the others come
     * from getLostReason.
     */
    @StringDef({
            LostReason.NO_CONNECTION,
            LostReason.CONNECTED,
            LostReason.DATA_ERROR,
            LostReason.DECRYPT_FAIL,
            LostReason.NO_DATA,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface LostReason {
        String NO_CONNECTION = "3";
        String CONNECTED = "7";
        String DECRYPT_FAIL = "8";
        String DATA_ERROR = "9";
        String NO_DATA = "B";
    }

    /**
     * Holds the working state chosen when the alarm was armed. When the alarm fires, it reports
     * that state with a reason taken from the running state at that moment. It then re-arms, and
     * setFailedAlarm picks the next state from the updated lastSvrWorkingState.
     */
    private class FailedAlarmListener implements AlarmManagerControl.OnAlarmListener {
        private final byte svrWorkingState;

        private FailedAlarmListener(byte svrWorkingState) {
            this.svrWorkingState = svrWorkingState;
        }

        @Override
        public void onAlarm(int requestCode) {
            sendSvr(svrWorkingState, getLostReason());
            setFailedAlarm();
        }
    }
}

/*
 * Turns raw text received from a CAN100 link into decoded messages and hands each CAN message its
 * parameters through onDataChanged. Every call to handleData refreshes one shared timestamp, and
 * isNormal and isDataTooOld compare that timestamp with the connection state held by
 * CAN100Communication. The send-side overrides are final and return false or null, so subclasses
 * cannot turn these messages into outgoing requests.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can;

import android.os.SystemClock;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.SlowLogControl;
import com.ralravex.dashcam.device.executetask.managetool.ManageToolMessageDispatcher;
import com.ralravex.dashcam.device.executetask.managetool.message.BaseManageToolMessage;

import java.util.Arrays;

/**
 * CAN100数据基类。
 */
public abstract class BaseMessageCAN extends BaseManageToolMessage {
    private static final String TAG = "MessageCAN";
    /**
     * Set when the class loads, so right after startup the data counts as fresh even though
     * nothing has arrived yet.
     */
    private static volatile long lastDataTime = SystemClock.elapsedRealtime();

    public static boolean isNormal() {
        // Healthy means connected and some line handled within the last 60 s, e.g. last data 45 s
        // ago gives true and 61 s ago gives false.
        return CAN100Communication.INSTANCE.isConnected() && (SystemClock.elapsedRealtime() - lastDataTime) <= 60 * 1000;
    }

    public static boolean isDataTooOld(){
        // Uses a much shorter 2 s threshold, and while disconnected it returns false however old
        // the data is.
        return CAN100Communication.INSTANCE.isConnected() && (SystemClock.elapsedRealtime() - lastDataTime) > 2000;
    }

    public static void handleData(byte[] data) {
        handleData(data, data.length);
    }

    public static void handleData(byte[] data, int length) {
        // Only the first length bytes are decoded, using the platform default charset.
        String value = new String(data, 0, length);
        handleData(value);
    }

    public static void handleData(String value) {
        BaseManageToolMessage message = ManageToolMessageDispatcher.decode(value.trim());
        // The timestamp is updated before any validation, so malformed or undecodable lines still
        // count as live data.
        lastDataTime = SystemClock.elapsedRealtime();

        if (message != null) {
            // Messages with fewer than two parameters are dropped, and the error log is
            // rate-limited per message hash through SlowLogControl.
            if (message.params.length<2){
                if (SlowLogControl.isLog(message.hashCode()))
                    LoggerUtil.e("0612", TAG, "length error=" + value);
                return;
            }
            if (message instanceof BaseMessageCAN) {
                BaseMessageCAN canMessage = (BaseMessageCAN) message;
                // The raw line is stored on the message before the subclass callback runs, so
                // onDataChanged can read it.
                canMessage.source = value;
                canMessage.onDataChanged(canMessage.params);
                Log.d(BaseMessageCAN.class.getSimpleName(), "handleData: "+ canMessage.prefix+ ", "+ canMessage.cmd+ ", "+Arrays.toString(canMessage.params));
            } else {
                LoggerUtil.e("0612", TAG, "decode error=" + value);
            }
        } else {
            LoggerUtil.e("0612", TAG, "handleData error=" + value);
        }
    }

    @Override
    public final boolean sendForResult() {
        return false;
    }

    @Override
    public final boolean isOnlySendOnceAtMultiParam() {
        return false;
    }

    @Override
    public final boolean send() {
        return false;
    }

    @Override
    public final byte[] getResponse() {
        return null;
    }

    public abstract void onDataChanged(String[] params);
}

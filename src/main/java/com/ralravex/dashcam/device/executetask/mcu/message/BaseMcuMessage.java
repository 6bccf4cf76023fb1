/*
 * Shared machinery for MCU text commands. deal runs a received message by validating params and
 * then calling the subclass's internalDeal, while send and result build outgoing "+cmd" lines and
 * pass them to McuProtocolSender. sendForResultByType blocks the caller on this object's monitor
 * until notifyResult reports success or failure, or until 10 seconds pass. lastMessage and
 * mResendTimes hold per-instance state that the ack subclass uses to resend.
 */
package com.ralravex.dashcam.device.executetask.mcu.message;

import android.content.Context;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.ThreadUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.managetool.message.BaseManageToolMessage;
import com.ralravex.dashcam.device.executetask.mcu.McuProtocolSender;

public abstract class BaseMcuMessage extends BaseManageToolMessage {
    public static final int RESPONSE_ILLEGAL_ARGUMENT = 0x02;
    public static final int RESPONSE_OTHER_ERROR = 0xFF;
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * 重发的最大次数
     */
    protected static final int MAX_RESEND_TIMES = 3;
    /**
     * 最后发送的消息，用于重发
     */
    protected String lastMessage;
    /**
     * 当前cmd重发次数
     */
    protected int mResendTimes = 0;
    /**
     * Declared after TAG so that TAG is already set when the logger is created.
     */
    protected Logger logger = LoggerFactory.getLogger("09", TAG);

    public boolean deal() {
        // Success is signalled before the parameter check, so a waiting sender is released even
        // when the reply that follows is ERROR,2.
        notifyResult(true);
        if (checkParams()) {
            internalDeal();
        } else {
            logger.Log_e(prefix + cmd + " params error!");
            resultError(RESPONSE_ILLEGAL_ARGUMENT);
        }
        return true;
    }

    @Override
    public boolean send() {
        send(new Object[0]);
        return true;
    }

    public void send(Object... args) {
        StringBuilder params = new StringBuilder();
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                params.append(args[i]);
                if (i < args.length - 1) {
                    params.append(",");
                }
            }
        }
        // Example: cmd HBD with args 1 and 2 sends "+HBD:1,2"; with no args it sends "+HBD:".
        sendMessage(String.format("%s%s%s%s", "+", cmd, getRequestCmdSeparator(), params.toString()));
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean sendForResultByType(Object... args) {
        ThreadUtils.checkMainThread();
        isSendForResult = true;
        // send runs while this thread holds the monitor, so a notifyResult from another thread
        // cannot run until wait releases it, and the signal is not lost. If the wait times out,
        // the previous isSendSuccess value is returned.
        synchronized (this) {
            send(args);
            try {
                wait(10 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return isSendSuccess;
    }

    @SuppressWarnings("SameParameterValue")
    protected void notifyResult(boolean result) {
        if (isSendForResult) {
            synchronized (this) {
                isSendSuccess = result;
                notify();
            }
        }
    }

    public Context getContext() {
        return Utils.getApp().getApplicationContext();
    }

    public byte[] bytes(String message) {
        return message.getBytes();
    }

    public void sendMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            // Stored before sending so that an ack subclass can resend the exact same line.
            lastMessage = message;
            if (!McuProtocolSender.getInstance().send(cmd, message)) {
                if (isSendForResult) {
                    notifyResult(false);
                }
            }
        }
    }

    public void result(String message) {
        if (!TextUtils.isEmpty(message)) {
            // Replies always use ':' whatever getRequestCmdSeparator returns. For example,
            // resultOk on IGN sends "+IGN:OK" and resultError(2) sends "+IGN:ERROR,2".
            sendMessage(String.format("%s%s%s%s", "+", cmd, ":", message));
        }
    }

    public void resultError(int errorNo) {
        result(String.format("ERROR,%s", errorNo));
    }

    public void resultEmptyError() {
        resultError(RESPONSE_OTHER_ERROR);
    }

    public void resultOk() {
        result("OK");
    }

    public boolean checkParams() {
        return true;
    }

    protected String getRequestCmdSeparator() {
        return ":";
    }

    @Override
    public byte[] getResponse() {
        return new byte[0];
    }

    protected abstract void internalDeal();

    public abstract String[] parseParams(String message);
}

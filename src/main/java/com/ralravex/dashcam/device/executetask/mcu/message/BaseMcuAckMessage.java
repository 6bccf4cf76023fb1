/*
 * Handles acknowledgements for commands this side sent. An ack whose first parameter is ERROR, or
 * whose parameters fail checkParams, triggers a resend of lastMessage, and once the resend limit
 * is passed the next failing ack reports failure to a caller waiting in sendForResultByType. A
 * good ack resets the counter and falls through to the base deal, which reports success.
 */
package com.ralravex.dashcam.device.executetask.mcu.message;

import android.text.TextUtils;

import androidx.annotation.CallSuper;

import com.ralravex.dashcam.device.executetask.utils.command.CommandPrefix;
import com.ralravex.dashcam.device.executetask.utils.command.From;

@CommandPrefix("+ACK:")
@From(1)
public abstract class BaseMcuAckMessage extends BaseMcuMessage {

    @Override
    @CallSuper
    public boolean deal() {
        if (checkReSend() && !TextUtils.isEmpty(lastMessage)) {
            mResendTimes++;
            // The counter is raised before the test, so with a limit of 3 the first three failing
            // acks resend and the fourth gives up.
            if (mResendTimes > MAX_RESEND_TIMES) {
                notifySendFailed();
            } else {
                logger.Log_e("resend -> " + lastMessage);
                sendMessage(lastMessage);
            }
            return true;
        } else {
            mResendTimes = 0;
        }

        return super.deal();
    }

    private void notifySendFailed() {
        logger.Log_e(cmd + " resend is out of times!");
        logError();
        mResendTimes = 0;
        notifyResult(false);
    }

    private void logError() {
        if (params != null && params.length > 0) {
            logger.Log_e(String.format("%s%s,%s,%s", prefix, cmd, params[0], params.length > 1 ? params[1] : ""));
        }
    }

    @Override
    protected void internalDeal() {

    }

    @CallSuper
    protected boolean checkReSend() {
        if ((params != null && params.length > 0 && "ERROR".equals(params[0])) || !checkParams()) {
            return true;
        }
        return false;
    }

    @Override
    public String[] parseParams(String message) {
        // With no comma, position is -1 and the whole message is split; for a message ending in a
        // comma, split returns one empty string. Example: "X,OK,1" gives OK and 1.
        int position = message.indexOf(",");
        String paramsStr = "";
        if (message.length() > position && position != message.length() - 1) {
            paramsStr = message.substring(++position);
        }
        return paramsStr.split(",");
    }

}

/*
 * Entry point for incoming QMS data. Raw bytes or text are decoded with MessageParser under
 * protocol 2, and the result goes to TrackAirMessageDispatcher. Each byte arrival first resets
 * QmsDisconnectManager. Exceptions during dispatch are logged under id "02", and the byte path
 * then returns false.
 */
package com.ralravex.dashcam.device.executetask.qms;

import android.os.Message;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.IProtocolDistributeListener;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageDispatcher;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;

public class QmsMessageDispatcher implements IProtocolDistributeListener {
    private static final String TAG = "QmsMessageDispatcher";

    @Override
    public void onDistribution(byte[] value) {
        // The listener path always passes protocol type 2.
        this.onDistribution(value, 2);
    }

    public Boolean onDistribution(byte[] value, int protocolType) {
        // The reset happens before decoding, so data that fails to decode still counts as
        // activity.
        QmsDisconnectManager.getInstance().reset();
        BaseTrackAirMessage message = MessageParser.decode(2, value);

        Message innerPostMessage = null;
        try {
            if (message != null) {
                message.protocolType = protocolType;
                // Only protocol type 1 builds an Android Message with what set to 6; otherwise
                // null goes to the dispatcher, as does a message that failed to decode.
                if (protocolType == 1) {
                    innerPostMessage = Message.obtain();
                    innerPostMessage.what = 6;
                }
            }
            return TrackAirMessageDispatcher.INSTANCE.dispatcher(message, innerPostMessage);
        } catch (Exception e) {
            LoggerUtil.e("02", TAG, Utils.getStackTrace() + "\n" + LoggerUtil.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Text path for callers that supply their own Message; errors are logged and nothing is
     * returned.
     */
    public static void decode(String data, Message fctMessage) {
        BaseTrackAirMessage message = MessageParser.decode(2, data);
        try {
            TrackAirMessageDispatcher.INSTANCE.dispatcher(message, fctMessage);
        } catch (Exception e) {
            LoggerUtil.e("02", TAG, Utils.getStackTrace() + "\n" + LoggerUtil.getStackTraceString(e));
        }
    }

    private static class SingleHolder {
        private static final QmsMessageDispatcher INSTANCE = new QmsMessageDispatcher();
    }

    private QmsMessageDispatcher() {
    }

    public static QmsMessageDispatcher getInstance() {
        return QmsMessageDispatcher.SingleHolder.INSTANCE;
    }
}

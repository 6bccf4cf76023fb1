/*
 * Handles incoming calls and SMS for the tracker, and routes SMS text to the protocol dispatcher.
 * handleCall branches on MessageCFG's incoming-control byte. Control 4 answers or hangs up
 * according to the WLT white list, and every other value hangs up and may then reply with
 * location. handleSms applies a WLT and SOS filter before replying. dispatcherSms hands decoding
 * to an IO thread, trying the configured protocol dispatcher first and QMS second.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import android.os.Message;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.qms.QmsMessageDispatcher;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSOS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageWLT;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;

public class TrackAirCallAndSms implements IProtocolConfig.CallAndSms {
    private static final String TAG = "TrackAirCallAndSms";

    @Override
    public void handleCall(String number) {
        // Read once per call. Value 4 allows answering, values 1 to 3 choose the reply in the
        // switch below, and any other value just ends the call.
        byte control = MessageCFG.At.getIncomingControl();
        if (control == 4) {
            // disconnect the call if it is not from white list
            if (MessageWLT.At.isVoiceAnsweringEnable()) {
                if (MessageWLT.At.isInWhiteList(number)) {
                    LoggerUtil.i("F0",TAG, number + " is in white list, answer the call");
                    TelephonyAndSms.autoAnswerPhone(Utils.getApp());
                } else {
                    LoggerUtil.i("F0",TAG, number + " is not in white list, don't answer the call");
                    TelephonyAndSms.endPhone(Utils.getApp());
                }
            } else {
                LoggerUtil.i("F0",TAG, "WLT voice answering is disabled, answer the call " + number);
                TelephonyAndSms.autoAnswerPhone(Utils.getApp());
            }

        } else {
            // The call is ended before the white-list check, so even numbers that get no reply are
            // hung up on.
            TelephonyAndSms.endPhone(Utils.getApp());

            // The white list filters here only when location-by-call is enabled; otherwise every
            // caller gets the reply chosen by control.
            if (MessageWLT.At.isLocationByCallEnable()) {
                if (!MessageWLT.At.isInWhiteList(number)) {
                    LoggerUtil.i("F0",TAG, "WLT location by call is enabled, number " + number + " is not in white list");
                    return;
                }
            }

            LoggerUtil.i("F0",TAG, "WLT location by call is enabled, number " + number + " is in white list");

            // answer with LBC message
            switch (control) {
                // Example: control 1 sends an LBC, control 2 queues the async SMS reply with type
                // "LBC", and control 3 does both in that order.
                case 1:
                    PhoneStateManager.sendLBC(number);
                    break;
                case 2:
                    PhoneStateManager.asyncSendSmsForGoogleLinkResult("LBC", number);
                    break;
                case 3:
                    PhoneStateManager.sendLBC(number);
                    PhoneStateManager.asyncSendSmsForGoogleLinkResult("LBC", number);
                    break;
                // 0: do nothing
                default:
                    break;
            }
        }
    }

    @Override
    public void handleSms(String number) {
        // ignore the SMS when the white list is enabled and the number is neither in the white list nor an SOS number
        if (MessageWLT.At.isSmsEnable()&&!MessageWLT.At.isInWhiteList(number) && !MessageSOS.At.isInSOSNumberOrGateway(number)) {
            LoggerUtil.f("0604",TAG, "The number is not in the whitelist or not in the SOS, number=" + number);
            return;
        }

        // The reply type here is "LBS", not the "LBC" used for calls.
        PhoneStateManager.asyncSendSmsForGoogleLinkResult("LBS", number);
    }

    @Override
    public void dispatcherSms(String text, Message message){
        // Decoding runs on an IO thread, so this method returns before the message is handled.
        RxUtil.runOnIo(o -> {
            Boolean result = ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher().decode(text, message);
            // fall back to QMS only when the protocol dispatcher did not handle the message
            if (result!=null&&!result){
                QmsMessageDispatcher.decode(text, message);
            }
        });
    }
}

/*
 * Decides how the device reacts to an incoming call or SMS from a given number, using the call,
 * GMC and GMS settings and the AT_PWL whitelist. For a call, handleCall first answers or hangs up.
 * It then runs a separate, independent check that may queue a reply SMS tagged "LBC" through
 * PhoneStateManager. handleSms makes the same check with the GMS settings and the tag "LBS".
 * dispatcherSms passes the SMS text to the configured message dispatcher on an IO thread and logs
 * the decode result.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import android.os.Message;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CALL;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_GMC;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_GMS;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_PWL;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;

public class TrackAirProCallAndSms implements IProtocolConfig.CallAndSms {
    private static final String TAG = "TrackAirProCallAndSms";
    /**
     * A call is answered only if incoming calls are "1". When the number limit is also "1", the
     * caller must also be in the AT_PWL whitelist. In every other case the call is ended and the
     * reason is logged.
     */
    @Override
    public void handleCall(String phoneNum) {
        if("1".equals(AT_CALL.getIncomingCallStr())) {
            if("1".equals(AT_CALL.getIncomingCallNumberLimitStr())) {
                if(AT_PWL.isInWhiteList(phoneNum)){
                    acceptCall(phoneNum);
                } else {
                    TelephonyAndSms.endPhone(Utils.getApp());
                    LoggerUtil.i("0F", TAG, "handle CALL, number not in the white list, "+ phoneNum);
                }
            } else {
                acceptCall(phoneNum);
            }
        } else {
            TelephonyAndSms.endPhone(Utils.getApp());
            LoggerUtil.i("0F", TAG, "handleCall, CALL disable");
        }

        // This GMC check runs whether the call was answered or ended, so a rejected caller still
        // gets the "LBC" reply if GMC mode is "1" and either the number limit is off or the number
        // is whitelisted.
        if("1".equals(AT_GMC.getModeStr())){
            if("1".equals(AT_GMC.getLocationRequestNumberLimitStr())){
                if(AT_PWL.isInWhiteList(phoneNum)){
                    PhoneStateManager.asyncSendSmsForGoogleLinkResult("LBC", phoneNum);
                } else {
                    LoggerUtil.i("0F", TAG, "handle GMC, number not in the white list, "+ phoneNum);
                }
            } else {
                PhoneStateManager.asyncSendSmsForGoogleLinkResult("LBC", phoneNum);
            }
        } else {
            LoggerUtil.i("0F", TAG, "handleCall, GMC disable");
        }
    }

    /**
     * Answers the call through TelephonyAndSms. It then sends an LBC event through
     * PhoneStateManager only when AT_CALL's event message flag is set.
     */
    private void acceptCall(String phoneNum) {
        LoggerUtil.i("0F", TAG, "answer phone=" + phoneNum);
        TelephonyAndSms.autoAnswerPhone(Utils.getApp());
        if(AT_CALL.isEnableEventMsg()){
            PhoneStateManager.sendLBC(phoneNum);
        }else {
            LoggerUtil.i("0F", TAG, "CALL disable event msg");
        }
    }

    /**
     * Mirrors the GMC branch of handleCall with the GMS settings: mode "1" enables the "LBS"
     * reply, and a number limit of "1" restricts it to whitelisted numbers. Otherwise the request
     * is only logged.
     */
    @Override
    public void handleSms(String phoneNum) {
        if("1".equals(AT_GMS.getModeStr())){
            if("1".equals(AT_GMS.getLocationRequestNumberLimitStr())){
                if(AT_PWL.isInWhiteList(phoneNum)){
                    PhoneStateManager.asyncSendSmsForGoogleLinkResult("LBS", phoneNum);
                } else {
                    LoggerUtil.i("0F", TAG, "handle GMS, number not in the white list, "+ phoneNum);
                }
            } else {
                PhoneStateManager.asyncSendSmsForGoogleLinkResult("LBS", phoneNum);
            }
        } else {
            LoggerUtil.i("0F", TAG, "GMS disable");
        }
    }

    /**
     * Decoding runs inside RxUtil.runOnIo, so this method returns before the dispatcher has
     * processed the message.
     */
    @Override
    public void dispatcherSms(String msg, Message message) {
        RxUtil.runOnIo(o -> {
            LoggerUtil.i("0F", TAG, "dispatcher="+ProtocolControl.INSTANCE.CONFIG.getMessageDispatcher().decode(msg, message));
        });
    }
}

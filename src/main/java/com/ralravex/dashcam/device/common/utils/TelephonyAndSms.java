/*
 * Static wrappers for SIM, network, call and SMS operations. The network queries and getSimIccId
 * get their system services from the application context, while hasSimCard and autoAnswerPhone use
 * the context passed in. Placing and ending calls is handed to the Telephony class, and SMS goes
 * through the default SmsManager.
 */
package com.ralravex.dashcam.device.common.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.systemapi.Telephony;

import java.util.ArrayList;
import java.util.List;

/*电话相关*/
public class TelephonyAndSms {
    private static final String TAG = "TelephonyAndSms";

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) Utils.getApp()
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Only the absent and unknown SIM states count as no card; every other state, including
     * PIN-locked, returns true.
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        boolean result = true;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
        }
        return result;
    }

    public static int getDataNetworkState() {
        // Returns one of the TelephonyManager DATA_* state constants.
        return getTelephonyManager().getDataState();
    }

    public static boolean isNetworkRoaming() {
        return getTelephonyManager().isNetworkRoaming();
    }

    public static String getNetworkOperator() {
        return getTelephonyManager().getNetworkOperator();
    }

    /**
     * Returns the ICC IDs of the first two active subscriptions joined by a comma when two or more
     * are active, the first one's ID when only one is active, and an empty string when none are.
     */
    public static String getSimIccId() {
        SubscriptionManager subscriptionManager = (SubscriptionManager) Utils.getApp().getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
        int simNumber = subscriptionManager.getActiveSubscriptionInfoCount();
        String iccIds = "";
        if (simNumber > 0) {
            if (simNumber > 1) {
                iccIds = subscriptionInfos.get(0).getIccId()
                        + "," + subscriptionInfos.get(1).getIccId();
            } else {
                for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                    iccIds = subscriptionInfo.getIccId();
                    break;
                }
            }
        }
        return iccIds;
    }

    public static void autoAnswerPhone(Context context) {
        LoggerUtil.i("06", TAG, "autoAnswerPhone");
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // Answers the call that is ringing now through the telecom service.
        telecomManager.acceptRingingCall();
    }

    public static void endPhone(Context context) {
        Telephony.endPhone(context);
    }

    /**
     * phone call
     *
     * @param phoneNumber the phone number
     */
    public static void callPhone(Context context, String phoneNumber) {
        Telephony.callPhone(context, phoneNumber);
        // Logged after the call request has been handed to Telephony.
        LoggerUtil.i("06", TAG, "callPhone, number=" + phoneNumber);
    }

    /**
     * The same sentPI and deliveryPI go with every part, so their callbacks cannot tell the parts
     * apart.
     */
    public static void sendSms(String phone, String message, PendingIntent sentPI, PendingIntent deliveryPI) {
        SmsManager sms = SmsManager.getDefault();
        ArrayList<String> divide = sms.divideMessage(message); //因为一条短信有字数限制，因此要将长短信拆分
        for (int i = 0; i < divide.size(); i++) {   //因为前面将短信拆分了，因此要做一次循环全部发送出去
            sms.sendTextMessage(phone, null, divide.get(i), sentPI, deliveryPI);
        }
    }
}

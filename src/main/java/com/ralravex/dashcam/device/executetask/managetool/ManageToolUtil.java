/*
 * Checks the password carried in an incoming AT command string and records the outcome in one
 * static field, which isFromQMS and isPasswordError read later. ManageToolMessageFactory relies on
 * isFromQMS to route some commands. The field starts as UNKNOWN, and each completed call to
 * checkMessagePassword overwrites it, so it reflects the most recent check.
 */
package com.ralravex.dashcam.device.executetask.managetool;

import android.text.TextUtils;

import androidx.annotation.IntDef;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.qms.QmsCheckPwd;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirCheckPwd;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProCheckPwd;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ManageToolUtil {


    public static final String PASSWORD_ERROR = "Password error\r\n";
    private static final String TAG = "ManageToolUtil";

    public static boolean isFromQMS() {
        return CURRENT_CHECK_RESULT == CheckPwdResult.QMS_MT;
    }

    public static boolean isPasswordError() {
        return CURRENT_CHECK_RESULT == CheckPwdResult.PWD_ERROR;
    }
    private static int CURRENT_CHECK_RESULT = CheckPwdResult.UNKNOWN;

    /**
     * Source retention: the annotation only lets lint check int arguments at compile time; at run
     * time these are plain ints.
     */
    @IntDef({CheckPwdResult.TA_MT, CheckPwdResult.QMS_MT, CheckPwdResult.PWD_ERROR, CheckPwdResult.UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CheckPwdResult {
        int TA_MT = 1;
        int QMS_MT = 0;
        int PWD_ERROR = -1;
        int UNKNOWN = -2;

    }

    public static int checkMessagePassword(String protocolStr) {
        // Exact, case-sensitive match: the protocol-version query is accepted as QMS without any
        // password.
        if ("AT+QPROTVER?".equals(protocolStr)) {
            CURRENT_CHECK_RESULT = CheckPwdResult.QMS_MT;
            return CheckPwdResult.QMS_MT;
        }
        return checkPassword(protocolStr, getMessagePassword(protocolStr));
    }

    /**
     * Returns the text from two characters after the first ? up to, but not including, the last
     * character. For a 12-character string with ? at index 7, this is substring(9, 11). If ? is
     * the second-to-last character, the start passes the end and substring throws, so the method
     * logs and returns an empty string. A ? at index 0, a ? at the end, or no ? at all also gives
     * an empty string.
     */
    private static String getMessagePassword(String protocolStr) {
        if (!TextUtils.isEmpty(protocolStr)) {
            int questionIndex = protocolStr.indexOf("?");
            if (questionIndex > 0 && questionIndex < protocolStr.length() - 1) {
                try {
                    protocolStr = protocolStr.substring(questionIndex + 1 + 1, protocolStr.length() - 1);
                    return protocolStr;
                } catch (Exception e) {
                    LoggerUtil.e("09", TAG, "protocol str=" + protocolStr + ", error=" + LoggerUtil.getStackTraceString(e));
                }

            }
        }
        return "";
    }

    private static int checkPassword(String protocolStr, String pwd) {

        // QMS is checked first, so a password valid for both is recorded as QMS. The TrackAir
        // check uses the Pro checker only when ProtocolControl reports TrackAir Pro. An empty
        // password passes only for AT+CPIN?, ignoring case.
        String[] pwds = {pwd};
        if (TextUtils.isEmpty(pwd)) {
            if ("AT+CPIN?".equalsIgnoreCase(protocolStr)) {
                CURRENT_CHECK_RESULT = CheckPwdResult.TA_MT;
                return CheckPwdResult.TA_MT;
            } else {
                CURRENT_CHECK_RESULT = CheckPwdResult.PWD_ERROR;
                return CheckPwdResult.PWD_ERROR;
            }
        } else if (QmsCheckPwd.getInstance().checkPwd(pwds)) {
            CURRENT_CHECK_RESULT = CheckPwdResult.QMS_MT;
            return CheckPwdResult.QMS_MT;
        } else if ((!ProtocolControl.INSTANCE.isTrackAirPro() && TrackAirCheckPwd.getInstance().checkPwd(pwds)) || (ProtocolControl.INSTANCE.isTrackAirPro() && TrackAirProCheckPwd.getInstance().checkPwd(pwds))) {
            CURRENT_CHECK_RESULT = CheckPwdResult.TA_MT;
            return CheckPwdResult.TA_MT;
        } else {
            CURRENT_CHECK_RESULT = CheckPwdResult.PWD_ERROR;
            return CheckPwdResult.PWD_ERROR;
        }
    }

}

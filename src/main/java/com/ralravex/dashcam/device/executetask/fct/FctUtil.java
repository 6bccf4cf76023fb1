/*
 * Switches factory test mode on and off, and decides whether an incoming protocol line is a test
 * command. switchFctProcessor records the mode and persists an entered flag that this code only
 * ever sets to true. It also attaches or removes a serial-port listener that logs traffic.
 * isProtocolFromFCT answers true only while the mode is on.
 */
package com.ralravex.dashcam.device.executetask.fct;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.data.VariableSharing;
import com.ralravex.dashcam.device.communication.BaseCommunicator;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.serialport.SerialPortMessageService;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandlerFactory;

import java.util.Locale;

public class FctUtil {
    private static final String KEY_IS_ENTERED_FACTORY_MODE = "KEY_IS_ENTERED_FACTORY_MODE";

    /**
     * Passing false does not clear the persisted flag, so isEnteredFactoryMode stays true once any
     * entry has happened.
     */
    public static void switchFctProcessor(boolean open) {
        if (open) {
            DefMMKV.instance().save(KEY_IS_ENTERED_FACTORY_MODE, true);
        }

        VariableSharing.setFctMode(open);

        SerialPortMessageService serialPortMessageService = CommunicationManager.getInstance(Utils.getApp()).getSerialPortMessageService();
        if (serialPortMessageService != null) {
            // Passing null removes the logging listener when the mode is closed.
            serialPortMessageService.setReadWriteListener(open ? new BaseCommunicator.OnReadWriteListener() {
                @Override
                public void onRead(byte[] bytes, int len) {
                    String str1 = new String(bytes, 0, len);
                    LoggerUtil.i("060F", "SerialPort", "read=" + str1);
                }

                @Override
                public void onWrite(byte[] bytes) {
                    String str = new String(bytes);
                    LoggerUtil.w("060F", "SerialPort", "write=" + str);
                }
            } : null);
        }
    }

    public static boolean isEnteredFactoryMode() {
        return DefMMKV.instance().get(KEY_IS_ENTERED_FACTORY_MODE, false);
    }

    public static boolean isFctMode() {
        return VariableSharing.isFctMode();
    }

    /**
     * The line must end with a two-character terminator, which is cut off first. Example:
     * "AT+QFWOP?\r\n" has no equals sign, so it splits at the question mark with empty params and
     * checks AT+QFWOP. "AT+QFCT=a,b\r\n" is accepted only if DQAHandlerFactory accepts a and b.
     */
    public static boolean isProtocolFromFCT(String protocolStr) {
        if (isFctMode() && !TextUtils.isEmpty(protocolStr)) {
            protocolStr = protocolStr.substring(0, protocolStr.length() - 2);

            String cmd = "";
            String params = "";
            int equalIndex = protocolStr.indexOf(FctProtocolConstants.EQUAL_MASK);
            // An equals sign at index 0 does not count, and the line then goes on to the
            // question-mark check.
            if (equalIndex > 0) {
                params = "";
                if (equalIndex < protocolStr.length() - 1) {
                    params = protocolStr.substring(equalIndex + 1);
                }
                cmd = protocolStr.substring(0, equalIndex);
            } else if (protocolStr.contains("?")) {
                params = "";
                int index = protocolStr.indexOf("?");
                if (index < protocolStr.length() - 1) {
                    params = protocolStr.substring(index + 1);
                }
                cmd = protocolStr.substring(0, index);
            } else {
                cmd = protocolStr;
            }

            cmd = cmd.toUpperCase(Locale.ROOT);

            if (FctProtocolConstants.CMD_QFCT.equals(cmd)) {
                if (!TextUtils.isEmpty(params) && intercept(params)) {
                    return FctMessageFactory.isFctMessage(cmd);
                }
            } else {
                return FctMessageFactory.isFctMessage(cmd);
            }
        }

        return false;
    }

    private static boolean intercept(String params) {
        String cmd = params;
        String subCmd = "";
        if (params.contains(",")) {
            // The -1 limit keeps trailing empty strings, so "x," still yields two elements and
            // split[1] exists. Only the first two parts are used.
            String[] split = params.split(",", -1);
            cmd = split[0];
            subCmd = split[1];
        }
        return DQAHandlerFactory.isDQACmd(cmd, subCmd);
    }
}

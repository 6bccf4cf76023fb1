/*
 * Receives raw manage-tool bytes, turns them into text and routes each line. Lines starting with
 * "AT@" are split into a command and parameters, and a handler is looked up in
 * ManageToolProMessageFactory. A handler that is found is sent at once on the calling thread.
 * Anything else is handed to TrackAirProMessageDispatcher on an IO thread, together with an
 * android Message whose what is 3 and whose obj is the sender given to the constructor. It is
 * logged as unknown only when that decoder also returns false.
 */
package com.ralravex.dashcam.device.executetask.managetoolpro;

import android.os.Message;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.communication.IProtocolDistributeListener;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.managetool.message.BaseManageToolMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProMessageDispatcher;

/**
 * @Description: 配置工具业务消息分发器
 */
public class ManageToolProMessageDispatcher implements IProtocolDistributeListener {
    private final static String TAG = "ManageToolMessageProDispatcher";

    private final IProtocolSender mProtocolSender;

    public ManageToolProMessageDispatcher(IProtocolSender protocolSender) {
        this.mProtocolSender = protocolSender;
    }

    @Override
    public void onDistribution(byte[] data) {
        // The String constructor without a charset decodes with the platform default charset.
        String message = new String(data);
        LoggerUtil.e("08", TAG, "receive -> " + message, false);

        // Only one trailing "\r\n" is removed; a lone "\n" or a doubled CRLF is left in place.
        if (message.endsWith("\r\n")) {
            message = message.substring(0, message.length() - 2);
        }
        BaseManageToolMessage baseManageToolMessage = decode(message);
        if (baseManageToolMessage != null) {
            baseManageToolMessage.send();
        } else {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = mProtocolSender;
            // A copy is needed because message is reassigned above, so the lambda cannot capture
            // it directly.
            String finalMessage = message;
            RxUtil.runOnIo(o -> {
                if (!TrackAirProMessageDispatcher.INSTANCE.decode(finalMessage, msg)) {
                    LoggerUtil.e("08", TAG, "UNKNOWN Protocal -> " + finalMessage, true);
                }
            });
        }
    }

    /**
     * 解析命令
     * <p>
     * AT@PROBE?
     * <p>
     * AT@APPVER=lv
     *
     * @param message 命令
     */
    public BaseManageToolMessage decode(String message) {
        // The prefix test ignores case, so "at@probe?" passes. The command text keeps its case,
        // and the factory then matches it without regard to case.
        if (message != null && message.toUpperCase().startsWith("AT@")) {
            // A "?" is searched first and wins even when an "=" comes earlier. Because the text
            // starts with "AT@", a "?" can never be at index 0, so index < 1 means that no "?" was
            // found.
            int index = message.indexOf("?");
            if (index < 1) {
                index = message.indexOf("=");
            }
            // 无参数分隔符时整段作为命令
            if (index < 0) {
                index = message.length();
            }

            // Example: "AT@FTP=2,10$" gives index 6, cmd "FTP" and params "2,10$". "AT@PROBE?"
            // gives index 8, cmd "PROBE" and params "".
            String cmd = message.substring(3, index);
            String params = "";
            // When there is no separator, index equals the length, so params stays "".
            if (message.length() > index) {
                params = message.substring(index + 1);
            }

            BaseManageToolMessage msg = ManageToolProMessageFactory.get("AT@", cmd);
            if (msg != null) {
                msg.prefix = "AT@";
                msg.cmd = cmd;
                // "".split(",") yields one empty element, so handlers always see a non-empty
                // array. The factory returns a cached instance, so these fields are overwritten on
                // that one shared object for each line.
                msg.params = params.split(",");
            }
            return msg;
        } else {
            LoggerUtil.e("08", TAG, "---decode---other UNKNOWN cmd = " + message);
            return null;
        }
    }
}

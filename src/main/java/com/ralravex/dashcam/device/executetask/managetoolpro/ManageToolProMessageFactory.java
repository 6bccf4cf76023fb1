/*
 * Maps a head plus command to a handler, creating it on first use and reusing it afterwards. Only
 * a key equal to "AT@PROBE", ignoring case, produces a handler (a MessageProbe.At). Every other
 * key returns null, is not cached, and is looked up again on each call.
 */
package com.ralravex.dashcam.device.executetask.managetoolpro;

import com.ralravex.dashcam.device.executetask.managetool.message.BaseManageToolMessage;
import com.ralravex.dashcam.device.executetask.managetoolpro.message.MessageProbe;

import java.util.concurrent.ConcurrentHashMap;

public class ManageToolProMessageFactory {
    /**
     * Keys are the exact concatenation of head and cmd, so "AT@probe" and "AT@PROBE" are stored as
     * two separate instances.
     */
    private final static ConcurrentHashMap<String, BaseManageToolMessage> MSG_MAP = new ConcurrentHashMap<>();

    private static BaseManageToolMessage getMessage(String ptc, String head, String cmd) {
        BaseManageToolMessage msg = null;
        if (ptc.equalsIgnoreCase("AT@PROBE")) {
            msg = new MessageProbe.At();
        }

        return msg;
    }

    /**
     * The cast to T is unchecked, so the caller's target type is not verified. A null head or cmd
     * is treated as "".
     */
    public static <T extends BaseManageToolMessage> T get(String head, String cmd) {
        if (head == null) {
            head = "";
        }
        if (cmd == null) {
            cmd = "";
        }
        String ptc = head + cmd;
        BaseManageToolMessage msg = MSG_MAP.get(ptc);
        if (msg == null) {
            msg = getMessage(ptc, head, cmd);
            if (msg != null) {
                MSG_MAP.put(ptc, msg);
            }
        }
        return (T) msg;
    }
}

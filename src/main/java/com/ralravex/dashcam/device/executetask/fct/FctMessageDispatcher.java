/*
 * Turns each frame from the protocol layer into an AT-style test command, gets a handler for it
 * from FctMessageFactory and replies through the same sender. Bytes arrive in onDistribution and
 * become a string. decode cuts off the two-character terminator, and decodeInternal splits the
 * rest into prefix, command and parameters. The handler's deal and isNeedOk results then decide
 * whether OK, ERROR or nothing goes back.
 */
package com.ralravex.dashcam.device.executetask.fct;

import static com.ralravex.dashcam.device.executetask.fct.FctProtocolConstants.*;

import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.communication.IProtocolDistributeListener;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.util.Locale;

public class FctMessageDispatcher implements IProtocolDistributeListener {
    private final String TAG = this.getClass().getSimpleName();
    protected Logger logger = LoggerFactory.getLogger("08", TAG);
    /**
     * May be null; send then drops every reply without sending anything.
     */
    private final IProtocolSender mProtocolSender;

    public FctMessageDispatcher(IProtocolSender protocolSender) {
        mProtocolSender = protocolSender;
    }

    @Override
    public void onDistribution(byte[] bytes) {
        String cmd = new String(bytes);

        decode(cmd);
    }

    /**
     * Returns true in every path, so the outcome shows only in the reply. An unknown command (null
     * handler) still gets OK. A handler whose deal returns false, or whose isNeedOk returns false,
     * gets no reply from here.
     */
    public boolean decode(String cmd) {
        boolean isValid;
        boolean isCommandCompleted;

        // strip the trailing "\r\n"
        cmd = cmd.substring(0, cmd.length() - 2);

        // The substring above runs outside this try, so input shorter than two characters throws
        // to the caller instead of producing ERROR.
        try {
            BaseFctMessage message = decodeInternal(cmd);
            isValid = true;
            isCommandCompleted = true;
            if (message != null) {
                isValid = message.deal();
                isCommandCompleted = message.isNeedOk();
            }

            if (isCommandCompleted && isValid) {
                send(CMD_OK);
            }
        } catch (Exception e) {
            e.printStackTrace();

            send(CMD_ERROR);
        }

        return true;
    }

    private void send(String str) {
        if (mProtocolSender != null) {
            mProtocolSender.sendProtocol(str.getBytes());
        }
    }

    private BaseFctMessage decodeInternal(String str) {
        String prefix, realCmd, params;

        // Example: "AT+QFWOP=1,2" gives index 8, realCmd WOP and params "1,2". The prefix match
        // ignores case, and realCmd is uppercased below. "AT+QFCT" also lands here, with realCmd
        // CT.
        if (str.toUpperCase().startsWith("AT+QF")) {
            int index = str.indexOf(FctProtocolConstants.EQUAL_MASK);
            if (index < 0) {
                index = str.length();
            }
            prefix = PREFIX_AT_QF;
            realCmd = str.substring(prefix.length(), index);
            if (str.length() > index) {
                params = str.substring(index + 1);
            } else {
                params = "";
            }
        } else if (str.toUpperCase().startsWith(PREFIX_AT_UART)) {
            int index1 = str.indexOf(FctProtocolConstants.EQUAL_MASK);
            if (index1 < 0) {
                index1 = str.length();
            }
            prefix = PREFIX_AT_UART;
            realCmd = str.substring(prefix.length(), index1);
            if (str.length() > index1) {
                params = str.substring(index1 + 1);
            } else {
                params = "";
            }
        } else if (str.toUpperCase().equals("AT")) {
            prefix = "";
            realCmd = str.substring(prefix.length());
            params = "";
        } else {
            logger.Log_e(TAG, "---decode---other UNKNOWN cmd = " + str);
            return null;
        }

        String upperCaseCmd = realCmd.toUpperCase(Locale.ROOT);
        String upperCasePrefix = prefix.toUpperCase();
        BaseFctMessage message = FctMessageFactory.get(upperCasePrefix, upperCaseCmd);
        if (message != null) {
            message.prefix = upperCasePrefix;
            message.cmd = upperCaseCmd;
            // String.split drops trailing empty strings, and empty params give a one-element array
            // holding an empty string. These fields are written onto an instance the factory
            // caches and hands out again later.
            message.params = params.split(PARAMS_SEPARATOR);
        }
        return message;
    }

}

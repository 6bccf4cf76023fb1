/*
 * Maps an AT command, given as a prefix and a command, to a handler object that builds its reply,
 * and caches one handler per key so later lookups return the same instance. get joins prefix and
 * cmd and derives the cache key. Only on a cache miss does it walk getMessage's chain of string
 * tests. For GTUPC, GTUPD and GTRTO, the choice between the QMS handler and the TrackAir handler
 * depends on ManageToolUtil.isFromQMS, the result of the last password check. That check must
 * therefore run before get for those commands to reach the QMS handler.
 */
package com.ralravex.dashcam.device.executetask.managetool;

import com.ralravex.dashcam.device.executetask.fct.message.mt8665.MessageVER;
import com.ralravex.dashcam.device.executetask.managetool.message.BaseManageToolMessage;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageADB;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageAPN;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageBuf;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageCCID;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageCGSN;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageCIMI;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageCLCK;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageCPIN;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageCPWD;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageCSQ;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageCSUB;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageDSS;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageDSSReport;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageESLP;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageIDVER;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageLOG;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageLicense;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageLicenseUrl;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageMCUCMD;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageNFC;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageNMEALOG;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageProtocol;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageQFCT;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageQLPWD;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageQMS;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageQPI;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageQPROTVER;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageSIMCODE;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageStatus;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageTrackAir;
import com.ralravex.dashcam.device.executetask.managetool.message.MessageUARTLOG;
import com.ralravex.dashcam.device.executetask.managetoolpro.message.MessageFTP;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.MessageQLCANINFO;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.MessageQLCANRSP;

import java.util.concurrent.ConcurrentHashMap;

public class ManageToolMessageFactory {

    /**
     * Cache from key to handler. Entries are never removed, so each key keeps one shared handler,
     * and any state a handler holds carries over between calls for that key.
     */
    private static final ConcurrentHashMap<String, BaseManageToolMessage> MSG_MAP = new ConcurrentHashMap<>();

    /**
     * Returns the first match in order, or null. Most tests compare the whole joined string,
     * ignoring case. The CPIN, QLCANINFO and QLCANRSP tests use case-sensitive startsWith, so
     * AT+CPIN followed by any suffix reaches the CPIN handler, while lowercase at+cpin matches
     * nothing.
     */
    private static BaseManageToolMessage getMessage(String prefixWithCmd, String prefix, String cmd) {
        if (prefixWithCmd.equalsIgnoreCase("AT+ESLP")) {
            return new MessageESLP.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+BUF")) {
            return new MessageBuf.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+NFC")) {
            return new MessageNFC.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+ADB")) {
            return new MessageADB.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+APN")) {
            return new MessageAPN.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+DSS")) {
            return new MessageDSS.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+QPI")) {
            return new MessageQPI.At();
        } else if (prefix.equalsIgnoreCase("log")) {
            return new MessageLOG.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+NMEALOG")) {
            return new MessageNMEALOG.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+QLPWD")) {
            return new MessageQLPWD.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+PROTOCOL")) {
            return new MessageProtocol.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+FTP")) {
            return new MessageFTP.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+CGSN")) {
            return new MessageCGSN.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+CCID")) {
            return new MessageCCID.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+LICENSEURL")) {
            return new MessageLicenseUrl.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+LICENSE")) {
            return new MessageLicense.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+DSSREPORT")) {
            return new MessageDSSReport();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+CIMI")) {
            return new MessageCIMI.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+SIMCODE")) {
            return new MessageSIMCODE.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+STATUS")) {
            return new MessageStatus.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+CSQ")) {
            return new MessageCSQ.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+CLCK")) {
            return new MessageCLCK.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+CPWD")) {
            return new MessageCPWD.At();
        } else if (prefixWithCmd.startsWith("AT+CPIN")) {
            return new MessageCPIN.At();
        } else if (prefixWithCmd.startsWith("AT+QLCANINFO")) {
            return new MessageQLCANINFO();
        } else if (prefixWithCmd.startsWith("AT+QLCANRSP")) {
            return new MessageQLCANRSP();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+MCUCMD")) {
            return new MessageMCUCMD.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+IDVER")) {
            return new MessageIDVER.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+QFCT")) {
            return new MessageQFCT.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+CSUB")) {
            return new MessageCSUB.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+QPROTVER?")) {
            return new MessageQPROTVER.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+UARTLOG")) {
            return new MessageUARTLOG.At();
        } else if (prefixWithCmd.equalsIgnoreCase("AT+QFVER")) {
            return new MessageVER.At();
        }else if (prefixWithCmd.equalsIgnoreCase("AT+GTDMS") || (prefixWithCmd.equalsIgnoreCase("AT+GTUPC") && ManageToolUtil.isFromQMS())
                || (prefixWithCmd.equalsIgnoreCase("AT+GTUPD") && ManageToolUtil.isFromQMS()) || (prefixWithCmd.equalsIgnoreCase("AT+GTRTO") && ManageToolUtil.isFromQMS())) {
            return new MessageQMS.At();
        } else if (prefix.equalsIgnoreCase("AT+GT")) {
            return new MessageTrackAir.At();
        }
        // No handler: get returns null and caches nothing, so the chain runs again on the next
        // call.
        return null;
    }

    /**
     * Returns the cached or newly built handler cast to the caller's type T. The cast is
     * unchecked, so a caller expecting the wrong subclass gets a ClassCastException at its own
     * assignment. A null prefix or cmd counts as an empty string.
     */
    public static <T extends BaseManageToolMessage> T get(String prefix, String cmd) {
        if (prefix == null) {
            prefix = "";
        }

        if (cmd == null) {
            cmd = "";
        }
        String prefixWithCmd = prefix + cmd;
        // The three commands whose handler depends on QMS get a separate key, so both handlers can
        // sit in the cache side by side. From a QMS sender, AT+GT plus UPC maps to key
        // AT+GTUPC#QMS and the QMS handler; from any other sender it maps to AT+GTUPC and the
        // TrackAir handler. The regex ignores case, like getMessage's tests.
        String key = prefixWithCmd.matches("(?i)AT\\+GT(UPC|UPD|RTO)") && ManageToolUtil.isFromQMS()
                ? prefixWithCmd + "#QMS" : prefixWithCmd;
        BaseManageToolMessage atAtMessage = MSG_MAP.get(key);
        if (atAtMessage == null) {
            atAtMessage = getMessage(prefixWithCmd, prefix, cmd);
            if (atAtMessage == null) {
                return null;
            }
            MSG_MAP.put(key, atAtMessage);
        }
        return (T) atAtMessage;
    }

}

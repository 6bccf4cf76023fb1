/*
 * Maps a message prefix and suffix to a QMS message object. get joins the two parts into a key.
 * For the prefixes AT+GT, +SACK and +SACK:GT, it caches in MSG_MAP the instances whose
 * isCacheInstance is true, using double-checked locking on the class so each key stores at most
 * one instance. Other prefixes get a new object on every call. getMessage compares the key, or for
 * acks the prefix alone, with a fixed list and returns null for anything else. getACK, getResp,
 * getRespUPD and getRespUPC are shortcuts that fix the prefix.
 */
package com.ralravex.dashcam.device.executetask.qms;

import com.ralravex.dashcam.device.executetask.qms.message.QmsSAck;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPC;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPD;
import com.ralravex.dashcam.device.executetask.qms.message.resp.QmsRespDMR;
import com.ralravex.dashcam.device.executetask.qms.message.resp.QmsRespEUC;
import com.ralravex.dashcam.device.executetask.qms.message.resp.QmsRespEUD;
import com.ralravex.dashcam.device.executetask.qms.message.resp.QmsRespUPC;
import com.ralravex.dashcam.device.executetask.qms.message.resp.QmsRespUPD;
import com.ralravex.dashcam.device.executetask.trackair.IRespUPC;
import com.ralravex.dashcam.device.executetask.trackair.IRespUPD;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseAckMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryALS;

import java.util.concurrent.ConcurrentHashMap;

public final class QmsMessageFactory {

    private static final ConcurrentHashMap<String, BaseTrackAirMessage> MSG_MAP = new ConcurrentHashMap<>();

    /**
     * Checks run in order and the first match wins. "+ACK:GTRTO" is tested before the general
     * "+ACK:GT" prefix, and both produce a BaseAckMessage carrying the suffix.
     */
    private static BaseTrackAirMessage getMessage(String logStr, String preStr, String suffixStr) {
        if ("AT+GTDMS".equals(logStr)) {
            return new QmsDMS.At();
        } else if ("AT+GTUPC".equals(logStr)) {
            return new QmsUPC.At();
        } else if ("AT+GTUPD".equals(logStr)) {
            return new QmsUPD.At();
        } else if ("AT+GTRTO".equals(logStr)) {
            return new MessageRTO.At();
        } else if ("+ACK:GTRTO".equals(logStr)) {
            return new BaseAckMessage().withCmd(suffixStr);
        } else if ("+SACK".equals(logStr)) {
            // Reached with key "+SACK", for example from get("+SACK", null), because the null
            // suffix becomes an empty string.
            return new QmsSAck();
        } else if ("+ACK:GT".equals(preStr)) {
            return new BaseAckMessage().withCmd(suffixStr);
        } else if ("+RESP:GTDMR".equals(logStr)) {
            return new QmsRespDMR().withCmd(suffixStr);
        } else if ("+RESP:GTUPD".equals(logStr)) {
            return new QmsRespUPD().withCmd(suffixStr);
        } else if ("+RESP:GTEUD".equals(logStr)) {
            return new QmsRespEUD().withCmd(suffixStr);
        } else if ("+RESP:GTUPC".equals(logStr)) {
            return new QmsRespUPC().withCmd(suffixStr);
        } else if ("+RESP:GTEUC".equals(logStr)) {
            return new QmsRespEUC().withCmd(suffixStr);
        } else if ("+RESP:GTALS".equals(logStr)) {
            return new RespQueryALS().withCmd(suffixStr);
        }
        return null;
    }


    public static <T extends BaseTrackAirMessage> T getACK(String suffixStr) {
        // Acks are built fresh every time, because "+ACK:GT" is not a caching prefix.
        return (T) QmsMessageFactory.get("+ACK:GT", suffixStr);
    }


    public static IRespUPD getRespUPD() {
        if (QmsDMS.At.isHexFormat()) {
            return (IRespUPD) QmsMessageFactory.getMessage(null, "+HEX", "UPD");
        }
        String suffixStr = "UPD";
        // Any extended report value other than "0" switches UPD to EUD, so the key becomes
        // "+RESP:GTEUD" and a QmsRespEUD is returned.
        if (!"0".equals(QmsUPD.At.getExtendStatusReportStr())) {
            suffixStr = "EUD";
        }
        return (IRespUPD) getResp(suffixStr);
    }

    public static IRespUPC getRespUPC() {
        if (QmsDMS.At.isHexFormat()) {
            return (IRespUPC) QmsMessageFactory.getMessage(null, "+HEX", "UPC");
        }
        String suffixStr = "UPC";

        // Same rule as getRespUPD: any value other than "0" switches UPC to EUC, which yields a
        // QmsRespEUC.
        if (!"0".equals(QmsUPC.At.getExtendStatusReportStr())) {
            suffixStr = "EUC";
        }

        return (IRespUPC) getResp(suffixStr);
    }


    @SuppressWarnings({"unchecked", "all"})
    public static <T extends BaseTrackAirMessage> T get(String preStr, String suffixStr) {
        // Null parts become empty strings, so concat does not fail and the key is just the other
        // part.
        if (preStr == null) {
            preStr = "";
        }
        if (suffixStr == null) {
            suffixStr = "";
        }
        String logStr = preStr.concat(suffixStr);

        BaseTrackAirMessage message;
        // Only these prefixes are cached; for example, get("AT+GT", "DMS") uses the key
        // "AT+GTDMS".
        if ("AT+GT".equals(preStr) || "+SACK".equals(preStr) || "+SACK:GT".equals(preStr)) {
            message = MSG_MAP.get(logStr);

            if (message == null) {
                synchronized (QmsMessageFactory.class) {
                    // The map is read again under the lock so that two threads racing on first use
                    // do not both build and store an instance.
                    message = MSG_MAP.get(logStr);

                    if (message == null) {
                        message = QmsMessageFactory.getMessage(logStr, preStr, suffixStr);
                        if (message == null) {
                            // Unknown keys are not stored, so they are looked up again on every
                            // call.
                            return null;
                        }
                        // Messages that opt out of caching are returned, but a new one is built
                        // the next time.
                        if (message.isCacheInstance()) {
                            MSG_MAP.put(logStr, message);
                        }
                    }
                }
            }
        } else {
            message = QmsMessageFactory.getMessage(logStr, preStr, suffixStr);
        }

        if (message != null) {
            // Protocol type 2 is written on every returned object, including cached shared
            // instances, each time they are fetched.
            message.protocolType = 2;
        }
        return (T) message;
    }

    public static <T extends BaseTrackAirMessage> T getResp(String suffixStr) {
        // Responses use the "+RESP:GT" prefix, which is never cached, so each call builds a new
        // response.
        return get("+RESP:GT", suffixStr);
    }

    private QmsMessageFactory() {
    }
}

/*
 * Decides, report by report, whether a tracker event is sent, then hands it to
 * ProtocolControl.INSTANCE.REPORT. Gated reports follow one precedence: a non-null per-event flag
 * from MessageRMD.At wins, and only when it is null does the CFG event mask from ProtocolControl
 * decide. isSendEvent applies the same rule to any event sent by name. PDP, MPN, MPF, BTC, STC,
 * BPL and STT are forwarded without any check, and PNA is sent at most once per class load through
 * a static flag. The ignition path also posts a camera media event before making the report
 * decision.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRMD;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;

public final class CFG_RMD_EventMaskControl {
    private static final String TAG = "CFG_RMD_EventMask";

    private CFG_RMD_EventMaskControl() {
    }

    /**
     * Set on the first sendPNA call and never cleared in this class, so every later call does
     * nothing.
     */
    private static boolean mIsSendPNA;

    /**
     * When isAuto is true, both masks are skipped and RTL is always sent. Otherwise the RMD flag
     * decides when it is set, and the CFG flag decides when it is null.
     */
    public static void sendRTL(boolean isAuto) {
        if (isAuto) {
            ProtocolControl.INSTANCE.REPORT.sendRTL();
        } else {
            // This is a Boolean, not a boolean, because null means the RMD setting gives no answer
            // for this event, which routes the decision to the CFG mask.
            Boolean isReportRTL = MessageRMD.At.isReportRTL();
            if (isReportRTL == null) {
                if (ProtocolControl.get(IProtocolConfig.CFG.class).isReportRespRTL()) {
                    ProtocolControl.INSTANCE.REPORT.sendRTL();
                } else {
                    LoggerUtil.i("01", TAG, "CFG EventMask not report RTL");
                }
            } else if (isReportRTL) {
                ProtocolControl.INSTANCE.REPORT.sendRTL();
            } else {
                LoggerUtil.i("01", TAG, "roaming, not report RTL");
            }
        }
    }

    public static void sendPDP() {
        ProtocolControl.INSTANCE.REPORT.sendPDP();
    }

    /**
     * Uses the same precedence as the manual sendRTL path. The two log texts tell which setting
     * suppressed IGL.
     */
    public static void sendIGL() {
        Boolean isReportIGL = MessageRMD.At.isReportIGL();
        if (isReportIGL == null) {
            if (ProtocolControl.get(IProtocolConfig.CFG.class).isReportRespIGL()) {
                ProtocolControl.INSTANCE.REPORT.sendIGL();
            } else {
                LoggerUtil.i("01", TAG, "CFG EventMask not report IGL");
            }
        } else if (!isReportIGL) {
            LoggerUtil.i("01", TAG, "roaming, not report IGL");
        } else {
            ProtocolControl.INSTANCE.REPORT.sendIGL();
        }
    }

    /**
     * Posts the ignition camera event and sends the IGN/IGF (or virtual VGN/VGF) report if allowed.
     *
     * @param isIgnOn
     */
    public static boolean sendIGN_IGF(boolean isIgnOn, boolean isVirtual) {
        LoggerUtil.i("01", TAG, "sendIGN_IGF");

        // True only when an IGN, IGF, VGN or VGF report was handed to the report sender; it says
        // nothing about whether the report was delivered.
        boolean sendResult = false;
        // One timestamp is shared by the camera event and the report, so both carry the same
        // moment.
        long sysTime = System.currentTimeMillis();
        // Posted before the mask check, so the camera side sees every ignition change even when
        // the report is suppressed. 1 marks ignition on and 2 marks ignition off.
        CameraMediaEvent.post(
                isIgnOn ? 1 : 2,
                sysTime);

        LoggerUtil.i("01", TAG, "post event");
        boolean needReport = false;
        String reportName = isIgnOn ? "IGN" : "IGF";
        Boolean isReportIGN_IGF = MessageRMD.At.isReportIGN_IGF();
        if (isReportIGN_IGF == null) {
            if (ProtocolControl.get(IProtocolConfig.CFG.class).isReportRespIGN_IGF()) {
                needReport = true;
            } else {
                LoggerUtil.i("01", TAG, "CFG EventMask not report IGN_IGF");
            }
        } else if (!isReportIGN_IGF) {
            LoggerUtil.i("01", TAG, "roaming, not report IGN_IGF");
        } else {
            needReport = true;
        }
        if (needReport) {
            LoggerUtil.i("01", TAG, "send " + reportName);
            sendResult = true;
            // Ignition-on reports carry how long ignition was off, and ignition-off reports carry
            // how long it was on. isVirtual only swaps IGN and IGF for VGN and VGF.
            if (isIgnOn) {
                if (isVirtual) {
                    ProtocolControl.INSTANCE.REPORT.sendVGN(IgnitionManager.getInstance().getDurationOfIgnitionOff(), sysTime);
                } else {
                    ProtocolControl.INSTANCE.REPORT.sendIGN(IgnitionManager.getInstance().getDurationOfIgnitionOff(), sysTime);
                }
            } else {
                if (isVirtual) {
                    ProtocolControl.INSTANCE.REPORT.sendVGF(IgnitionManager.getInstance().getDurationOfIgnitionOn(), sysTime);
                } else {
                    ProtocolControl.INSTANCE.REPORT.sendIGF(IgnitionManager.getInstance().getDurationOfIgnitionOn(), sysTime);
                }
            }
        } else {
            LoggerUtil.i("01", TAG, "not Send " + reportName);
        }

        return sendResult;
    }

    public static void sendMPN() {
        ProtocolControl.INSTANCE.REPORT.sendMPN();
    }


    public static void sendMPF(long eventTime) {
        ProtocolControl.INSTANCE.REPORT.sendMPF(eventTime);
    }

    public static void sendPNA() {
        if (!mIsSendPNA) {
            mIsSendPNA = true;
            // The stored code is read and cleared in one call, then narrowed to a byte for the
            // report, which keeps its low 8 bits.
            int eventCode = RebootManager.getAndClearEventCodeForPna();
            ProtocolControl.INSTANCE.REPORT.sendPNA((byte) eventCode);
        }
    }

    public static void sendPFAForResult(int timeOut) {
        Boolean isReportPFA = MessageRMD.At.isReportPFA();
        // The code is fetched and cleared before the mask check, so it is consumed whether or not
        // PFA is sent.
        int eventCode = RebootManager.getAndClearEventCodeForPfa();
        if (isReportPFA == null) {
            if (ProtocolControl.get(IProtocolConfig.CFG.class).isReportRespPFA()) {
                ProtocolControl.INSTANCE.REPORT.sendPFAForResult(eventCode, timeOut);
            } else {
                LoggerUtil.i("01", TAG, "CFG EventMask not report PFA");
            }
        } else if (isReportPFA) {
            ProtocolControl.INSTANCE.REPORT.sendPFAForResult(eventCode, timeOut);
        } else {
            LoggerUtil.i("01", TAG, "roaming, not report PFA");
        }
    }

    public static void sendBTC() {
        ProtocolControl.INSTANCE.REPORT.sendBTC();
    }

    public static void sendSTC() {
        ProtocolControl.INSTANCE.REPORT.sendSTC();
    }

    public static void sendBPL() {
        ProtocolControl.INSTANCE.REPORT.sendBPL();
    }

    public static void sendSTT() {
        ProtocolControl.INSTANCE.REPORT.sendSTT();
    }

    /**
     * Delegates with eventTime 0, which leaves the message's own time in place because only
     * positive times are applied.
     */
    public static void sendEvent(Boolean isReport_RMD, boolean isReport_CFG, String eventName) {
        sendEvent(isReport_RMD, isReport_CFG, eventName, 0);
    }

    public static void sendEvent(Boolean isReport_RMD, boolean isReport_CFG, String eventName, long eventTime) {
        // The message is built by name from TrackAirMessageFactory only after the masks allow it.
        if (isSendEvent(isReport_RMD, isReport_CFG, eventName)) {
            BaseTrackAirMessage message = TrackAirMessageFactory.getEvent(eventName);
            // Only IEventTime messages accept a time. The epoch milliseconds are formatted by
            // DateTimeUtil.getYyyyMMddHHmmss before being set.
            if (message instanceof IEventTime && eventTime > 0) {
                ((IEventTime) message).setEventTime(DateTimeUtil.getYyyyMMddHHmmss(eventTime));
            }
            message.send();
        }
    }

    /**
     * Returns the RMD value when it is non-null, otherwise the CFG flag. eventName is used only in
     * the log line.
     */
    public static boolean isSendEvent(Boolean isReport_RMD, boolean isReport_CFG, String eventName) {
        // Example: (FALSE, true) returns false with the roaming log, (null, true) returns true,
        // and (null, false) returns false with the CFG log.
        if (isReport_RMD != null) {
            if (!isReport_RMD) {
                LoggerUtil.i("01", TAG, "roaming, not report " + eventName);
            }
            return isReport_RMD;
        }
        if (!isReport_CFG) {
            LoggerUtil.i("01", TAG, "CFG EventMask not report " + eventName);
            return false;
        }

        return true;
    }
}

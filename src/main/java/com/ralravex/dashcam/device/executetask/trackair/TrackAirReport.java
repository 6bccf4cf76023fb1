/*
 * Turns device events into outgoing protocol reports. Each IReport method gets a message object
 * from TrackAirMessageFactory, or from QmsMessageFactory when protocolType is 2. It fills the
 * object's fields from the arguments and calls send() or sendForResult(). Many events are first
 * checked by CFG_RMD_EventMaskControl against flags in MessageRMD.At and MessageCFG.At, or by
 * enable checks on MessageDSS and MessageBTS. Sensor samples, GPS ring buffers and photos are
 * encoded into hex or comma-separated text, and long data is split into numbered frames. The only
 * state kept is the last host/port and timezone text, which onConnected uses to skip repeated
 * timezone reports.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.executetask.qms.QmsMessageFactory;
import com.ralravex.dashcam.device.executetask.sensor.CraHandlerTask;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;
import com.ralravex.dashcam.device.executetask.sensor.event.CalibEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.ERIMask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBTS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDSS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageGEO;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOSD;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRMD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespACC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespCrashCRD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespCrashPGR;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventASC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBAA;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBCS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBDS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBID;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBIE;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventCFU;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventCRA;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventDAR;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventDAT;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventDSS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventFTP_AWS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventIDF;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventOSP;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventPHD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventPHL;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventPSG;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventWFS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPosition;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionBTN;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionGES;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionHBE;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespPositionHBM;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryPIC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQuerySCS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQuerySOD;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryTMZ;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryVDO;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.IReport;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSInfoManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.OutputManager;

import java.util.Arrays;
import java.util.List;

/**
 * Each method builds a fresh message object per call, so no message state carries over between
 * calls. Only the two connection fields below persist across calls.
 */
public class TrackAirReport implements IReport {

    private static final String TAG = "TrackAirReport";
    /**
     * Host and port joined with no separator, for example "host" and 5000 give "host5000". Stored
     * only in report mode 2, and cleared to null in any other mode.
     */
    private String lastIpAndPort;
    /**
     * Arrays.toString of RespQueryTMZ.getResult() taken when lastIpAndPort was stored. It is
     * compared as text on the next connection.
     */
    private String lastTmzInfo;

    @Override
    public void sendSOD(String codeStatus, String videoSource, String serialNumber) {
        // The result of getResp is assigned straight to RespQuerySOD, so the factory must return
        // that type for the "SOD" key. Otherwise the implicit cast fails at run time.
        RespQuerySOD resp = TrackAirMessageFactory.getResp("SOD");
        resp.codeStatus = codeStatus;
        resp.videoSource = videoSource;
        resp.serialNumber = serialNumber;
        resp.send();
    }

    @Override
    public void sendPIC(
            String serialNumber,
            String codeStatus,
            String picSource,
            String totalFrames,
            String currentFameIndex,
            String photoDataLength,
            String photoData) {
        // All seven values are copied unchanged as strings, and exactly one frame is sent per
        // call. The frame index and total come from the caller; no splitting happens here.
        RespQueryPIC resp = TrackAirMessageFactory.getResp("PIC");
        resp.serialNumber = serialNumber;
        resp.codeStatus = codeStatus;
        resp.pictureSource = picSource;
        resp.totalFrames = totalFrames;
        resp.currentFameIndex = currentFameIndex;
        resp.photoDataLength = photoDataLength;
        resp.photoData = photoData;
        resp.send();
    }

    @Override
    public void sendVDO(String codeStatus, String videoSource, String serialNumber) {
        RespQueryVDO resp = TrackAirMessageFactory.getResp("VDO");
        resp.codeStatus = codeStatus;
        resp.videoSource = videoSource;
        resp.serialNumber = serialNumber;
        resp.send();
    }

    @Override
    public void sendODP() {
        // No fields are set before sending. Whatever the ODP message carries is produced by the
        // message class itself.
        TrackAirMessageFactory.getResp("ODP").send();
    }

    @Override
    public void sendRTL() {
        TrackAirMessageFactory.getRespRTL().send();
    }

    @Override
    public void sendPDP() {
        // sendEvent receives both the RMD and CFG flags plus the event key and decides whether to
        // send. MPN, PNA, BTC, STC, BPL and STT use the same pattern.
        CFG_RMD_EventMaskControl.sendEvent(MessageRMD.At.isReportPDP(), MessageCFG.At.isReportRespPDP(), "PDP");
    }

    @Override
    public void sendIGL() {
        TrackAirMessageFactory.getRespIGL().send();
    }

    @Override
    public void sendDIS() {
        TrackAirMessageFactory.getRespDIS().send();
    }

    @Override
    public void sendIGN(long durationOfIgnition, long eventTime) {
        // The millisecond time is formatted by DateTimeUtil.getYyyyMMddHHmmss before the shared
        // helper runs, so the helper works only with text.
        sendIGN_IGF(true, durationOfIgnition, DateTimeUtil.getYyyyMMddHHmmss(eventTime));
    }

    @Override
    public void sendIGF(long durationOfIgnition, long eventTime) {
        sendIGN_IGF(false, durationOfIgnition, DateTimeUtil.getYyyyMMddHHmmss(eventTime));
    }

    /**
     * true selects the "IGN" key and false selects "IGF". The formatted time is applied only when
     * the returned object implements IEventTime; otherwise it is silently dropped while the
     * duration is always set.
     */
    private void sendIGN_IGF(boolean ign, long durationOfIgnition, String eventTime) {
        IResp_IGN_IGF resp = TrackAirMessageFactory.getRespIGN_IGF(ign?"IGN":"IGF");
        resp.setDurationOfIgnition(durationOfIgnition);
        if (resp instanceof IEventTime) {
            ((IEventTime)resp).setEventTime(eventTime);
        }
        resp.send();
    }

    @Override
    public void sendVGN(long durationOfIgnition, long eventTime) {
        sendVGN_VGF(true, durationOfIgnition, DateTimeUtil.getYyyyMMddHHmmss(eventTime));
    }

    @Override
    public void sendVGF(long durationOfIgnition, long eventTime) {
        sendVGN_VGF(false, durationOfIgnition, DateTimeUtil.getYyyyMMddHHmmss(eventTime));
    }

    /**
     * Same as the IGN/IGF helper, but the flag chooses between the "VGN" and "VGF" keys. The time
     * is applied under the same IEventTime check.
     */
    private void sendVGN_VGF(boolean ign, long durationOfIgnition, String eventTime) {
        IResp_IGN_IGF resp = TrackAirMessageFactory.getRespIGN_IGF(ign?"VGN":"VGF");
        resp.setDurationOfIgnition(durationOfIgnition);
        if (resp instanceof IEventTime) {
            ((IEventTime)resp).setEventTime(eventTime);
        }
        resp.send();
    }

    @Override
    public void sendMPN() {
        CFG_RMD_EventMaskControl.sendEvent(MessageRMD.At.isReportMPN(), MessageCFG.At.isReportRespMPN(), "MPN");
    }

    @Override
    public void sendMPF(long eventTime) {
        // Unlike IGN, the raw millisecond eventTime is passed on to sendEvent, and any formatting
        // happens there.
        CFG_RMD_EventMaskControl.sendEvent(MessageRMD.At.isReportMPF(), MessageCFG.At.isReportRespMPF(), "MPF", eventTime);
    }

    @Override
    public void sendPNA(byte eventCode) {
        CFG_RMD_EventMaskControl.sendEvent(MessageRMD.At.isReportPNA(),MessageCFG.At.isReportRespPNA() ,"PNA");
    }

    @Override
    public void sendPFAForResult(int eventCode, int timeout) {
        // The PFA event is sent with sendForResult and the caller's timeout. It skips the RMD/CFG
        // mask check that the other power events go through.
        TrackAirMessageFactory.getEvent("PFA").sendForResult(timeout);
    }

    @Override
    public void sendBTC() {
        CFG_RMD_EventMaskControl.sendEvent(MessageRMD.At.isReportBTC(),MessageCFG.At.isReportRespBTC() ,"BTC");
    }

    @Override
    public void sendSTC() {
        CFG_RMD_EventMaskControl.sendEvent(MessageRMD.At.isReportSTC(),MessageCFG.At.isReportRespSTC() ,"STC");
    }

    @Override
    public void sendBPL() {
        CFG_RMD_EventMaskControl.sendEvent(MessageRMD.At.isReportBPL(),MessageCFG.At.isReportRespBPL() ,"BPL");
    }

    @Override
    public void sendUPD(byte updateType, int protocolType, short code, int dltTimes, boolean isSendForResult) {
        // A protocolType of exactly 2 picks the QMS response and any other value picks TrackAir.
        // Both return IRespUPD, so the rest of the method is shared.
        IRespUPD resp;
        if (protocolType == 2) {
            resp = QmsMessageFactory.getRespUPD();
        } else {
            resp = TrackAirMessageFactory.getRespUPD();
        }
        resp.setCode(code);

        // The real download count is reported only when code lies in the half-open range from
        // startDownload(0) up to but not including startUpdate(0). Every other code reports -1.
        if (code >= UPDCode.startDownload((byte) 0) && code < UPDCode.startUpdate((byte) 0)) {
            resp.setDownloadTimes(dltTimes);
        } else {
            resp.setDownloadTimes(-1);
        }

        // sendForResult gets the fixed argument 10000, while send() is fire and forget. The same
        // split appears in sendCFU.
        if (isSendForResult) {
            resp.sendForResult(10000);
        } else {
            resp.send();
        }
    }

    @Override
    public void sendUPC(int protocolType, int result, int cmdSum, int lineNum) {
        // Factory choice mirrors sendUPD: 2 selects QMS, anything else TrackAir.
        IRespUPC resp;
        if (protocolType == 2) {
            resp = QmsMessageFactory.getRespUPC();
        } else {
            resp = TrackAirMessageFactory.getRespUPC();
        }
        resp.setResult(result);

        // The command id depends on the result code. Up to 300 gives 0, exactly 301 gives
        // cmdSum, exactly 302 gives lineNum, and anything above 302 gives -1.
        if (result <= 300) {
            resp.setCommandId(0);
        } else if (result <= 301) {
            resp.setCommandId(cmdSum);
        } else if (result <= 302) {
            resp.setCommandId(lineNum);
        } else {
            resp.setCommandId(-1);
        }

        resp.send();
    }

    @Override
    public void sendLSP() {
        // LSP, STR and STP are sent with no fields set and no mask check.
        TrackAirMessageFactory.getEvent("LSP").send();
    }

    @Override
    public void sendSTR() {
        TrackAirMessageFactory.getEvent("STR").send();
    }

    @Override
    public void sendSTP() {
        TrackAirMessageFactory.getEvent("STP").send();
    }

    @Override
    public void sendGSS(boolean loss) {
        // The loss flag is handed straight to setGNSSSignalStatus, and the message decides how
        // true and false are encoded.
        IRespGSS resp = TrackAirMessageFactory.getRespGSS();
        resp.setGNSSSignalStatus(loss);
        resp.send();
    }

    @Override
    public void sendGSM(String cmd) {
        // The cmd text selects which message getRespGIR_GSM builds; nothing else is set on it.
        TrackAirMessageFactory.getRespGIR_GSM(cmd).send();
    }

    @Override
    public void sendLBC(String phoneNumber) {
        IRespLBC resp = TrackAirMessageFactory.getRespLBC();
        // The phone number is copied as given, including null.
        resp.setPhoneNumber(phoneNumber);
        resp.send();
    }

    @Override
    public void sendOPB() {
        TrackAirMessageFactory.getResp("OPB").send();
    }

    @Override
    public void sendSTT() {
        CFG_RMD_EventMaskControl.sendEvent(MessageRMD.At.isReportSTT(),MessageCFG.At.isReportRespSTT() ,"STT");
    }

    @Override
    public void sendWFS(int wfsWorkingState) {
        // The mask is checked before the message is built, so the working state is only written
        // into a message that will actually be sent.
        boolean isSend = CFG_RMD_EventMaskControl.isSendEvent(
                MessageRMD.At.isReportWFS(),
                MessageCFG.At.isReportRespWFS(),
                "WFS");

        if (isSend) {
            RespEventWFS resp = TrackAirMessageFactory.getRespWFS();
            resp.workingState = wfsWorkingState;
            resp.send();
        }
    }

    @Override
    public void sendIDF(int duration) {
        // The duration is stored unchanged in mDurationOfIdlingStatus.
        RespEventIDF resp = TrackAirMessageFactory.getRespIDF();
        resp.mDurationOfIdlingStatus = duration;
        resp.send();
    }

    @Override
    public void sendIDN(int eventCode) {
        TrackAirMessageFactory.getRespIDN().send();
    }

    @Override
    public void sendCamDSA(int dsaId) {
        // The camera id goes through the same DSA path as a SIM state, with reporting always
        // triggered.
        sendSimCardDSA(dsaId, true);
    }

    @Override
    public void sendSimCardDSA(int simState) {
        sendSimCardDSA(simState, true);
    }

    @Override
    public void sendSimCardDSA(int simState, boolean isTriggerReport) {
        // The mask check runs first, so a disabled DSA returns silently even when isTriggerReport
        // is true. Only an enabled DSA with the trigger off reaches the log line.
        boolean isSend = CFG_RMD_EventMaskControl.isSendEvent(
                MessageRMD.At.isReportDSA(),
                MessageCFG.At.isReportRespDSA(),
                "DSA");

        if (!isSend) {
            return;
        }

        if (isTriggerReport) {
            TrackAirMessageFactory.getEventDSA(simState).send();
        } else {
            LoggerUtil.i("0F03", TAG, "not send DSA, alarmType="+simState);
        }
    }

    @Override
    public void sendTfCardDSA(int state) {
        // Same mask check as the SIM variant, but there is no trigger flag: an enabled DSA always
        // sends the state.
        boolean isSend = CFG_RMD_EventMaskControl.isSendEvent(
                MessageRMD.At.isReportDSA(),
                MessageCFG.At.isReportRespDSA(),
                "DSA");

        if (!isSend) {
            return;
        }
        TrackAirMessageFactory.getEventDSA(state).send();
    }

    @Override
    public void sendOSP(int overspeedType, long eventTime) {
        // Type 0 sends nothing. Any nonzero type sends the same OSP message with only the event
        // time set, because the type value itself is not placed in the message.
        if (overspeedType == 0) {
            return;
        }

        String curDateTime = DateTimeUtil.getYyyyMMddHHmmss(eventTime);
        RespEventOSP resp = TrackAirMessageFactory.getEvent("OSP");
        resp.setEventTime(curDateTime);
        resp.send();
    }

    @Override
    public void sendGIN(byte areaType, byte geoIdPeoIdGroup, String eventTime) {
        sendGIN_GOT(areaType, geoIdPeoIdGroup, eventTime, "GIN");
    }

    @Override
    public void sendGOT(byte areaType, byte geoIdPeoIdGroup, String eventTime) {
        sendGIN_GOT(areaType, geoIdPeoIdGroup, eventTime, "GOT");
    }

    /**
     * GIN and GOT share this helper. Area type and group are always set, while the time string is
     * applied only when the message implements IEventTime.
     */
    private void sendGIN_GOT(byte areaType, byte geoIdPeoIdGroup, String eventTime, String command) {
        IResp_GIN_GOT resp = TrackAirMessageFactory.getRespGIN_GOT(command);
        resp.setAreaType(areaType);
        resp.setGeoIdPeoIdGroup(geoIdPeoIdGroup);
        if (resp instanceof IEventTime) {
            ((IEventTime)resp).setEventTime(eventTime);
        }
        resp.send();
    }

    @Override
    public void sendGES(String triggerMode, byte geoId) {
        RespPositionGES resp = TrackAirMessageFactory.getResp("GES");
        // String.valueOf turns a null triggerMode into the text "null" rather than leaving the
        // field null.
        resp.triggerMode = String.valueOf(triggerMode);
        // Radius and check interval are looked up by geoId in the stored GEO settings and sent as
        // text.
        resp.radius = String.valueOf(MessageGEO.At.getRadius(geoId));
        resp.checkInterval = String.valueOf(MessageGEO.At.getCheckInterval(geoId));
        resp.send();
    }

    @Override
    public void sendDOGForResult() {
        // The result-waiting variant sends the DOG message without setting a report type, unlike
        // sendDOG below.
        BaseOutMessage event = TrackAirMessageFactory.getDOG();
        event.sendForResult();
    }

    @Override
    public void sendDOG(byte event) {
        RespPosition resp = TrackAirMessageFactory.getDOG();
        resp.setReportType(event);
        resp.send();
    }

    @Override
    public void sendSOS(int keyStatus) {
        TrackAirMessageFactory.getRespSOS().send();
    }

    @Override
    public void sendBTN(long eventTime, Intent intent) {
        // macAddress stays null when there is no intent or the intent lacks the key-address extra,
        // and the message field is then null.
        String macAddress = null;
        if (intent != null) {
            macAddress = intent.getStringExtra("android.intent.action.RALRAVEX_KEY_ADDRESS");
        }
        String curDateTime = DateTimeUtil.getYyyyMMddHHmmss(eventTime);
        RespPositionBTN resp = TrackAirMessageFactory.getEvent("BTN");
        resp.setEventTime(curDateTime);
        resp.macAddress = macAddress;
        resp.send();
    }

    @Override
    public long sendOSI() {
        // generateDateTime is called before send, and the same value is returned so the caller can
        // match the sent report to its time.
        BaseTrackAirMessage resp = TrackAirMessageFactory.getRespOSI();
        long time = resp.generateDateTime();
        resp.send();
        return time;
    }

    @Override
    public long sendFRI(byte triggerType) {
        BaseTrackAirMessage resp;
        // A new ERIMask is checked on every call. When ERI reporting is enabled, the ERI response
        // replaces FRI.
        if (new ERIMask().isERIReportEnable()) {
            resp = TrackAirMessageFactory.getResp("ERI");
        } else {
            resp = TrackAirMessageFactory.getRespFRI();
        }
        // Both possible messages are cast to IReportType, so the factory's ERI and FRI objects
        // must implement it or the cast throws.
        long time = resp.generateDateTime();
        ((IReportType)resp).setReportType(triggerType);
        resp.send();
        return time;
    }

    @Override
    public void sendFTP(String uploadState, String filePath, String fileName) {
        // Only the upload state and file name are written into the message.
        RespEventFTP_AWS resp = TrackAirMessageFactory.getResp("FTP");
        resp.uploadState = uploadState;
        resp.fileName = fileName;
        resp.send();
    }

    @Override
    public void sendAWS(String uploadState, String filePath, String fileName) {
        // Same fields as the FTP report under the "AWS" key.
        RespEventFTP_AWS resp = TrackAirMessageFactory.getResp("AWS");
        resp.uploadState = uploadState;
        resp.fileName = fileName;
        resp.send();
    }

    @Override
    public void sendHBM(long startTime, byte type, float[] harshMax) {
        // Only the report type and formatted start time are set on HBM.
        RespPositionHBM resp = TrackAirMessageFactory.getResp("HBM");
        resp.setReportType(type);
        resp.setEventTime(DateTimeUtil.getYyyyMMddHHmmss(startTime));
        resp.send();
    }

    @Override
    public void sendHBE(long startTime, byte type, float[] harshMax, float[] harshAverage, int harshDuration) {
        RespPositionHBE resp = TrackAirMessageFactory.getResp("HBE");
        // The type byte is sent as its decimal text, for example 3 becomes "3".
        resp.harshBehaviorType = String.valueOf(type);

        StringBuffer maxAccelerationData = new StringBuffer();
        // Each axis is truncated toward zero by the int cast, for example 12.9 becomes 12 and
        // -12.9 becomes -12. It is then hex-formatted with width 4, in x, y, z order. Both arrays
        // need at least three elements, or an ArrayIndexOutOfBoundsException is thrown.
        maxAccelerationData.append(NumberUtils.toHexString((int)harshMax[0], 4))
        .append(NumberUtils.toHexString((int)harshMax[1], 4))
        .append(NumberUtils.toHexString((int)harshMax[2], 4));
        resp.maxAccelerationData = maxAccelerationData.toString();

        StringBuffer averageAccelerationData = new StringBuffer();
        averageAccelerationData.append(NumberUtils.toHexString((int)harshAverage[0], 4))
        .append(NumberUtils.toHexString((int)harshAverage[1], 4))
        .append(NumberUtils.toHexString((int)harshAverage[2], 4));
        resp.averageAccelerationData = averageAccelerationData.toString();
        resp.setEventTime(DateTimeUtil.getYyyyMMddHHmmss(startTime));
        resp.send();
    }

    @Override
    public void sendASC() {
        // If no calibration coefficients are available, the ASC message is still sent with its
        // coefficient fields left unset.
        RespEventASC resp = TrackAirMessageFactory.getResp("ASC");
        CalibEvent.SnsrCalibCoeff accel_calib_coeff = CalibEvent.aad_sensor_calib_coeff_get();
        if (accel_calib_coeff != null) {
            //补偿系数x轴线加速度数据
            resp.x_Forward = String.valueOf(accel_calib_coeff.x.a);
            // Each row supplies its a, b and c values to the x_, y_ and z_ fields of one group.
            // Values here use String.valueOf at full precision, unlike the two-decimal formatting
            // in sendSCS.
            resp.y_Forward = String.valueOf(accel_calib_coeff.x.b);
            resp.z_Forward = String.valueOf(accel_calib_coeff.x.c);
            //补偿系数y轴线加速度数据
            resp.x_Side = String.valueOf(accel_calib_coeff.y.a);
            resp.y_Side = String.valueOf(accel_calib_coeff.y.b);
            resp.z_Side = String.valueOf(accel_calib_coeff.y.c);
            //补偿系数z轴线加速度数据
            resp.x_Vertical = String.valueOf(accel_calib_coeff.z.a);
            resp.y_Vertical = String.valueOf(accel_calib_coeff.z.b);
            resp.z_Vertical = String.valueOf(accel_calib_coeff.z.c);
        }
        resp.send();
    }

    @Override
    public void sendSCS() {
        // Status becomes 0 when calibration is disabled, 1 when it is enabled but acceleration
        // calibration has not finished, and 2 when it has finished. Coefficients are filled only
        // in the status-2 case.
        RespQuerySCS resp = TrackAirMessageFactory.getResp("SCS");
        if (CalibEvent.sAccelCalibrationData.calibEnable) {
            if (CalibEvent.sAccelCalibrationData.accelFinish) {
                resp.selfCalibrationStatus = String.valueOf(2);
                CalibEvent.SnsrCalibCoeff accel_calib_coeff = CalibEvent.aad_sensor_calib_coeff_get();
                if (accel_calib_coeff != null) {
                    //补偿系数x轴线加速度数据
                    resp.x_Forward = NumberUtils.doubleToStr_2(accel_calib_coeff.x.a);
                    resp.y_Forward = NumberUtils.doubleToStr_2(accel_calib_coeff.x.b);
                    resp.z_Forward = NumberUtils.doubleToStr_2(accel_calib_coeff.x.c);
                    //补偿系数y轴线加速度数据
                    resp.x_Side = NumberUtils.doubleToStr_2(accel_calib_coeff.y.a);
                    resp.y_Side = NumberUtils.doubleToStr_2(accel_calib_coeff.y.b);
                    resp.z_Side = NumberUtils.doubleToStr_2(accel_calib_coeff.y.c);
                    //补偿系数z轴线加速度数据
                    resp.x_Vertical = NumberUtils.doubleToStr_2(accel_calib_coeff.z.a);
                    resp.y_Vertical = NumberUtils.doubleToStr_2(accel_calib_coeff.z.b);
                    resp.z_Vertical = NumberUtils.doubleToStr_2(accel_calib_coeff.z.c);
                }
            } else {
                resp.selfCalibrationStatus = String.valueOf(1);
            }
        } else {
            resp.selfCalibrationStatus = String.valueOf(0);
        }
        resp.send();
    }

    @Override
    public void sendCRD(SensorConstant.SnsrCrashInfo crashInfo, SensorConstant.SnsrDataBlock crashData, int crashDataNum) {
        // The crash id is sent as lowercase hex, for example event_id 26 gives "1a".
        String crashId = Integer.toHexString(crashInfo.event_id);
        String totalFrame = String.valueOf(crashDataNum);
        String frameNumber = String.valueOf(crashData.idx);
        // Block types 1 and 3 set the low value to 1 and other types leave 0. With gyro reporting
        // on, type 3 yields 0x81, sent as "81".
        int rawDataType = 0;
        if ((1 == crashData.type) || (3 == crashData.type)) {
            rawDataType = 1;
        }
        // bit 0x80 marks that gyro data follows the acceleration data
        if (ProtocolControl.get(IProtocolConfig.CRA.class).isReportGyroData()) {
            rawDataType = rawDataType | 0x80;
        }
        String dataType = Integer.toHexString(rawDataType);
        int i, data_num = crashData.data.cnt;
        // No more than 50 samples are encoded even if cnt is larger.
        if (data_num > 50) {
            data_num = 50;
        }
        StringBuffer sb = new StringBuffer();
        for (i = 0; i < data_num; i++) {
            if(crashData.data.acc != null) {
                // A null acceleration sample is skipped with continue, so its gyro values are also
                // left out and the frame becomes shorter.
                if(crashData.data.acc[i] == null){
                    Log.e(TAG, "---crd_create_event_report---" + "crash_data.data.acc[" + i + "]==null, data_num=" + data_num);
                    continue;
                }else{
                    sb.append(NumberUtils.toHexString(crashData.data.acc[i].x, 4))
                    .append(NumberUtils.toHexString(crashData.data.acc[i].y, 4))
                    .append(NumberUtils.toHexString(crashData.data.acc[i].z, 4));
                }
            }

            // Gyro x, y, z follow each acceleration sample only when the 0x80 bit is set and the
            // angle array exists.
            if (crashData.data.ang != null && (rawDataType & 0x80) > 0) {
                sb.append(NumberUtils.toHexString(crashData.data.ang[i].x, 4))
                .append(NumberUtils.toHexString(crashData.data.ang[i].y, 4))
                .append(NumberUtils.toHexString(crashData.data.ang[i].z, 4));
            }
        }

        String data = sb.toString();

        // All fields are strings; the data is the concatenated hex of the included samples.
        RespCrashCRD resp = TrackAirMessageFactory.getResp("CRD");
        resp.crashCounter = crashId;
        resp.totalFrame = totalFrame;
        resp.frameNumber = frameNumber;
        resp.dataType = dataType;
        resp.data = data;
        resp.send();
    }

    @Override
    public void sendACC(SensorConstant.SnsrAcceleration[] acc) {
        // A null array sends nothing and only logs.
        if (acc == null) {
            LoggerUtil.d("0A", TAG, "sendACC accel_data == null");
            return;
        }
        int data_num = acc.length;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < data_num; i++) {
            if (null != acc){
                // A null element is logged and skipped, so the data holds one x, y, z hex group
                // per non-null sample, in array order.
                if(acc[i] == null) {
                    Log.e(TAG, "sendACC.acc[" + i + "]==null, data_num=" + data_num);
                    continue;
                }
                sb.append(NumberUtils.toHexString(acc[i].x, 4))
                .append(NumberUtils.toHexString(acc[i].y, 4))
                .append(NumberUtils.toHexString(acc[i].z, 4));
            }
        }
        String data = sb.toString();

        // The ACC message carries only the concatenated hex text.
        RespACC resp = TrackAirMessageFactory.getResp("ACC");
        resp.data = data;
        resp.send();
    }

    @Override
    public void sendPSG(long startTime) {
        // Only the formatted start time is set on PSG.
        RespEventPSG resp = TrackAirMessageFactory.getResp("PSG");
        resp.setEventTime(DateTimeUtil.getYyyyMMddHHmmss(startTime));
        resp.send();
    }

    @Override
    public boolean sendPGR(int triggerType, final CraHandlerTask.PgrInfo pgr) {
        int send_num;
        int send_idx;
        int total_num;

        // A triggerType of 0 reads the pre-crash buffer and any other value reads the post-crash
        // buffer. The same value is later sent as dataType.
        if (triggerType == 0) {
            send_idx = pgr.prev.read_idx;
            send_num = pgr.prev.send_num;
            total_num = pgr.prev.total_num;
        } else {
            send_idx = pgr.post.read_idx;
            send_num = pgr.post.send_num;
            total_num = pgr.post.total_num;
        }
        // A read index of 120 or more restarts at 0, matching the 120-entry ring indexed with %
        // 120 below.
        if(send_idx >= 120) {
            send_idx = 0;
        }
        // Frames hold 20 entries, so send_num 40 gives frame 3.
        String frameNumber = String.valueOf(send_num / 20 + 1);
        // number of GPS entries in this frame, at most 20
        int gps_num;
        // For example, total_num 45 and send_num 40 give 5 entries, since 20 + 40 exceeds 45.
        if (20 + send_num > total_num) {
            gps_num = total_num - send_num;
        } else {
            gps_num = 20;
        }
        StringBuffer sb = new StringBuffer();
        int validFixNum = 0;
        for (int i = 0; i < gps_num; i++) {
            // Indices wrap around the ring: send_idx 115 and i 7 give slot 2.
            int j = (send_idx + i) % 120;
            String[] gps = GNSSInfoManager.getGNSSInfo(null, pgr.gps[j]);
            // count entries with a valid fix
            if (!TextUtils.isEmpty(gps[0])&& !"0".equals(gps[0])) {
                validFixNum = validFixNum + 1;
            }
            // Each entry starts with its ring slot and a comma. Non-null slots then add every GNSS
            // field followed by a comma, with null fields written as empty text.
            sb.append(String.valueOf(j)).append(",");
            if (pgr.gps[j] != null) {
                for (String str : gps) {
                    if (str == null) {
                        str = "";
                    }
                    sb.append(str).append(",");
                }
            }
        }
        // Removes the trailing comma. This needs at least one entry: with gps_num 0 the buffer is
        // empty and deleteCharAt(-1) throws.
        sb.deleteCharAt(sb.length() - 1);
        String gpsLocationInfo = sb.toString();
        String triggerType_str = String.valueOf(triggerType);
        String gnssValidityNumber = String.valueOf(validFixNum);

        String crashCounter = Integer.toHexString(pgr.count);
        // Rounds up to whole frames of 20: total_num 45 gives 2 plus 1 for the remainder, so 3.
        int totalFrame = total_num / 20;
        if ((total_num % 20) > 0) {
            totalFrame = totalFrame + 1;
        }

        RespCrashPGR resp = TrackAirMessageFactory.getResp("PGR");
        // The triggerType field is always "1"; the caller's trigger type travels in dataType
        // instead.
        resp.triggerType = "1";
        resp.crashCounter = crashCounter;
        resp.dataType = triggerType_str;
        resp.totalFrame = totalFrame;
        resp.frameNumber = frameNumber;
        resp.gpsLocationInfo = gpsLocationInfo;
        resp.gnssValidityNumber = gnssValidityNumber;
        // The send result is both logged and returned, so the caller can decide whether to advance
        // or retry the frame.
        boolean rst = resp.send();
        LoggerUtil.d(
                "0A",
                TAG,
                String.format(
                        "+RESP:GTPGR,result:%s,crash id:%s,frame type:%s,frame seq:%s,total frame:%d,idx:%s,fix num:%d.\r\n",
                        rst,
                        crashCounter,
                        triggerType_str,
                        frameNumber,
                        totalFrame,
                        send_idx,
                        validFixNum));
        return rst;
    }

    @Override
    public void sendCRA(final int count, final long startTime, int type, final float max) {
        RespEventCRA resp = TrackAirMessageFactory.getResp("CRA");
        // The counter is sent as lowercase hex and the crash type as decimal text.
        resp.crashCounter = Integer.toHexString(count);
        resp.crashType = String.valueOf(type);
        resp.setEventTime(DateTimeUtil.getYyyyMMddHHmmss(startTime));
        resp.send();
    }

    @Override
    public long sendHBD() {
        // HBD is encoded with MessageParser and handed directly to
        // CommunicationManager.sendProtocol with second argument 1, bypassing send(). The time
        // from generateDateTime is returned.
        BaseTrackAirMessage resp = TrackAirMessageFactory.getHBD();
        long time = resp.generateDateTime();
        byte[] msg = MessageParser.encodeMessageToBytes(resp);
        CommunicationManager.getInstance(Utils.getApp()).sendProtocol(msg, 1);
        return time;
    }

    @Override
    public void sendDSS(String type, long startTime) {
        // Each DSS type is enabled separately; a disabled type is logged and nothing is sent.
        if (!MessageDSS.At.isReportEnable(type)) {
            LoggerUtil.i( "11", TAG, "don't report DSS event.");
            return;
        }
        RespEventDSS resp = TrackAirMessageFactory.getResp("DSS");
        // The type string is sent as the event id.
        resp.eventId = type;
        resp.setEventTime(DateTimeUtil.getYyyyMMddHHmmss(startTime));
        resp.send();
    }

    @Override
    public void sendDAR(String type) {
        // Only the type string is set on DAR.
        RespEventDAR resp = TrackAirMessageFactory.getResp("DAR");
        resp.type = type;
        resp.send();
    }

    @Override
    public void sendBCS(String role, String addresType, String address) {
        // BCS is sent only when MessageBTS reports it enabled, and otherwise returns silently.
        if (MessageBTS.isBCSEnable()) {
            RespEventBCS resp = TrackAirMessageFactory.getResp("BCS");
            resp.peerRole = role;
            resp.peerAddressType = addresType;
            resp.peerAddress = address;
            resp.send();
        }
    }

    @Override
    public void sendBDS(String role, String addresType, String address, String reason) {
        // BDS is gated the same way, and the disconnect reason is added to the peer fields.
        if (MessageBTS.isBDSEnable()) {
            RespEventBDS resp = TrackAirMessageFactory.getResp("BDS");
            resp.peerRole = role;
            resp.peerAddressType = addresType;
            resp.peerAddress = address;
            resp.reason = reason;
            resp.send();
        }
    }

    @Override
    public void sendBAAByBAS(String address, int status, int alarmType, RespEventBAA.AlarmInfo alarmInfo) {
        // The BAS index is found from the address and the shared BAA path is used. Indices 0xFF
        // and 0xFE there switch the output lookup to BID.
        int index = MessageBAS.getIndexByAddress(address);
        sendBAAByBID(address, index, status, alarmType, alarmInfo);
    }

    @Override
    public void sendBAAByBID(String address, int index, int status, int alarmType, RespEventBAA.AlarmInfo alarmInfo) {
        String outputID;
        int status2;
        int duration;
        int period;
        // For index 0xFF or 0xFE, output settings come from MessageBID by address; any other index
        // reads MessageBAS at that index.
        if(index == 0XFF || index == 0XFE){
            int bidIndex = MessageBID.getIndexByAddress(address);
            outputID = MessageBID.getOutputIDStr(bidIndex);
            status2 = MessageBID.getOutputStatus(bidIndex);
            duration = MessageBID.getDuration(bidIndex);
            period = MessageBID.getToggleTimes(bidIndex);
        }else{
            outputID = MessageBAS.getOutputIDStr(index);
            status2 = MessageBAS.getOutputStatus(index);
            duration = MessageBAS.getDuration(index);
            period = MessageBAS.getToggleTimes(index);
        }
        // An output id of "0" skips the MCU output command, but the BAA report below is sent in
        // both cases.
        if(!"0".equals(outputID)){
            OutputManager.getInstance().sendOutMessageToMcu(outputID, status2, duration, period);
        }
        RespEventBAA resp = TrackAirMessageFactory.getResp("BAA");
        // The report carries the index passed in, including 0xFF or 0xFE, not the BID index found
        // above.
        resp.index = index;
        resp.alarmType = alarmType;
        resp.address = address;
        resp.alarmInfo = alarmInfo;
        resp.status = status;
        resp.send();
    }

    @Override
    public void sendOutputIDbyEddystone(int index) {
        // Uses the same BID output lookup and "0" skip rule as sendBAAByBID, but sends no BAA
        // report.
        String outputID = MessageBID.getOutputIDStr(index);
        int status = MessageBID.getOutputStatus(index);
        int duration = MessageBID.getDuration(index);
        int period = MessageBID.getToggleTimes(index);
        if(!"0".equals(outputID)){
            OutputManager.getInstance().sendOutMessageToMcu(outputID, status, duration, period);
        }
    }

    @Override
    public void sendBID(List<RespEventBID.BeaconInfo> infoList) {
        RespEventBID resp = TrackAirMessageFactory.getResp("BID");
        // The caller's list is assigned as is to the message.
        resp.beaconInfoList = infoList;
        resp.send();
    }

    @Override
    public void sendBIE(List<RespEventBID.BeaconInfo> infoList, int detectedCount, int totalFrame, int frameIndex) {
        // Frame count and index come from the caller; this method sends one frame.
        RespEventBIE resp = TrackAirMessageFactory.getResp("BIE");
        resp.beaconInfoList = infoList;
        resp.detectedCount = detectedCount;
        resp.totalFrame = totalFrame;
        resp.frameIndex = frameIndex;
        resp.send();
    }

    @Override
    public void sendDAT(String data, String reportType) {
        RespEventDAT resp = TrackAirMessageFactory.getResp("DAT");
        resp.data = data;
        resp.reportType = reportType;
        resp.send();
    }

    @Override
    public void sendCFU(byte updateType, int protocolType, short code, int dltTimes, boolean isSendForResult) {
        // Only the code is set, as decimal text, and the send mode follows isSendForResult with
        // the same 10000 argument as sendUPD.
        RespEventCFU resp  = (RespEventCFU)TrackAirMessageFactory.getResp("CFU");

        resp.code = String.valueOf(code);

        if (isSendForResult) {
            resp.sendForResult(10000);
        } else {
            resp.send();
        }
    }

    @Override
    public void onConnected(String host, int port) {
        // In report mode 2, the timezone report is skipped when both the host/port and the TMZ
        // result text match the previous connection.
        if (ProtocolControl.get(IProtocolConfig.SRI.class).getReportMode() == 2) {
            String ipAndPort = host + port;
            String tmzInfo = Arrays.toString(RespQueryTMZ.getResult());
            if (ipAndPort.equals(lastIpAndPort) && tmzInfo.equals(lastTmzInfo)) {
                return;
            }
            lastIpAndPort = ipAndPort;
            lastTmzInfo = tmzInfo;
        } else {
            // Clearing the stored values outside mode 2 makes sure the next mode-2 connection
            // always sends.
            lastIpAndPort = null;
            lastTmzInfo = null;
        }
        // Reached on every connection outside mode 2, and in mode 2 whenever the host/port or TMZ
        // text changed.
        MessageOSD.At.sendTmz();
    }

    @Override
    public void sendPHL(String id, String pictureTime) {
        RespEventPHL respEvent = TrackAirMessageFactory.getResp("PHL");
        // Camera id and photo time are copied unchanged.
        respEvent.cameraId = id;
        respEvent.photoTime = pictureTime;
        respEvent.send();
    }

    @Override
    public void sendPHD(String id, String pictureTime, String base64Photo) {
        int base64ContentLength = base64Photo.length();

        // The base64 text is split into frames of at most 1200 characters. The frame count is
        // length / 1200 rounded up and at least 1, so 2500 characters give 3 frames of 1200, 1200 and 100. An empty
        // photo still sends one frame with length 0, and a null photo throws NullPointerException
        // at length().
        final int PHOTO_SEGMENT_SIZE = 1200;
        // Ceiling division clamped to at least one frame so that an empty photo still produces a
        // report.
        int totalFrames = Math.max(1, (base64ContentLength + PHOTO_SEGMENT_SIZE - 1) / PHOTO_SEGMENT_SIZE); //Frames count.
        int currentFrameIndex = 1;
        int currentStringIndex = 0;
        while (currentFrameIndex <= totalFrames) {
            // A new PHD message is built for each frame, repeating the camera id, photo time and
            // total frame count.
            RespEventPHD respEvent = TrackAirMessageFactory.getResp("PHD");
            respEvent.cameraId = id;
            respEvent.photoTime = pictureTime;
            respEvent.totalFrames = String.valueOf(totalFrames);
            respEvent.currentFrameIndex = String.valueOf(currentFrameIndex);
            int currentPhotoDataLength = PHOTO_SEGMENT_SIZE;
            // Every frame but the last carries 1200 characters, and the last takes the remainder.
            // A 2400-character photo gives 2 frames and a last frame of 2400 minus 1200, so 1200.
            if (currentFrameIndex >= totalFrames) {
                currentPhotoDataLength = base64ContentLength - PHOTO_SEGMENT_SIZE*(currentFrameIndex-1);
            }
            respEvent.photoDataLength = String.valueOf(currentPhotoDataLength);
            Log.d(TAG,"sendPHD RS232 Camera totalFrames  = " + totalFrames
                    + ", base64ContentLength = " + base64ContentLength
                    + ", currentFrameIndex = " + currentFrameIndex + ", currentPhotoDataLength = " + currentPhotoDataLength
                    + ", currentStringIndex = " + currentStringIndex);
            // The running string index marks where the next frame starts. It is advanced only
            // after the send, so frames are contiguous and do not overlap.
            respEvent.photoData = base64Photo.substring(currentStringIndex, currentStringIndex + currentPhotoDataLength);
            respEvent.send();
            currentStringIndex = currentStringIndex + currentPhotoDataLength;
            currentFrameIndex ++;
        }
    }
}

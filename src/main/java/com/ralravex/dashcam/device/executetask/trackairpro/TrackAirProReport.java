/*
 * Turns device events into binary report records for the TYPE_TRACK_AIR_PRO protocol. Each IReport
 * callback picks a record config class and an event code, fills data blocks keyed by BaseData
 * class, and has TrackAirProFactory build a BaseBinMessage. That message is sent directly, sent
 * for a result, or handed to RealTimePositioningManager. Many callbacks go through the
 * sendRecordByMode overloads, which read the record's mode string and skip the record when the
 * mode is "0". The single instance holds connection state that the callbacks share: whether
 * sendPNA's record went out, whether sending is open after a connect, cached heartbeat bytes, and
 * the last update and geofence payloads that other code reads back through getters.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import android.content.Intent;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.common.utils.ThreadUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.communication.CommunicationManager;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPD;
import com.ralravex.dashcam.device.executetask.qms.task.UPCTask;
import com.ralravex.dashcam.device.executetask.sensor.CraHandlerTask;
import com.ralravex.dashcam.device.executetask.sensor.SensorConstant;
import com.ralravex.dashcam.device.executetask.trackair.MessageParser;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.UPDCode;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_CRASH;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_SOS;
import com.ralravex.dashcam.device.executetask.trackairpro.data.BaseData;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_101;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_102;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_104;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_111;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_119;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_142;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_143;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_144;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_156;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_160;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_19;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_27;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_92;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_93;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.EmergencyManager;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_01;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_03;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_05;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_10;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_14;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_16;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_17;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_1C;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_20;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_23;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_2E;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_2F;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_30;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_31;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_41;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_50;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_54;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_69;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_6A;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_6C;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_74;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_75;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_76;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_9C;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_D0;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_D1;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_D3;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_F1;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_F2;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.selftest.SelfTestManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.IReport;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;
import com.ralravex.dashcam.device.executetask.utils.power.TrackAirProBackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RealTimePositioningManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateCfgManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Used only through INSTANCE, because the constructor is private. All mutable state lives in
 * volatile fields or is touched in synchronized methods, since callbacks can arrive from different
 * threads.
 */
public class TrackAirProReport implements IReport {

    private static final String TAG = "TrackAirProReport";

    public static final TrackAirProReport INSTANCE = new TrackAirProReport();

    private TrackAirProReport() {
    }

    @Override
    public void sendSOD(String codeStatus, String videoSource, String serialNumber) {
        LoggerUtil.d("0F03", TAG, "--sendSOD-- codeStatus = " + codeStatus + ", videoSource = " + videoSource);
        // codeStatus goes to getEventCodeByStatus without the length check that sendPIC and
        // sendVDO apply.
        byte eventCode = RecordCfg_D3.getEventCodeByStatus(codeStatus);
        // Two data blocks go into one D3 record: the Data_104 content built for video (flag true)
        // and the Data_160 bytes for the same source.
        ArrayMap<Class<? extends BaseData>, List<Byte>> map = new ArrayMap<>();
        List<Byte> contentListBySource = Data_104.getContentListBySource(true, videoSource);
        map.put(Data_104.class, contentListBySource);
        List<Byte> videoSourceContent = Data_160.fromVideoSource(videoSource);
        map.put(Data_160.class, videoSourceContent);
        BaseBinMessage sod = TrackAirProFactory.getReport(Collections.singletonList(new Pair<Class<? extends
                BaseRecordCfg>, Integer>(RecordCfg_D3.class, (int) eventCode)), map);
        sod.send();
    }

    @Override
    public void sendPIC(String serialNumber, String codeStatus, String picSource, String totalFrames,
                        String currentFameIndex, String photoDataLength, String photoData) {
        // Stays 0 unless codeStatus has exactly three characters, so a null or malformed status
        // still sends a D1 record with event code 0.
        byte eventCode = 0;
        if (codeStatus != null && codeStatus.length() == 3) {
            eventCode = RecordCfg_D1.getEventCodeByStatus(codeStatus);
        }
        // The false flag selects the picture form of the Data_104 content, where sendSOD and
        // sendVDO pass true for video.
        List<Byte> contentListBySource = Data_104.getContentListBySource(false, picSource);
        BaseBinMessage pic = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(RecordCfg_D1.class, (int) eventCode), Data_104.class, contentListBySource);
        pic.send();
    }

    @Override
    public void sendVDO(String codeStatus, String videoSource, String serialNumber) {
        int eventCode = 0;
        if (codeStatus != null && codeStatus.length() == 3) {
            // Drops the middle character and parses the rest as hex. For example, "1A2" becomes
            // "12", which is 0x12 = 18. A non-hex outer character throws NumberFormatException.
            eventCode = Integer.parseInt(codeStatus.substring(0, 1) + codeStatus.substring(2), 16);
        }
        List<Byte> contentListBySource = Data_104.getContentListBySource(true, videoSource);
        BaseBinMessage vdo = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(RecordCfg_D0.class, eventCode), Data_104.class, contentListBySource);
        vdo.send();
    }

    @Override
    public void sendDIS() {
        // Record 41 always carries the current Data_111 content and takes no mode check, so it is
        // sent even when other records are disabled.
        BaseBinMessage reportDIS = TrackAirProFactory.getReport(RecordCfg_41.class, Data_111.class, Data_111.getContentList());
        reportDIS.send();
    }

    @Override
    public void sendIGN(long duration, long eventTime) {
        // The event time goes in as a Data_19 block, and Data_27 with true marks the on state.
        // sendIGF builds the same map with false.
        ArrayMap<Class<? extends BaseData>, List<Byte>> map = getData19Map(eventTime);
        map.put(Data_27.class, Data_27.getList(true));
        // Mode comes from RecordCfg_30, event code is 0, and the record is sent without waiting
        // for a result.
        sendRecordByMode(RecordCfg_30.class, RecordCfg_30.getModeStr(), 0, map, false, null);
    }

    @Override
    public void sendVGN(long duration, long eventTime) {
        // Reports the same record 30 as sendIGN, with no separate record for this event.
        sendIGN(duration, eventTime);
    }

    private static ArrayMap<Class<? extends BaseData>, List<Byte>> getData19Map(long eventTime) {
        // A new map is returned on each call so that callers can add their own blocks without
        // touching another call's data.
        ArrayMap<Class<? extends BaseData>, List<Byte>> map = new ArrayMap<>();
        List<Byte> bytes = BaseBinMessage.addTime(eventTime);
        map.put(Data_19.class, bytes);
        return map;
    }

    @Override
    public void sendIGF(long duration, long eventTime) {
        ArrayMap<Class<? extends BaseData>, List<Byte>> map = getData19Map(eventTime);
        map.put(Data_27.class, Data_27.getList(false));
        // Same path as sendIGN, but with record 31 and its own mode string.
        sendRecordByMode(RecordCfg_31.class, RecordCfg_31.getModeStr(), 0, map, false, null);
    }

    @Override
    public void sendVGF(long duration, long eventTime) {
        sendIGF(duration, eventTime);
    }

    @Override
    public void sendMPN() {
        // Record 23 is shared by the supply start and stop events here and by the low and normal
        // events in onExternalPowerLow and onExternalPowerNormal. Only the event code tells them
        // apart.
        sendRecordByMode(RecordCfg_23.class, RecordCfg_23.getModeStr(), RecordCfg_23.EventCode.START_SUPPLYING);
    }

    @Override
    public void sendMPF(long eventTime) {
        // Unlike sendMPN, the stop event carries a Data_19 time block built from eventTime.
        sendRecordByMode(RecordCfg_23.class, RecordCfg_23.getModeStr(), RecordCfg_23.EventCode.STOP_SUPPLYING, eventTime);
    }

    /**
     * True when sendPNA's record 01 passed the mode check. onConnected reads it once, clears it,
     * and skips record 03 for that connection.
     */
    private volatile boolean isSendPNA = false;

    @Override
    public void sendPNA(byte eventCode) {
        // sendRecordByMode returns false when record 01's mode is "0", so the flag records whether
        // the record actually went into the send path.
        isSendPNA = sendRecordByMode(RecordCfg_01.class, RecordCfg_01.getModeStr(), eventCode);
    }

    @Override
    public void sendPFAForResult(int eventCode, int timeout) {
        // The call sends for a result and waits up to timeout. If it runs on the main thread,
        // sendRecordByMode logs an error but still sends.
        sendRecordByMode(RecordCfg_05.class, RecordCfg_05.getModeStr(), eventCode, true, timeout);
    }

    @Override
    public void sendBTC() {
        sendRecordByMode(RecordCfg_20.class, RecordCfg_20.getModeStr(), RecordCfg_20.EventCode.STARTED_CHARGE);
    }

    @Override
    public void sendSTC() {
        String modeStr = RecordCfg_20.getModeStr();
        // Only an exact 100 percent counts as fully charged, so 99 percent reports the
        // stopped-but-not-full code.
        int eventCode = TrackAirProBackupBatteryManager.getInstance().getPercentage() == 100 ? RecordCfg_20.EventCode.FULLY_CHARGED : RecordCfg_20.EventCode.STOPPED_CHARGING_BUT_NOT_FULLY_CHARGED;
        sendRecordByMode(RecordCfg_20.class, modeStr, eventCode);
    }

    @Override
    public void sendBPL() {
        Boolean bplStatus = TrackAirProBackupBatteryManager.INSTANCE.getBplStatus();
        // A null status means no alarm state is known, so nothing is sent. true maps to ALARM_1
        // and false to ALARM_2.
        if (bplStatus == null)
            return;
        String modeStr = RecordCfg_20.getModeStr();
        int eventCode = bplStatus ? RecordCfg_20.EventCode.ALARM_1 : RecordCfg_20.EventCode.ALARM_2;
        sendRecordByMode(RecordCfg_20.class, modeStr, eventCode);
    }

    @Override
    public void sendUPD(byte updateType, int curProtocolType, short code, int retry, boolean sendForResult) {
        // Other protocol types are ignored, because this report only builds TrackAirPro records.
        if (curProtocolType != IProtocolSender.TYPE_TRACK_AIR_PRO) {
            LoggerUtil.i("0F03", TAG, "NOT TrackAirPro");
            return;
        }
        // The confirm code sends nothing and returns before the QmsUPD codes are cleared, so those
        // codes stay available for the next call.
        if (code == UPDCode.confirmUpdate(updateType)) {
            return;
        }

        // Each UPDCode helper takes updateType, so the same short code can mean different steps
        // for different update types. A code that matches none of the branches is still sent, with
        // event code -1.
        byte eventCode = -1;
        byte reasonCode = 0;
        if (code == UPDCode.refuseUpdate(updateType)) {
            eventCode = 4;
        } else if (code == UPDCode.backendServerCancel(updateType)) {
            eventCode = 5;
        } else if (code == UPDCode.refuseUpdateByBatteryLow(updateType)) {
            eventCode = 4;
            reasonCode = 17;
        } else if (code == UPDCode.startDownload(updateType)) {
            eventCode = 1;
        } else if (code == UPDCode.downloadSuccessfully(updateType)) {
            return;
        } else if (code == UPDCode.downloadFail(updateType)) {
            eventCode = 7;
            // Integer.MIN_VALUE is the "not set" value for QmsUPD's codes. When one is set, it
            // replaces the default download-fail event code 7.
            if (QmsUPD.At.lastUpdateCode != Integer.MIN_VALUE) {
                eventCode = (byte) QmsUPD.At.lastUpdateCode;
            }
        } else if (code == UPDCode.versionIncorrect(updateType)) {
            eventCode = 4;
            reasonCode = 52;
        } else if (code == UPDCode.startUpdate(updateType)) {
            eventCode = 2;
        } else if (code == UPDCode.updateSuccessfully(updateType)) {
            eventCode = 3;
        } else if (code == UPDCode.updateFail(updateType)) {
            eventCode = 8;
            // Defaults to -1 when no sub code is stored; a stored sub code replaces it.
            reasonCode = -1;
            if (QmsUPD.At.lastUpdateSubCode != Integer.MIN_VALUE) {
                reasonCode = (byte) QmsUPD.At.lastUpdateSubCode;
            }
        } else if (code == UPDCode.cancelUpdateByBatteryLow(updateType)) {
            eventCode = 4;
            reasonCode = 17;
        }

        // Any branch that left the reason at 0 takes the stored sub code instead. For example,
        // startDownload with a stored sub code of 9 sends event 1 with reason 9.
        if (reasonCode == 0 && QmsUPD.At.lastUpdateSubCode != Integer.MIN_VALUE) {
            reasonCode = (byte) QmsUPD.At.lastUpdateSubCode;
        }
        // Both stored codes are cleared before sending, so a later call does not report a stale
        // code.
        QmsUPD.At.lastUpdateSubCode = Integer.MIN_VALUE;
        QmsUPD.At.lastUpdateCode = Integer.MIN_VALUE;

        // The payload starts with event code, reason code and the mapped type byte. For example,
        // updateType 0xB is written as 0x0A, and an unlisted type such as 3 is written unchanged.
        // addReserved then extends the list before it is sent.
        List<Byte> list = new ArrayList<>();
        list.add(eventCode);
        list.add(reasonCode);
        // update type as reported in the record
        if (updateType == 0) {
            list.add((byte) 1);
        } else if (updateType == 1) {
            list.add((byte) 9);
        } else if (updateType == 0xB) {
            list.add((byte) 0xA);
        } else {
            list.add(updateType);
        }
        BaseBinMessage.addReserved(list, 4);
        // The payload is kept only while UpdateManager reports an update in progress. Otherwise
        // the cached list is cleared, so getLastData101List returns null.
        if (UpdateManager.isUpdating()) {
            lastData101List = list;
        } else {
            lastData101List = null;
        }
        TrackAirProFactory.getReport(RecordCfg_F1.class, Data_101.class, list).send();
    }


    /**
     * The last record F1 payload, held only during an update and read back through
     * getLastData101List.
     */
    private volatile List<Byte> lastData101List;

    public List<Byte> getLastData101List() {
        return lastData101List;
    }

    /**
     * The last record F2 payload, held only while UpdateCfgManager reports an update in progress.
     */
    private volatile List<Byte> lastData102List;

    public List<Byte> getLastData102List() {
        return lastData102List;
    }

    @Override
    public void sendUPC(int protocolType, int result, int cmdSum, int lineNum) {
        if (protocolType != IProtocolSender.TYPE_TRACK_AIR_PRO) {
            LoggerUtil.i("0F03", TAG, "NOT TrackAirPro");
            return;
        }
        // A result code that no case lists leaves status at -1 and still sends.
        byte status = -1;
        byte code = 0;
        switch (result) {
            case 100:
            // 100, 101, 201 and 305 return before the UPCTask codes are cleared, so those codes
            // carry over to the next result.
            case 101:
                return;
            case 103:
                // 103 sets code 17 and falls through to 102, so both get status 4. A stored sub
                // code still overrides the 17 after the switch.
                code = 17;
            case 102:
                status = 4;
                break;
            case 200:
                status = 1;
                break;
            case 201:
                return;
            case 202:
                status = 7;
                // A stored update code replaces the default status 7.
                if (UPCTask.getInstance().lastUpdateCode != null) {
                    status = UPCTask.getInstance().lastUpdateCode;
                }
                code = 0;
                break;
            case 300:
                status = 2;
                break;
            case 301:
                status = 3;
                break;
            case 302:
                status = 8;
                break;
            case 304:
            case 306:
                status = 4;
                break;
            case 305:
                return;

        }
        // A non-null stored sub code overrides the code chosen in the switch for every sent
        // result.
        if (UPCTask.getInstance().lastUpdateSubCode != null) {
            code = UPCTask.getInstance().lastUpdateSubCode;
        }
        UPCTask.getInstance().lastUpdateCode = null;
        UPCTask.getInstance().lastUpdateSubCode = null;
        List<Byte> list = new ArrayList<Byte>();
        list.add(status);
        list.add(code);
        // The payload is status, code, then the bytes that addReserved adds. The F2 record is sent
        // whether or not the payload is cached.
        BaseBinMessage.addReserved(list, 5);
        if (UpdateCfgManager.isUpdating()) {
            lastData102List = list;
        } else {
            lastData102List = null;
        }
        TrackAirProFactory.getReport(RecordCfg_F2.class, Data_102.class, list).send();
    }

    @Override
    public void sendGSS(boolean loss) {
        int eventCode = 0;
        // Signal loss maps to event code 0, and recovery maps to 1.
        if (!loss) {
            eventCode = 1;
        }
        sendRecordByMode(RecordCfg_1C.class, RecordCfg_1C.getModeStr(), eventCode);
    }

    @Override
    public void sendLBC(String phoneNumber) {
        // The true flag is passed to Data_119 with the phone number. Record 69 is sent without a
        // mode check.
        BaseBinMessage lbc = TrackAirProFactory.getReport(RecordCfg_69.class, Data_119.class, Data_119.getContentList(phoneNumber, true));
        lbc.send();
    }

    @Override
    public void sendIDF(int durationOfIdlingStatus) {
        // Record 54 for leaving idle is sent only when the leave-idling setting is exactly "1".
        // Any other value just logs.
        if ("1".equals(RecordCfg_54.getLeaveIdlingReportStr())) {
            sendRecordByMode(RecordCfg_54.class, RecordCfg_54.getModeStr(), RecordCfg_54.EventCode.EXIT_IDL);
        } else {
            LoggerUtil.i("0F", TAG, "not sendIDF");
        }
    }

    /**
     * @param eventCode idling event code; 0 is sent only when the enter idling report is enabled
     */
    @Override
    public void sendIDN(int eventCode) {
        // Event code 2 is sent whenever record 54's mode allows it. Codes other than 0 and 2 send
        // nothing.
        switch (eventCode) {
            case 0:
                if ("1".equals(RecordCfg_54.getEnterIdlingReportStr())) {
                    sendRecordByMode(RecordCfg_54.class, RecordCfg_54.getModeStr(), eventCode);
                } else {
                    LoggerUtil.i("0F", TAG, "not sendIDN");
                }
                break;
            case 2:
                sendRecordByMode(RecordCfg_54.class, RecordCfg_54.getModeStr(), eventCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void sendSimCardDSA(int alarmType) {
        // triggerReport defaults to true.
        sendSimCardDSA(alarmType, true);
    }

    @Override
    public void sendSimCardDSA(int alarmType, boolean triggerReport) {
        // No record is built here. The SIM card check goes to SelfTestManager, which receives
        // triggerReport.
        SelfTestManager.startSelfTest(SelfTestManager.getSimCardConnectivity(), triggerReport);
    }

    @Override
    public void sendDOGForResult() {

    }

    @Override
    public void sendTfCardDSA(int tfCardState) {
        // The TF card check goes to SelfTestManager, which is not given a triggerReport flag here.
        SelfTestManager.startSelfTest(SelfTestManager.getTfCardConnectivity());
    }

    @Override
    public void sendOSP(int level, long eventTime) {
        // level is used directly as record 14's event code, with eventTime attached as a Data_19
        // block.
        sendRecordByMode(RecordCfg_14.class, RecordCfg_14.getModeStr(), level, eventTime);
    }

    public static boolean sendRecordByMode(Class<? extends BaseRecordCfg> recordId, String mode, int eventCode) {
        // With a null data class and null content, the map holds one entry with a null key and a
        // null value. androidx ArrayMap accepts null keys.
        return sendRecordByMode(recordId, mode, eventCode, null, null);
    }

    private static boolean sendRecordByMode(Class<? extends BaseRecordCfg> recordId, String mode, int eventCode, long time) {
        // Wraps the time into a Data_19 block so that the record carries the event time instead of
        // leaving it to the factory.
        return sendRecordByMode(recordId, mode, eventCode, Data_19.class, BaseBinMessage.addTime(time));
    }

    private static boolean sendRecordByMode(Class<? extends BaseRecordCfg> recordId, String mode, int eventCode, Class<? extends BaseData> dataId, List<Byte> content) {
        return sendRecordByMode(recordId, mode, eventCode, dataId, content, false, null);
    }

    private static boolean sendRecordByMode(Class<? extends BaseRecordCfg> recordId, String mode, int eventCode, boolean isForResult, Integer maxWaitResultTime) {
        return sendRecordByMode(recordId, mode, eventCode, null, null, isForResult, maxWaitResultTime);
    }

    private static boolean sendRecordByMode(Class<? extends BaseRecordCfg> recordId, String mode, int eventCode, Class<? extends BaseData> dataId, List<Byte> content, boolean isForResult, Integer maxWaitResultTime) {
        ArrayMap<Class<? extends BaseData>, List<Byte>> map = new ArrayMap<>();
        // Every overload ends up here. It builds a single-entry map so that the map-based method
        // below is the only place where mode routing happens.
        map.put(dataId, content);
        return sendRecordByMode(recordId, mode, eventCode, map, isForResult, maxWaitResultTime);
    }

    private static boolean sendRecordByMode(Class<? extends BaseRecordCfg> recordId, String mode, int eventCode, ArrayMap<Class<? extends BaseData>, List<Byte>> map, boolean isForResult, Integer maxWaitResultTime) {
        // Returns true once the record passes the mode check, whatever the mode is. It returns
        // false only for mode "0". Callers such as onConnected and sendPNA rely on this.
        String recordIdStr = BaseRecordCfg.getRecordIdStr(recordId);
        // A for-result send blocks the caller. On the main thread this is only logged, not
        // prevented.
        if (ThreadUtils.isMainThread() && isForResult) {
            LoggerUtil.e("0F03", TAG, "send record " + recordIdStr + ", in main thread");
        }
        if (!"0".equals(mode)) {
            BaseBinMessage report = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(recordId, eventCode), map);
            // Only records that carry location data use the "12" and "11" modes. Other records are
            // sent directly under any mode except "0".
            if (BaseRecordCfg.isRecordHasLocationData(recordId)) {
                // record has location data
                if ("12".equals(mode)) {
                    LoggerUtil.i("0F03", TAG, "record " + recordIdStr + " event first");
                    // In mode "12" the event record goes out at once. When LocationFailedManager
                    // reports loss, a second record with the event code translated by
                    // translateEventCodeForEventFirst is queued through
                    // RealTimePositioningManager, reusing the same data map.
                    send(isForResult, maxWaitResultTime, report);
                    if (LocationFailedManager.getInstance().isLoss()) {
                        LoggerUtil.i("0F03", TAG, "record " + recordIdStr + " request location");
                        eventCode = BaseBinMessage.translateEventCodeForEventFirst(eventCode);
                        BaseBinMessage report2 = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(recordId, eventCode), map);
                        RealTimePositioningManager.getInstance().asyncSend(report2, isForResult, maxWaitResultTime);
                    }
                } else if ("11".equals(mode)) {
                    LoggerUtil.i("0F03", TAG, "record " + recordIdStr + " location first");
                    // In mode "11" nothing is sent directly. The report waits in
                    // RealTimePositioningManager, which sends it asynchronously.
                    RealTimePositioningManager.getInstance().asyncSend(report, isForResult, maxWaitResultTime);
                } else {
                    LoggerUtil.i("0F03", TAG, "record " + recordIdStr + " enabled");
                    send(isForResult, maxWaitResultTime, report);
                }
            } else {
                // not location report
                LoggerUtil.i("0F03", TAG, "record " + recordIdStr + " not location data");
                send(isForResult, maxWaitResultTime, report);
            }
            return true;
        } else {
            LoggerUtil.i("0F03", TAG, "not send record " + recordIdStr);
            return false;
        }
    }

    private static void send(boolean isForResult, Integer maxWaitResultTime, BaseBinMessage report) {
        // A null maxWaitResultTime uses sendForResult's default wait instead of a given timeout.
        if (isForResult) {
            if (maxWaitResultTime != null) {
                report.sendForResult(maxWaitResultTime);
            } else {
                report.sendForResult();
            }
        } else {
            report.send();
        }
    }

    /**
     * The last Data_92 payload built by sendGIN or sendGOT, read back through getLastData92List.
     */
    private volatile List<Byte> lastData92List;

    @Override
    public void sendGIN(byte areaType, byte geoIdPeoIdGroup, String time) {
        // Status byte 0 marks entry. The payload is cached before sending so that readers see the
        // latest geofence event.
        List<Byte> list = lastData92List = Data_92.fromGeoIdAndStatus(geoIdPeoIdGroup, (byte) 0);
        // Data_93 content is refreshed before the report is built, for the factory to pick up.
        Data_93.refreshContent();
        BaseBinMessage report = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(RecordCfg_17.class, RecordCfg_17.EventCode.ENTERS_THE_GEO), Data_92.class, list);
        report.send();
    }

    @Override
    public void sendGOT(byte areaType, byte geoIdPeoIdGroup, String time) {
        // Status byte 1 marks exit. Otherwise this matches sendGIN.
        List<Byte> list = lastData92List = Data_92.fromGeoIdAndStatus(geoIdPeoIdGroup, (byte) 1);
        Data_93.refreshContent();
        BaseBinMessage report = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(RecordCfg_17.class, RecordCfg_17.EventCode.EXITS_THE_GEO), Data_92.class, list);
        report.send();
    }

    public List<Byte> getLastData92List() {
        return lastData92List;
    }

    @Override
    public void sendSOS(int eventCode) {
        // One timestamp is taken and used both for IProtocolConfig.SOS.send and for the record 10
        // time block inside the callback.
        long time = System.currentTimeMillis();
        if (IProtocolConfig.SOS.send(time, v ->
                sendRecordByMode(RecordCfg_10.class, RecordCfg_10.getModeStr(), eventCode, time))) {
            // The emergency profile starts only when SOS.send returns true, and it runs for the
            // duration set in AT_SOS.
            EmergencyManager.INSTANCE.emergency(EmergencyManager.TriggerType.SOS, true, AT_SOS.getSOSDuration());
        }
    }

    @Override
    public void sendBTN(long time, Intent intent) {
        // A null intent or an empty key address ends the call before any extra is read.
        String address = intent == null ? null : intent.getStringExtra("android.intent.action.RALRAVEX_KEY_ADDRESS");
        if (StringUtils.isEmpty(address)) {
            return;
        }

        String deviceType = intent.getStringExtra("android.intent.action.RALRAVEX_DEVICE_TYPE");
        // Only device type "11" is reported. Other types return without sending.
        if (!"11".equals(deviceType)) {
            return;
        }
        // Missing int extras default to 0 for both battery level and event code.
        int batteryLevel = intent.getIntExtra("android.intent.action.RALRAVEX_KEY_VOLTAGE", 0);
        int code = intent.getIntExtra("android.intent.action.RALRAVEX_EVENT_CODE", 0);
        // The address has its colons removed before going into the Data_156 block with the device
        // type and battery level.
        String removeColon = LeUtils.removeColon(address);
        BaseBinMessage report = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(RecordCfg_9C.class, code), Data_156.class, Data_156.fromMac(removeColon, deviceType, batteryLevel));
        report.send();
    }

    @Override
    public long sendFRI(byte reportType) {
        // Record 50 is built with no event code or data map. The message's dateTimeMillis is
        // returned so that the caller knows the report time.
        BaseBinMessage friReport = TrackAirProFactory.getReport(RecordCfg_50.class);
        friReport.send();
        return friReport.dateTimeMillis;
    }

    @Override
    public void sendFTP(String uploadState, String filePath, String fileName) {
        // The content is built before the switch, even for an upload state that sends nothing.
        final List<Byte> contentList = Data_104.getContentList(filePath);
        // Upload states "0", "1" and "2" map to event codes 1, 2 and 3. Any other string sends
        // nothing, and a null state throws NullPointerException from the string switch.
        switch (uploadState) {
            case "0":
                sendRecordByMode(RecordCfg_2F.class, RecordCfg_2F.getModeStr(), 1, Data_104.class, contentList);
                break;
            case "1":
                sendRecordByMode(RecordCfg_2F.class, RecordCfg_2F.getModeStr(), 2, Data_104.class, contentList);
                break;
            case "2":
                sendRecordByMode(RecordCfg_2F.class, RecordCfg_2F.getModeStr(), 3, Data_104.class, contentList);
                break;
        }
    }

    @Override
    public void sendAWS(String uploadState, String filePath, String fileName) {
        final List<Byte> contentList = Data_104.getContentList(filePath);
        // Same state mapping as sendFTP, but with record 2E instead of 2F.
        switch (uploadState) {
            case "0":
                sendRecordByMode(RecordCfg_2E.class, RecordCfg_2E.getModeStr(), 1, Data_104.class, contentList);
                break;
            case "1":
                sendRecordByMode(RecordCfg_2E.class, RecordCfg_2E.getModeStr(), 2, Data_104.class, contentList);
                break;
            case "2":
                sendRecordByMode(RecordCfg_2E.class, RecordCfg_2E.getModeStr(), 3, Data_104.class, contentList);
                break;
        }
    }

    @Override
    public void sendPSG(long eventTime) {
        sendRecordByMode(RecordCfg_16.class, RecordCfg_16.getModeStr(), 0);
    }

    @Override
    public boolean sendPGR(int type, CraHandlerTask.PgrInfo pgr) {
        // pgr.count is the event id written into the Data_144 block.
        int eventId = pgr.count;
        // Type 0 builds the before-crash set, with both the sparse samples and the per-second
        // samples. Any other type builds only per-second samples from after the crash.
        boolean need2HzData = type == 0;
        GNSSLocation[] gnssDataPer5Sec = null;
        if (need2HzData) {
            byte count = AT_CRASH.getGNSS02HzSamplesBeforeCrash();
            gnssDataPer5Sec = new GNSSLocation[count];
            // Reads every fifth slot of the gps ring from prev.read_idx, wrapping at
            // CRD_PGR_DATA_NUM. For example, read_idx 3 gives slots 3, 8, 13 and so on, modulo
            // that size.
            int read_idx = pgr.prev.read_idx;
            for (int i = 0; i < count; i++) {
                int index = (i * 5 + read_idx) % CraHandlerTask.CRD_PGR_DATA_NUM;
                gnssDataPer5Sec[i] = pgr.gps[index];
            }
        }
        LoggerUtil.d("0F03", TAG, "--sendPGR-- type = " + type + ", gnssDataPer5Sec = " + gnssDataPer5Sec + ", len = " + (gnssDataPer5Sec == null ? 0 : gnssDataPer5Sec.length));

        // The sample count depends on the type: per-second before the crash for type 0, after the
        // crash otherwise.
        int count = need2HzData ? AT_CRASH.getGNSS1HzSamplesBeforeCrash() : AT_CRASH.getGNSS1HzSamplesAfterCrash();
        GNSSLocation[] gnssDataPerSec = new GNSSLocation[count];
        // Per-second samples take consecutive slots from the prev or post read index, wrapping at
        // CRD_PGR_DATA_NUM.
        int read_idx = need2HzData ? pgr.prev.read_idx : pgr.post.read_idx;
        for (int i = 0; i < count; i++) {
            int index = (i + read_idx) % CraHandlerTask.CRD_PGR_DATA_NUM;
            gnssDataPerSec[i] = pgr.gps[index];
        }
        LoggerUtil.d("0F03", TAG, "--sendPGR-- type = " + type + ", gnssDataPerSec = " + gnssDataPerSec + ", len = " + gnssDataPerSec.length);

        // For types other than 0, gnssDataPer5Sec is passed as null.
        List<Byte> data = Data_144.fromContent(eventId, need2HzData, gnssDataPer5Sec, gnssDataPerSec);
        BaseBinMessage report = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(RecordCfg_76.class, 0x00), Data_144.class, data);
        // Returns the send result, unlike most senders here, so that the caller can tell whether
        // the record went out.
        return report.send();
    }

    @Override
    public void sendCRA(int eventId, long eventTime, int crashType, float maxAccelByG) {
        // Peak acceleration in g is scaled by 1000 and truncated to int. For example, 2.5 g
        // becomes 2500 and 1.2345 g becomes 1234.
        BaseBinMessage report = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(RecordCfg_74.class, 0x00), Data_142.class, Data_142.fromIDPeakAcceleration(eventId, (int) (maxAccelByG * 1000)));
        report.send();
    }

    @Override
    public void sendCRD(SensorConstant.SnsrCrashInfo crash_info, SensorConstant.SnsrDataBlock crash_data, int total_fra) {
        // Sensor data is sent unless the record-sensor-data setting is exactly "0".
        if (!"0".equals(AT_CRASH.getRecordSensorDataStr())) {
            int event_id = crash_info.event_id;
            boolean blockFlag = true;
            // Data types 1 and 3 clear the block flag. All other types keep it true.
            if (crash_data.type == 1 || crash_data.type == 3) {
                blockFlag = false;
            }
            SensorConstant.SnsrAcceleration[] accelData = crash_data.data.acc;
            SensorConstant.SnsrAngularrate[] gyroData = crash_data.data.ang;
            // The lengths are logged null-safely because the acceleration and angular rate arrays
            // may be null.
            LoggerUtil.i("0F03", TAG, "--sendCRD-- accelData = " + accelData + ", len = " + (accelData == null ? 0 : accelData.length));
            LoggerUtil.i("0F03", TAG, "--sendCRD-- gyroData = " + gyroData + ", len = " + (gyroData == null ? 0 : gyroData.length));
            List<Byte> data = Data_143.fromContent(event_id, blockFlag, accelData, gyroData);
            BaseBinMessage report = TrackAirProFactory.getReport(new Pair<Class<? extends BaseRecordCfg>, Integer>(RecordCfg_75.class, 0x00), Data_143.class, data);
            report.send();
        }
    }

    /**
     * The last encoded heartbeat bytes, reused when SHBD mode resends an unchanged heartbeat.
     */
    private volatile byte[] lastHbdData;
    /**
     * A heartbeat held back while sending is closed. onSendMessage sends it once and clears it.
     */
    private volatile byte[] lastHbdDataForReport;
    /**
     * -1 means no heartbeat count number has been recorded, which forces a new heartbeat on the
     * next SHBD call.
     */
    private volatile int lastHBDCountNumber = -1;
    /**
     * Set by onSHBD and cleared after each heartbeat, so a fresh message is built exactly once
     * after a request.
     */
    private volatile boolean onSHBD;

    @Override
    public synchronized long sendHBD() {
        byte[] data;
        long time;
        // With SHBD enabled, the cached bytes are resent with the current time when a count number
        // exists and onSHBD has not fired since the last heartbeat. Otherwise a new message is
        // encoded and its count number is stored.
        if (ProtocolControl.get(IProtocolConfig.HBD.class).isSHBDEnable()) {
            if (lastHBDCountNumber != -1 && !onSHBD) {
                data = lastHbdData;
                time = System.currentTimeMillis();
            } else {
                BaseBinMessage msg = TrackAirProFactory.getHBD();
                // The time is taken from the new message itself, so the returned time matches the
                // encoded heartbeat.
                time = msg.generateDateTime();
                data = MessageParser.encodeMessageToBytes(msg);
                // setCountNumber reads the encoded bytes, so it must run after
                // encodeMessageToBytes.
                msg.setCountNumber(data);
                lastHBDCountNumber = msg.countNumber;
            }
        } else {
            BaseBinMessage msg = TrackAirProFactory.getHBD();
            time = msg.generateDateTime();
            data = MessageParser.encodeMessageToBytes(msg);
            msg.setCountNumber(data);
        }
        // Cached on every path, so the next SHBD resend uses the most recent bytes.
        lastHbdData = data;
        onSHBD = false;
        // Until onSendMessage opens sending after a connect, the heartbeat is cached, and a later
        // heartbeat replaces an earlier cached one. Once sending is open, it goes straight to
        // CommunicationManager.
        if (!isSendMessage) {
            LoggerUtil.i("0F03", TAG, "cache hbd");
            lastHbdDataForReport = data;
        } else {
            lastHbdDataForReport = null;
            CommunicationManager.getInstance(Utils.getApp()).sendProtocol(data, 4);
        }
        return time;
    }

    @Override
    public synchronized void onSHBD() {
        // Synchronized with sendHBD so that the flag cannot flip while a heartbeat is being built.
        onSHBD = true;
    }

    @Override
    public void resetHBDCountNumber() {
        // Not synchronized, so it relies on the volatile field. The next SHBD heartbeat is then
        // built from scratch.
        lastHBDCountNumber = -1;
    }

    @Override
    public void sendSTT() {

    }

    @Override
    public void sendSTP() {

    }

    @Override
    public void sendSTR() {

    }

    /**
     * False from onConnected until onSendMessage runs. While false, sendHBD caches instead of
     * sending.
     */
    volatile private boolean isSendMessage = false;

    @Override
    public synchronized void onSendMessage() {
        // A cached heartbeat is flushed only on the transition into the open state, so repeated
        // calls do not resend it.
        if (!isSendMessage && lastHbdDataForReport != null) {
            LoggerUtil.i("0F03", TAG, "send cache hbd");
            CommunicationManager.getInstance(Utils.getApp()).sendProtocol(lastHbdDataForReport, 4);
            lastHbdDataForReport = null;
        }
        isSendMessage = true;
    }

    @Override
    public void onConnected(String ip, int port) {
        // The buffer mode is set up before anything else is sent on the new connection.
        ProtocolControl.get(IProtocolConfig.SRI.class).initBufferMode();
        LoggerUtil.i("0F03", TAG, "on connected");
        isSendMessage = false;
        // If record 01 went out since the last connect, record 03 is skipped once. Sending stays
        // closed here until onSendMessage is called.
        if (isSendPNA) {
            isSendPNA = false;
            LoggerUtil.i("0F03", TAG, "NOT Send Record 03");
            return;
        }
        // When record 03's mode is "0", no record is sent, so sending is opened here and the
        // cached heartbeat is flushed.
        if (!sendRecordByMode(RecordCfg_03.class, RecordCfg_03.getModeStr(), 0)) {
            onSendMessage();
        }
    }

    @Override
    public void onDisconnected() {
        // Record 03 is dropped from both buffers and from the positioning queue.
        removeRecord03(TrackAirBufferManager.getInstance().HH_BUF);
        removeRecord03(TrackAirBufferManager.getInstance().U_BUF);
        RealTimePositioningManager.getInstance().removeRecord03();
    }

    private static <T extends BaseTrackAirMessage> void removeRecord03(Collection<T> list) {
        // An explicit iterator lets entries be removed during the loop without
        // ConcurrentModificationException on standard collections.
        for (final Iterator<T> iterator = list.iterator(); iterator.hasNext(); ) {
            T next = iterator.next();
            // Only binary messages are checked. Their cmd is compared with record 03's id string.
            if (next instanceof BaseBinMessage) {
                String recordIdStr = BaseRecordCfg.getRecordIdStr(RecordCfg_03.class);
                if (recordIdStr.equals(next.cmd)) {
                    iterator.remove();
                    LoggerUtil.i("0F03", TAG, "remove Record 03");
                }
            }
        }
    }

    @Override
    public void onExternalPowerLow() {
        // Low external power maps to record 23's LOW event code, under record 23's mode.
        sendRecordByMode(RecordCfg_23.class, RecordCfg_23.getModeStr(), RecordCfg_23.EventCode.LOW);
    }

    @Override
    public void onExternalPowerNormal() {
        sendRecordByMode(RecordCfg_23.class, RecordCfg_23.getModeStr(), RecordCfg_23.EventCode.NORMAL);
    }

    @Override
    public void sendGES(String triggerMode, byte geoId) {

    }

    @Override
    public void sendGSM(String cmd) {

    }

    @Override
    public void sendASC() {

    }

    @Override
    public void sendWFS(int wfsWorkingState) {

    }

    @Override
    public void sendDSS(String eventId, long eventTime) {
        // eventId must be a decimal string. Anything else throws NumberFormatException before a
        // record is built.
        sendRecordByMode(RecordCfg_6C.class, RecordCfg_6C.getModeStr(), Integer.parseInt(eventId), eventTime);
    }

    @Override
    public void sendIGL() {

    }

    @Override
    public void sendACC(SensorConstant.SnsrAcceleration[] accel_data) {

    }

    @Override
    public void sendRTL() {

    }

    @Override
    public long sendOSI() {
        return 0L;
    }

    @Override
    public void sendOPB() {

    }

    @Override
    public void sendODP() {

    }

    @Override
    public void sendPDP() {

    }

    @Override
    public void sendDAR(String type) {
        // Record 6A is sent with event code 0 and no data block.
        sendRecordByMode(RecordCfg_6A.class, RecordCfg_6A.getModeStr(), 0);
    }

    @Override
    public void sendSCS() {

    }

    @Override
    public void sendLSP() {

    }

    @Override
    public void sendHBE(long eventTime, byte reportType, float[] maxAccel, float[] averageAccel, int harshBehaviorDuration) {
    }

    @Override
    public void sendHBM(long eventTime, byte reportType, float[] maxAccel) {
    }

    @Override
    public void sendCamDSA(int alarmType) {

    }
}

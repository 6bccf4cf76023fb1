/*
 * Validates and executes the RTO command of the AT protocol, where params[1] holds a hex
 * sub-command code and later fields hold its arguments. checkParams accepts or rejects the fields
 * for each sub-command, and decodeParams carries each one out, mostly by sending a query response,
 * posting an EventBus event or calling a device manager. RESET clears stored configuration, purges
 * the message buffers through deleteBuf, re-posts the commands that support the reset and then
 * notifies the listeners kept in a shared static set. Static helpers read the stored parameter
 * field back from TrackAirMMKV and test bits of the 64-bit configuration mask and of the ATI mask.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;
import android.util.Log;

import androidx.arch.core.util.Function;

import com.ralravex.bluetooth.BluetoothLeConnectManager;
import com.ralravex.bluetooth.LeConnectCallback;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.HttpUtils;
import com.ralravex.dashcam.common.utils.IPCSocketUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.QmsMMKV;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.event.AdasCalibInfoEvent;
import com.ralravex.dashcam.device.executetask.event.SODStreamEvent;
import com.ralravex.dashcam.device.executetask.event.TFCardFormatEvent;
import com.ralravex.dashcam.device.executetask.event.TakeVideoPictureEvent;
import com.ralravex.dashcam.device.executetask.event.VDOSearchEvent;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.qms.QmsBufferManager;
import com.ralravex.dashcam.device.executetask.qms.QmsMessageFactory;
import com.ralravex.dashcam.device.executetask.sensor.SensorHandler;
import com.ralravex.dashcam.device.executetask.trackair.CFG_RMD_EventMaskControl;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageDispatcher;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirSendManager;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.CAN100Communication;
import com.ralravex.dashcam.device.executetask.trackair.ble.svr.GL53MGAdvertiser;
import com.ralravex.dashcam.device.executetask.trackair.ble.wrl300.WRL300Connection;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseAckMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespCAN;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventRFQ;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryALC;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryALM;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryALS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryBTI;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespQueryCIF;
import com.ralravex.dashcam.device.executetask.utils.DriverAssistantActiveEvent;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.LoggerFileManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.WFSManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.deviceserver.controller.DeviceApiController;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds a buffer-purge helper shared by two sub-commands, the reset listener contract and the At
 * message that does the work.
 */
public class MessageRTO {

    /**
     * Used by both DELETE_BUFFER and RESET. It builds one predicate and hands it to the QMS and
     * TrackAir buffer managers, so both buffers are filtered by the same rule.
     */
    private static void deleteBuf(String[] params) {
        Function<BaseTrackAirMessage, Boolean> predicate = msg -> {
            if (msg instanceof BaseAckMessage) {
                BaseAckMessage ackMsg = (BaseAckMessage) msg;
                if (
                        "RTO".equals(ackMsg.cmd) &&
                                ackMsg.params != null &&
                                ackMsg.params.length > 0) {
                    // params[1] is the raw sub-command field, the same value getExtraAckParams
                    // puts into the ack. The predicate is false only for RTO acks whose first
                    // parameter equals it. For example, a delete with params[1] "14" singles out
                    // queued RTO acks carrying "14", and every other message gives true.
                    if (Objects.equals(params[1], ackMsg.params[0])) {
                        return false;
                    }
                }
            }

            return true;
        };
        // What clearAllBuf does with true and false is decided by the buffer managers; this method
        // only supplies the rule.
        QmsBufferManager.getInstance().clearAllBuf(predicate);
        TrackAirBufferManager.getInstance().clearAllBuf(predicate);
    }

    /**
     * Callback for code that must react after a device reset. resetType is the parsed reset
     * parameter, for example LIGHT 0 or HEAVY 1.
     */
    public interface OnResetListener {
        void onReset(byte resetType);
    }

    /**
     * RTO message built on BaseAtMessage. The fields params, serialNumber, protocolType and
     * extraMessage used below are not declared here, so they come from the base class.
     */
    public static class At extends BaseAtMessage {

        private static final String TAG = "MessageRTO.At";
        /**
         * Static, so every At instance shares the same listeners. CopyOnWriteArraySet ignores
         * duplicate registrations and iterates over a snapshot, so a listener can be added or
         * removed while onReset is running.
         */
        private static final CopyOnWriteArraySet<OnResetListener> RESET_LISTENERS = new CopyOnWriteArraySet<>();

        /**
         * Storage keys for the two parameter fields. The meaning of the second key's value depends
         * on the sub-command, which is why getATCmd, getCfgMask, getATIMask and getVDOType all
         * read that one key.
         */
        @Override
        public String[] getParamsKeys() {
            return new String[]{"AT+GTRTOSUB_COMMAND", "AT+GTRTOAT_CMD_CFG_MASK_ATI_MASK_SCS_ACTION_VOD_TYPE"};
        }

        /**
         * The ack carries params[1], the sub-command field. deleteBuf compares queued acks against
         * this same value.
         */
        @Override
        public String[] getExtraAckParams() {
            return new String[]{params[1]};
        }

        /**
         * True only for reboot, power off, reset, delete buffer and TF card format. Every other
         * sub-command gives false, and the base class decides how that result is used.
         */
        @Override
        public boolean isAckForResult(String[] params) {
            final short subCommand = getSubCommand(params[1]);
            return
                    subCommand == SubCommand.REBOOT
                            ||
                            subCommand == SubCommand.POWER_OFF
                            || subCommand == SubCommand.RESET
                            || subCommand == SubCommand.DELETE_BUFFER
                            || subCommand == SubCommand.FORMAT_TF_CARD;
        }

        @Override
        public boolean checkParams(String[] params) {
            // Base validation runs first. A false result there rejects the message before the
            // sub-command is even parsed.
            if (!super.checkParams(params)) return false;

            // The sub-command is parsed as hex, so "3C" gives 60 and selects RFQ. An empty field
            // becomes 0, which selects GPS.
            final short subCommand = getSubCommand(params[1]);

            switch (subCommand) {
                // These sub-commands have no arguments to check and are accepted as they are.
                case SubCommand.GPS:
                case SubCommand.RTL:
                case SubCommand.REBOOT:
                case SubCommand.CSQ:
                case SubCommand.VER:
                case SubCommand.BAT:
                case SubCommand.CVN:
                case SubCommand.CSN:
                case SubCommand.CID:
                case SubCommand.TMZ:
                case SubCommand.GIR:
                case SubCommand.AIF:
                case SubCommand.GSV:
                case SubCommand.INF:
                case SubCommand.CAN:
                case SubCommand.DELETE_BUFFER:
                case SubCommand.WFS:
                case SubCommand.POWER_OFF:
                    return true;

                case SubCommand.DMS:
                    return true;
                case SubCommand.CQM:
                    // CQM needs a non-empty mask in params[6]. decodeParams hands that mask to the
                    // CIF response.
                    return !TextUtils.isEmpty(params[6]);

                case SubCommand.ATI:
                    // The ATI mask must be hex within 0 to 4294967295, which is the range of an
                    // unsigned 32-bit value.
                    return MatcherUtil.matchesHexLongRange(params[2], 0L, 4294967295L);

                case SubCommand.RESET:
                    // Only reset parameters 0 (LIGHT) and 1 (HEAVY) pass this check.
                    return MatcherUtil.matchesRange0_1(params[6]);

                // The module type must be "0" (DMS) or "1" (ADAS). The enable value must be
                // non-empty and at most 100 characters long.
                case SubCommand.DSS_ACTIVATION: {
                    String dssModuleType = params[2];
                    String dssEnable = params[6];
                    return (DSSModuleType.DMS.equals(dssModuleType) || DSSModuleType.ADAS.equals(dssModuleType)) && !TextUtils.isEmpty(dssEnable) && dssEnable.length() <= 100;
                }
                case SubCommand.QUERY_DSS_ACTIVATION:
                    String queryDssModuleType = params[2];
                    // The module type must be non-empty and 0 or 1, the same values DSSModuleType
                    // defines.
                    return !TextUtils.isEmpty(queryDssModuleType) && MatcherUtil.matchesRange0_1(queryDssModuleType);
                // Only operation modes "0", "1" and "2" pass. The car model in params[6] matters
                // only for SET_CAR_MODEL, where it must parse to 1..65535. So "0" or "70000" is
                // rejected for a set, while a read or a sync ignores the field.
                case SubCommand.COP: {
                    String operationMode = params[2];
                    if (CANOperationMode.READ_CAR_MODEL.equals(operationMode)
                            || CANOperationMode.SET_CAR_MODEL.equals(operationMode)
                            || CANOperationMode.SYNC.equals(operationMode)) {
                        int carModel = NumberUtils.parseInt(params[6]);
                        return (!CANOperationMode.SET_CAR_MODEL.equals(operationMode) || carModel > 0 && carModel <= 65535);
                    }
                    return false;
                }
                case SubCommand.CALIBRATE_ADAS_PARAMS:
                    String adasModuleType = params[2];
                    String calibrateParams = params[6];

                    // Only the extrinsic type "0" is accepted, and the calibration string must
                    // also pass DeviceApiController's validity check.
                    return ADASParamsType.EXTRINSIC_PARAMETER.equals(adasModuleType) && !DeviceApiController.isAdasParamInvalid(calibrateParams);
                case SubCommand.CALIBRATE_CAMERA_POSITION:
                    String adasModuleType1 = params[2];
                    // Camera position calibration accepts either extrinsic "0" or intrinsic "1".
                    return ADASParamsType.EXTRINSIC_PARAMETER.equals(adasModuleType1) || ADASParamsType.INTRINSIC_PARAM.equals(adasModuleType1);
                case SubCommand.FORMAT_TF_CARD:
                    return true;
                case SubCommand.READ:
                    String atCmd = params[2];

                    // An empty field, a configuration mask or an AT command name passes this
                    // check. decodeParams then tells them apart by length.
                    return atCmd.isEmpty() || MatcherUtil.matchesRTOCfgMask(atCmd) || MatcherUtil.matchesRTO_AT_Cmd(atCmd);

                case SubCommand.PSL:
                    return true;

                case SubCommand.BLE: {
                    String openOffParameter = params[6];
                    // Only the exact strings "0" and "1" pass. decodeParams uses "0" to query and
                    // "1" to set the advertiser command.
                    return "0".equals(openOffParameter) || "1".equals(openOffParameter);
                }
                case SubCommand.PIC: {
                    // The query type must be 0..2, and its source and time rules must hold. The
                    // four camera settings in params[7] to params[10] are optional, and each is
                    // checked only when present.
                    return MatcherUtil.matchesRange0_2(params[2])
                            && checkPICPictureSource(params)
                            && checkPICPictureTime(params)
                            && (TextUtils.isEmpty(params[6]) || MatcherUtil.matchesRange0_1(params[6])) // 有 params[6]时，检测其正确性，否则不检测
                            && checkPICPictureResolution(params[2], true, params[7])
                            && checkPICPictureCompressionQuality(params[2], true, params[8])
                            && checkPICPictureResolution(params[2], false, params[9])
                            && checkPICPictureCompressionQuality(params[2], false, params[10]); // 四个参数是可选的
                }
                case SubCommand.SCS: {
                    // The action must be 0 (read) or 1 (clear) self-calibration status.
                    return MatcherUtil.matchesRange0_1(params[2]);
                }
                case SubCommand.RFQ: {
                    String type = params[2];
                    String cameraType = params[3];
                    String eventMask = params[4];
                    String startTime = params[5];
                    String EndTime = params[6];
                    // The event mask must have length 0 or 2 and satisfy matchesRange0_FF. File
                    // type and camera must be 0..2. checkTime limits the time span to at most 10
                    // days.
                    return !(eventMask.length() != 0 && eventMask.length() != 2) &&
                            MatcherUtil.matchesRange0_2(type) &&
                            MatcherUtil.matchesRange0_2(cameraType) &&
                            MatcherUtil.matchesRange0_FF(eventMask) &&
                            checkTime(startTime, EndTime, 10);
                }

                case SubCommand.RLY: {
                    String relayStatus = params[2];
                    String relayNumber = params[6];
                    // The relay status must be 0 or 1 and the relay number 0..9. The number must
                    // also resolve to configured relay sensor parameters. A NumberFormatException
                    // is treated as invalid input.
                    boolean isOpen = !TextUtils.isEmpty(relayStatus) && !TextUtils.isEmpty(relayNumber) &&
                            MatcherUtil.matchesRange0_1(relayStatus) && MatcherUtil.matchesRange0_9(relayNumber);
                    if (!isOpen) {
                        return false;
                    } else {
                        try {
                            MessageBAS.RelaySensorParams relaySensorParams = MessageBAS.getRelaySensorParams(Integer.parseInt(relayNumber));
                            return relaySensorParams != null;
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }

                }
                case SubCommand.VDO: {
                    // Query type 0..2 followed by the source, time and duration rules. Each rule
                    // branches on params[2] again.
                    return MatcherUtil.matchesRange0_2(params[2]) && checkVDOVideoSource(params) &&
                            checkVDOVideoTime(params) && checkVDODuration(params);
                }

                case SubCommand.SOD: {
                    // Requiring at least 10 fields lets the checks below index params[2] through
                    // params[9] directly. Fields from index 10 onward are optional.
                    if (params == null || params.length < 10) return false;
                    String pushingMode = params[2];
                    if (!MatcherUtil.matchesRange0_1(pushingMode)) {
                        return false;
                    }
                    String rtmpURL = params[3];
                    // The RTMP URL and the stream ID must each be 1 to 100 characters long.
                    if (rtmpURL == null || rtmpURL.length() > 100 || rtmpURL.length() <= 0) {
                        return false;
                    }
                    String streamID = params[4];
                    if (streamID == null || streamID.length() > 100 || streamID.length() <= 0) {
                        return false;
                    }
                    String streamType = params[5];
                    // The stream type must be 0..3, as listed in StreamType.
                    if (!MatcherUtil.matchesRange0_3(streamType)) {
                        return false;
                    }
                    // Each remaining check branches on the stream type in params[5] and returns
                    // false at the first rule that is broken.
                    if (!checkSODVideoSource(params)) {
                        return false;
                    }
                    if (!checkSODVideoTime(params)) {
                        return false;
                    }
                    if (!checkSODStartEndTime(params)) {
                        return false;
                    }
                    if (!checkSODDuration(params)) {
                        return false;
                    }
                    if (!checkSODPushingAudio(params)) {
                        return false;
                    }
                    if (!checkSODPushingTimeout(params)) {
                        return false;
                    }
                    if (!checkSODFrameNumber(params)) {
                        return false;
                    }
                    return true;

                }

                default:
                    return false;
            }
        }

        /**
         * Both strings must parse through DateTimeUtil.parseDate. The stop time may equal the
         * start time but not precede it, and it may lie at most duration days later. With duration
         * 10 the limit is 10*24*60*60*1000 = 864,000,000 ms, so a span of exactly 10 days passes
         * and one millisecond more fails.
         */
        public static boolean checkTime(String startTimeStr, String stopTimeStr, int duration) {
            Date startTime = DateTimeUtil.parseDate(startTimeStr);
            if (startTime == null) return false;
            Date stopDate = DateTimeUtil.parseDate(stopTimeStr);
            if (stopDate == null) return false;
            long margin = stopDate.getTime() - startTime.getTime(); //ms

            if (margin < 0) {
                return false;
            }
            // The 24L literal promotes duration to long before multiplying, so the millisecond
            // limit cannot overflow int.
            if (margin > duration * 24L * 60 * 60 * 1000) {
                return false;
            }
            return true;
        }

        /**
         * Performs the action for the sub-command in params[1]. Most branches index fields
         * directly, using the layout that checkParams verifies for that sub-command.
         */
        @Override
        public void decodeParams(String[] params) {
            // While ignition is off by cigar, every sub-command is dropped and only a log line is
            // written.
            if (IgnitionManager.getInstance().isIgnitionOffByCigar()) {
                LoggerUtil.f("010D", TAG, "It's Ignition OFF by Cigar, can not execute RTO command.");
                return;
            }

            final short subCommand = getSubCommand(params[1]);

            switch (subCommand) {
                case SubCommand.CAN: {
                    // Asks the CAN module for its data, then sends a CAN response with reportType
                    // "1".
                    CAN100Communication.Command.getData();
                    RespCAN can = TrackAirMessageFactory.getResp("CAN");
                    can.reportType = "1";
                    can.send();
                    break;
                }
                case SubCommand.ATI:
                    TrackAirMessageFactory.getResp("ATI").send();
                    break;
                case SubCommand.DELETE_BUFFER:
                    // Filters both message buffers first, then triggers the send manager.
                    deleteBuf(params);
                    TrackAirSendManager.getInstance().sendMsg();
                    break;
                case SubCommand.FORMAT_TF_CARD:
                    // A TFCardFormatEvent(false) is posted before formatting starts. The callback
                    // only logs success or failure and posts nothing further.
                    EventBus.getDefault().post(new TFCardFormatEvent(false));
                    IPCSocketUtils.formatSdCard(new HttpUtils.StringCallback() {

                        @Override
                        public void onSuccess(String str) {
                            LoggerUtil.f("01", TAG, "Format TF card result=" + str);
                        }

                        @Override
                        public void onFaileure(int code, Exception e) {
                            LoggerUtil.e("01", TAG, "Format TF card failed, code=" + code + ", exception=" + LoggerUtil.getStackTraceString(e));
                        }
                    });
                    break;
                case SubCommand.READ: {
                    String atCommand = params[2];
                    // Sixteen characters are taken as the configuration mask (16 hex digits x 4
                    // bits = 64) and answered with ALC. An empty field gets ALM. Three characters
                    // are an AT command name and get an ALS response for that name. Any other
                    // length is only logged.
                    if (atCommand.length() == 16) {
                        RespQueryALC.sendALC();
                    } else if (atCommand.length() == 0) {
                        // the ALM response goes out with protocol type 2 when the command came with extra message 6
                        RespQueryALM.sendALM(extraMessage == null || extraMessage.what != 6 ? protocolType : 2);
                    } else if (atCommand.length() == 3) {
                        RespQueryALS als = TrackAirMessageFactory.getResp("ALS");
                        als.subATCommand = atCommand;
                        als.send();
                    } else {
                        LoggerUtil.f("01", TAG, "READ, the param length is wrong. param = " + atCommand);
                    }
                    break;
                }
                case SubCommand.REBOOT:
                    RebootManager.reboot();
                    break;
                case SubCommand.BAT:
                    TrackAirMessageFactory.getRespBAT().send();
                    break;
                case SubCommand.RESET: {
                    // The reset parameter decides how much stored configuration is cleared before
                    // the common steps below.
                    byte readParam = getSubCommandParameter(params[6]);

                    switch (readParam) {
                        // The new password is read before clearAllExcept, so it survives the wipe.
                        // Only the four listed keys are kept, and then the password is written
                        // back under its own key.
                        case SubCommandParameter.LIGHT: {
                            String password = MessageCFG.At.getNewPassword();
                            TrackAirMMKV.instance().clearAllExcept(
                                    "AT+GTBSI", "AT+GTSRI", "AT+GTPIN", "AT+GTTMA");
                            TrackAirMMKV.instance().save("AT+GTCFGNEW_PASSWORD", password);
                            break;
                        }
                        // Keeps only the PIN key, wipes all QMS storage and drops the connection.
                        case SubCommandParameter.HEAVY:
                            TrackAirMMKV.instance().clearAllExcept("AT+GTPIN");
                            QmsMMKV.instance().clearAll();
                            TrackAirConnectionManager.getInstance().disconnect();
                            break;
                    }

                    // A parameter other than LIGHT or HEAVY skips the storage step but still runs
                    // everything from here on.
                    deleteBuf(params);
                    StringBuilder resetLog = new StringBuilder("Reset ");
                    // Walks the 64 bit positions of the configuration mask (see getCfgMaskLength)
                    // and skips positions that have no command name. Each command that supports
                    // this reset type is re-posted and appended to the log, which then reads
                    // "Reset " followed by each name and a comma.
                    for (int i = 0; i < 64; i++) {
                        String cmd = RespQueryALC.getCmdByBitPos(i);
                        if (cmd != null) {
                            BaseTrackAirMessage msg = TrackAirMessageFactory.get("AT+GT", cmd);
                            if (msg instanceof BaseAtMessage) {
                                if (postMessage(readParam, (BaseAtMessage) msg)) {
                                    resetLog.append(cmd);
                                    resetLog.append(",");
                                }
                            }
                        }
                    }
                    // Sent after all the re-posts. After it, the log is written and listeners
                    // receive the reset type.
                    McuMessageFactory.getCLSMessage().send((byte) 0);
                    LoggerUtil.i("010D", TAG, resetLog.toString());
                    onReset(readParam);
                    break;
                }
                case SubCommand.POWER_OFF:
                    RebootManager.shutdown();
                    break;
                case SubCommand.GPS:
                    TrackAirMessageFactory.getRespGPS().send();
                    break;
                case SubCommand.INF:
                    TrackAirMessageFactory.getRespINF().send();
                    break;
                case SubCommand.CVN:
                    CAN100Communication.Command.queryVersionAndSN();
                    TrackAirMessageFactory.getResp("CVN").send();
                    break;
                case SubCommand.CSN:
                    CAN100Communication.Command.queryVersionAndSN();
                    TrackAirMessageFactory.getResp("CSN").send();
                    break;
                case SubCommand.CID:
                    TrackAirMessageFactory.getRespCID().send();
                    break;
                case SubCommand.CSQ:
                    TrackAirMessageFactory.getRespCSQ().send();
                    break;
                case SubCommand.VER:
                    TrackAirMessageFactory.getRespVER().send();
                    break;
                case SubCommand.TMZ:
                    TrackAirMessageFactory.getRespTMZ().send();
                    break;
                case SubCommand.GIR:
                    TrackAirMessageFactory.getRespGIR_GSM("GIR").send();
                    break;
                case SubCommand.CQM: {
                    String cifMask = params[6];
                    CAN100Communication.Command.queryVersionAndSN();
                    CAN100Communication.Command.readCarModel();
                    RespQueryCIF cif = TrackAirMessageFactory.getResp("CIF");
                    cif.setMask(cifMask);
                    cif.send();
                    break;
                }
                case SubCommand.AIF:
                    TrackAirMessageFactory.getResp("AIF").send();
                    break;
                case SubCommand.GSV:
                    TrackAirMessageFactory.getResp("GSV").send();
                    break;
                case SubCommand.BLE: {
                    String openOffParameter = params[6];
                    if ("0".equals(openOffParameter)) {
                        RespQueryBTI bti = TrackAirMessageFactory.getResp("BTI");
                        bti.send();
                        break;
                    } else if ("1".equals(openOffParameter)) {
                        GL53MGAdvertiser.INSTANCE.setLastCmd((byte) 1);
                        break;
                    }
                    break;
                }
                case SubCommand.RLY: {
                    // NumberUtils.parseInt is used here, whereas checkParams uses Integer.parseInt
                    // on the same field.
                    int sensorNumber = NumberUtils.parseInt(params[6]);
                    MessageBAS.RelaySensorParams relaySensorParams = MessageBAS.getRelaySensorParams(sensorNumber);
                    // Each failed lookup ends decodeParams without a response: missing sensor
                    // parameters, no BLE manager for the address, or a listener that is not a
                    // WRL300Connection.
                    if (relaySensorParams == null) return;
                    BluetoothLeConnectManager manager = BluetoothLeConnectManager.getInstance(relaySensorParams.address);
                    if (manager == null) return;
                    LeConnectCallback listener = (LeConnectCallback) manager.getListener();
                    if (!(listener instanceof WRL300Connection)) return;
                    WRL300Connection wrl300Connection = (WRL300Connection) listener;
                    String enabled = params[2];
                    // Only "1" and "0" change the relay, and checkParams already limits params[2]
                    // to those two values.
                    if ("1".equals(enabled)) {
                        wrl300Connection.enabled(true);
                    } else if ("0".equals(enabled)) {
                        wrl300Connection.enabled(false);
                    }

                    break;
                }
                case SubCommand.RTL:
                    CFG_RMD_EventMaskControl.sendRTL(true);
                    break;

                case SubCommand.RFQ: {
                    LoggerUtil.i("010D", TAG, "decodeParams: RFQ " + Arrays.toString(params));
                    int fileType = NumberUtils.parseInt(params[2]);
                    int cameraType = NumberUtils.parseInt(params[3]);
                    String eventMask = params[4].trim();
                    // An empty mask means all eight event bits, 0xFF. Otherwise the two hex digits
                    // are parsed, so "0A" gives 10.
                    int mask = StringUtils.isEmpty(eventMask) ? 0xFF : NumberUtils.parseInt(eventMask, 16);
                    List<File> files = MediaFileNameUtils.search(fileType, cameraType, mask, params[5], params[6]);

                    // The response is sent with this command's serial number even when search
                    // returns null. The file logging after it runs only for a non-null list.
                    RespEventRFQ.send(files, serialNumber);
                    if (files != null) {
                        for (File file : files) {
                            Log.i(TAG, "RFQ: " + file.getAbsolutePath());
                        }
                    }
                    break;
                }

                case SubCommand.CALIBRATE_ADAS_PARAMS: {
                    // Only the extrinsic type "0" posts calibration data, which matches what
                    // checkParams accepts.
                    if ("0".equals(params[2])) {
                        String adasParams = params[6];
                        EventBus.getDefault().post(new AdasCalibInfoEvent(adasParams));
                    }
                    break;
                }

                case SubCommand.CALIBRATE_CAMERA_POSITION: {
                    String calibrateType = params[2];
                    // Intrinsic saves calibration value "2" and extrinsic saves "1", each with 1
                    // as the last argument. Any other type saves nothing.
                    if (ADASParamsType.INTRINSIC_PARAM.equals(calibrateType)) {
                        GlobalConfigShare.saveCalibration(Utils.getApp(), "2", 1);
                    } else if (ADASParamsType.EXTRINSIC_PARAMETER.equals(calibrateType)) {
                        GlobalConfigShare.saveCalibration(Utils.getApp(), "1", 1);
                    }
                    break;
                }

                case SubCommand.SCS: {
                    // Action 0 reads and 1 clears the sensor self-calibration status. Other values
                    // do nothing.
                    byte action = getSCSAction(params[2]);

                    switch (action) {
                        case SCSAction.READ_SELF_CALIBRATION_STATUS:
                            SensorHandler.readSCS();
                            break;
                        case SCSAction.CLEAR_SELF_CALIBRATION_STATUS:
                            SensorHandler.clearSCS();
                            break;
                    }
                    break;
                }

                case SubCommand.DMS: {
                    // Unlike READ, this ALS response comes from QmsMessageFactory, and its
                    // sub-command is fixed to "DMS".
                    final RespQueryALS als2 = QmsMessageFactory.getResp("ALS");
                    als2.subATCommand = "DMS";
                    als2.send();
                    break;
                }

                case SubCommand.WFS: {
                    WFSManager.INSTANCE.triggerWfsReport();
                    break;
                }

                case SubCommand.COP: {
                    String operationMode = params[2];
                    String carModel = params[6];

                    // The three checks are independent, but the mode strings differ, so at most
                    // one runs. Setting a model and syncing both reset all CAN data first. A sync
                    // also asks for a report once it completes.
                    if (CANOperationMode.READ_CAR_MODEL.equals(operationMode)) {
                        CAN100Communication.Command.readCarModel();
                        TrackAirMessageFactory.getResp("CML").send();
                    }

                    if (CANOperationMode.SET_CAR_MODEL.equals(operationMode)) {
                        CAN100Communication.resetAllData();
                        CAN100Communication.Command.setCarModel(carModel);
                    }

                    if (CANOperationMode.SYNC.equals(operationMode)) {
                        CAN100Communication.resetAllData();
                        CAN100Communication.INSTANCE.setNeedReportWhenSyncCompleted(true);
                        CAN100Communication.Command.search();
                    }
                    break;
                }

                case SubCommand.DSS_ACTIVATION: {
                    String dssModuleType = params[2];
                    String dssEnable = params[6];
                    // Maps module type "0" to "1" and "1" to "2", the same numbering
                    // QUERY_DSS_ACTIVATION sends in its DAR report. Any other value is passed on
                    // unchanged.
                    EventBus.getDefault().post(new DriverAssistantActiveEvent("0".equals(dssModuleType) ? "1" : "1".equals(dssModuleType) ? "2" : dssModuleType, dssEnable));
                    break;
                }

                case SubCommand.PSL: {
                    String uploadMode = params[2];
                    // Modes "0", "1" and "2" start an upload by date, and "3" aborts with code 99.
                    // Any other value does nothing, although checkParams accepts every PSL
                    // request.
                    switch (uploadMode) {
                        case "0":
                        case "1":
                        case "2":
                            LoggerFileManager.uploadLoggerFileByDate(uploadMode);
                            break;
                        case "3":
                            LoggerFileManager.abortUploadLogger(99);
                            break;
                    }
                    break;
                }

                case SubCommand.QUERY_DSS_ACTIVATION: {
                    String dssModuleType = params[2];
                    if (DSSModuleType.DMS.equals(dssModuleType)) {
                        ProtocolControl.INSTANCE.REPORT.sendDAR("1");
                    } else if (DSSModuleType.ADAS.equals(dssModuleType)) {
                        ProtocolControl.INSTANCE.REPORT.sendDAR("2");
                    }
                    break;
                }

                case SubCommand.VDO: {
                    VDOSearchEvent event = new VDOSearchEvent();
                    event.queryType = params[2];
                    event.videoSource = params[3];
                    event.videoTime = params[4];
                    event.preDuration = params[5];
                    event.postDuration = params[6];
                    // The duration field is copied only when it is present. For real-time
                    // requests, checkVDODuration reads it from params[7].
                    if (params.length > 7) {
                        event.duration = params[7];
                    }
                    event.serialNumber = serialNumber;
                    EventBus.getDefault().post(event);
                    break;
                }

                case SubCommand.SOD: {
                    // Streaming requests are ignored while an update is running, and no response
                    // is sent.
                    if(UpdateManager.isUpdating()){
                        return;
                    }
                    SODStreamEvent event = new SODStreamEvent();
                    event.pushingMode = params[2];
                    event.rtmpURL = params[3];
                    event.streamID = params[4];
                    event.streamType = params[5];
                    event.videoSource = params[6];
                    event.videoTime = params[7];
                    event.preDuration = params[8];
                    // Fields from index 9 onward may be absent, so they are read through
                    // indexOvershootCheck and become "" when missing.
                    event.postDuration = indexOvershootCheck(params, 9);
                    event.startTime = indexOvershootCheck(params, 10);
                    event.endTime = indexOvershootCheck(params, 11);
                    // Audio and timeout are read only when more than 13 fields arrive, which is
                    // also the only case where the SOD checks validate them. The global audio flag
                    // changes only here. When the fields are missing it keeps its earlier value,
                    // even though the event gets the default "1".
                    if (params.length > 13) {
                        event.pushingAudio = params[12];
                        if (event.pushingAudio != null) {
                            TaskContants.IS_PUSHING_AUDIO = event.pushingAudio.equals("1") ? true : false;
                        }
                        event.pushingTimeout = params[13];
                        event.frameNumber = indexOvershootCheck(params, 14);
                    }
                    // Empty or missing optional fields fall back to audio "1", timeout "0" and
                    // frame number "0".
                    if (TextUtils.isEmpty(event.pushingAudio)) {
                        event.pushingAudio = "1";
                    }
                    if (TextUtils.isEmpty(event.pushingTimeout)) {
                        event.pushingTimeout = "0";
                    }
                    if (TextUtils.isEmpty(event.frameNumber)) {
                        event.frameNumber = "0";
                    }
                    event.serialNumber = serialNumber;
                    EventBus.getDefault().post(event);
                    break;
                }

                case SubCommand.PIC: {
                    LoggerUtil.i("010D", TAG, "decodeParams: PIC " + Arrays.toString(params));
                    String queryType = params[2];
                    String videoSource = params[3];
                    String videoTime = params[4];
                    String uploadType = params[6];
                    IProtocolConfig.PPC ppc = ProtocolControl.get(IProtocolConfig.PPC.class);
                    // Each empty resolution or quality falls back to the PPC configuration. For
                    // example, an empty params[7] becomes getFrontCameraPictureResolution() as a
                    // string.
                    String frontCameraResolution = !TextUtils.isEmpty(params[7]) ? params[7] : String.valueOf(ppc.getFrontCameraPictureResolution());
                    String frontCameraQuality = !TextUtils.isEmpty(params[8]) ? params[8] : String.valueOf(ppc.getFrontCameraCompressionQuality());
                    String interiorCameraResolution = !TextUtils.isEmpty(params[9]) ? params[9] : String.valueOf(ppc.getInteriorCameraPictureResolution());
                    String interiorCameraQuality = !TextUtils.isEmpty(params[10]) ? params[10] : String.valueOf(ppc.getInteriorCameraCompressionQuality());

                    TakeVideoPictureEvent event = new TakeVideoPictureEvent();
                    event.takeVideoPictureType = 1;
                    event.queryType = queryType;
                    event.pictureSource = videoSource;
                    event.pictureTime = videoTime;
                    // A PIC request always asks for exactly one picture, with takeVideoPictureType
                    // 1, whatever the query type.
                    event.pictureCount = "1";
                    event.frontCameraResolution = frontCameraResolution;
                    event.frontCameraQuality = frontCameraQuality;
                    event.interiorCameraResolution = interiorCameraResolution;
                    event.interiorCameraQuality = interiorCameraQuality;
                    event.uploadType = uploadType;
                    event.serialNumber = serialNumber;
                    EventBus.getDefault().post(event);
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * 抹去不存在的数组索引越界
         */
        private String indexOvershootCheck(String[] params, int index) {
            // Returns "" for a negative or too-large index, so callers can treat a missing field
            // like an empty one. For example, index 11 on a 10-element array gives "".
            if (index < 0 || index >= params.length) {
                return "";
            }
            return params[index];
        }

        /**
         * Re-posts one AT command as part of RESET when that message supports the given reset
         * type. It returns whether anything was posted.
         */
        public static boolean postMessage(byte resetType, BaseAtMessage message) {
            if (message.isSupportReset(resetType)) {
                // -1L has all 64 bits set, so every bit of the parameter flag is raised before the
                // message is encoded.
                message.setParamFlag(-1L);
                List<Object> multipleParams = message.getMultipleEncodeParam();
                if (multipleParams == null) {
                    postMessage(message);
                } else {
                    // Messages that encode several values on reset are posted once per value, with
                    // curEncodeParamValue selecting each one in turn. Otherwise the message goes
                    // out with the password as its only parameter.
                    if (message.isNeedEncodeMultipleParamsWhenReset()) {
                        for (Object obj : multipleParams) {
                            message.curEncodeParamValue = obj;
                            postMessage(message);
                        }
                    } else {
                        String[] params = new String[1];
                        params[0] = ProtocolControl.get(IProtocolConfig.CFG.class).getPassword();
                        message.params = params;
                        TrackAirMessageDispatcher.INSTANCE.postMessage(message, message.params);
                    }
                }

                // A true result is what adds the command's name to the reset log.
                return true;
            }
            return false;
        }

        /**
         * Prepends the configured password to the encoded parameters, stores the result on the
         * message and dispatches it. For example, encoded ["1","5"] becomes [password,"1","5"].
         */
        private static void postMessage(BaseAtMessage msg) {
            String[] requestParams = msg.encodeParams();
            String[] params = new String[requestParams.length + 1];
            params[0] = ProtocolControl.get(IProtocolConfig.CFG.class).getPassword();
            System.arraycopy(requestParams, 0, params, 1, requestParams.length);
            msg.params = params;
            TrackAirMessageDispatcher.INSTANCE.postMessage(msg, params);
        }

        /**
         * Called at the end of RESET. Listeners run on the caller's thread in the order they were
         * registered.
         */
        public static void onReset(byte type) {
            for (OnResetListener listener : RESET_LISTENERS) {
                listener.onReset(type);
            }
        }

        /**
         * For a file-name query, params[3] is a name of at most 35 characters; empty is allowed
         * and null is rejected. For time-range and real-time queries it is a camera 0..2. Any
         * other query type fails.
         */
        private boolean checkVDOVideoSource(String[] params) {
            switch (params[2]) {
                case QueryType.FILE_NAME_QUERY: {
                    String fileName = params[3];
                    return !(fileName == null || fileName.length() > 35);

                }
                case QueryType.TIME_RANGE_QUERY:
                case QueryType.REAL_TIME_TAKE_PICTURE:
                    return MatcherUtil.matchesRange0_2(params[3]);
                default:
                    return false;
            }
        }

        /**
         * Time-range and real-time queries need params[4] as a 14-character timestamp that
         * DateTimeUtil can parse. File-name queries skip this check.
         */
        private boolean checkVDOVideoTime(String[] params) {
            switch (params[2]) {
                case QueryType.FILE_NAME_QUERY:
                    return true;
                case QueryType.TIME_RANGE_QUERY:
                case QueryType.REAL_TIME_TAKE_PICTURE:
                    String videoTime = params[4];
                    return !(videoTime == null || videoTime.length() != 14 || DateTimeUtil.parseDate(params[4]) == null);
                default:
                    return false;
            }
        }

        /**
         * Worked cases for time ranges: 0+1 = 1 fails, 30+30 = 60 passes and 30+31 = 61 fails.
         * Real-time requests instead need params[7] in 1..10, and file-name queries have no
         * duration rule.
         */
        private boolean checkVDODuration(String[] params) {
            switch (params[2]) {
                case QueryType.FILE_NAME_QUERY:
                    return true;
                case QueryType.TIME_RANGE_QUERY:
                    if (!MatcherUtil.matchesRangeDEC(params[5], 0, 60) || !MatcherUtil.matchesRangeDEC(params[6], 0, 60)) {
                        return false;
                    }
                    int pre = Integer.parseInt(params[5]);
                    int suffix = Integer.parseInt(params[6]);
                    int duration = pre + suffix;
                    // The pre-offset parameter and the post-offset parameter should both be between [0,60]
                    // The total duration of pre offset and post offset should be greater than 1   and less than/equal to  60s.
                    return !(duration <= 1 || duration > 60);
                case QueryType.REAL_TIME_TAKE_PICTURE:
                    return MatcherUtil.matchesRangeDEC(params[7], 1, 10);
                default:
                    return false;
            }
        }

        /**
         * params[6] is read according to the stream type: a camera 0 or 1 for real-time,
         * time-range and review streams, or a file name of at most 20 characters for file streams.
         * Unknown stream types fail.
         */
        private boolean checkSODVideoSource(String[] params) {
            switch (params[5]) {
                case StreamType.REAL_TIME: {
                    return MatcherUtil.matchesRange0_1(params[6]);
                }
                case StreamType.VIDEO_FILE: {
                    String fileName = params[6];
                    return !(fileName == null || fileName.length() > 20);
                }
                case StreamType.TIME_RANGE:
                case StreamType.VIDEO_REVIEW:
                    return MatcherUtil.matchesRange0_1(params[6]);
                default:
                    return false;
            }
        }

        /**
         * Only time-range streams need a parseable 14-character timestamp in params[7]. The
         * default returns true, but checkSODVideoSource has already rejected unknown types.
         */
        private boolean checkSODVideoTime(String[] params) {
            switch (params[5]) {
                case StreamType.REAL_TIME:
                case StreamType.VIDEO_FILE:
                case StreamType.VIDEO_REVIEW:
                    return true;
                case StreamType.TIME_RANGE: {
                    String
                            videoTime = params[7];
                    return !(videoTime == null || videoTime.length() != 14 || DateTimeUtil.parseDate(params[7]) == null);
                }
                default:
                    return true;
            }
        }

        /**
         * Review streams need a start and an end in params[10] and params[11]. Both must be
         * present and parseable, and the start must be strictly before the end, so equal times
         * fail.
         */
        private boolean checkSODStartEndTime(String[] params) {
            switch (params[5]) {
                case StreamType.REAL_TIME:
                case StreamType.VIDEO_FILE:
                case StreamType.TIME_RANGE:
                    return true;
                case StreamType.VIDEO_REVIEW:
                    String
                            videoReviewStart = indexOvershootCheck(params, 10);
                    String
                            videoReviewEnd = indexOvershootCheck(params, 11);
                    if (TextUtils.isEmpty(videoReviewStart) || TextUtils.isEmpty(videoReviewEnd)) {
                        return false;
                    }
                    Date start = DateTimeUtil.parseDate(videoReviewStart);
                    Date end = DateTimeUtil.parseDate(videoReviewEnd);
                    if (start == null || end == null) {
                        return false;
                    }
                    return start.before(end);
                default:
                    return true;
            }
        }

        /**
         * Time-range streams take their offsets from params[8] and params[9] under the same rule
         * as VDO. So 60+0 passes and 1+0 fails.
         */
        private boolean checkSODDuration(String[] params) {
            switch (params[5]) {
                case StreamType.REAL_TIME:
                case StreamType.VIDEO_FILE:
                case StreamType.VIDEO_REVIEW:
                    return true;
                case StreamType.TIME_RANGE:
                    if (!MatcherUtil.matchesRangeDEC(params[8], 0, 60) || !MatcherUtil.matchesRangeDEC(params[9], 0, 60)) {
                        return false;
                    }
                    int pre = Integer.parseInt(params[8]);
                    int suffix = Integer.parseInt(params[9]);
                    int duration = pre + suffix;
                    // The pre-offset parameter and the post-offset parameter should both be between [0,60]
                    // The total duration of pre offset and post offset should be greater than 1   and less than/equal to  60s.
                    return !(duration <= 1 || duration > 60);
                default:
                    return true;
            }
        }

        /**
         * The optional audio flag in params[12] is checked only for real-time streams with more
         * than 13 fields. Empty passes; otherwise it must be 0 or 1.
         */
        private boolean checkSODPushingAudio(String[] params) {
            if (params.length > 13) {
                switch (params[5]) {
                    case StreamType.REAL_TIME: {
                        return TextUtils.isEmpty(params[12]) ? true : MatcherUtil.matchesRange0_1(params[12]);
                    }
                }
            }
            return true;
        }

        /**
         * The timeout in params[13] follows the same gating and must be 0..999 when it is given.
         */
        private boolean checkSODPushingTimeout(String[] params) {
            if (params.length > 13) {
                switch (params[5]) {
                    case StreamType.REAL_TIME: {
                        return TextUtils.isEmpty(params[13]) ? true : MatcherUtil.matchesRange0_999(params[13]);
                    }
                }
            }
            return true;
        }

        /**
         * The frame number in params[14] applies to file, review and time-range streams. It may be
         * missing or empty, otherwise it must be 0 or 1. params[14] is indexed only after
         * indexOvershootCheck has returned non-empty, which proves the index exists.
         */
        private boolean checkSODFrameNumber(String[] params) {
            if (params.length > 13) {
                switch (params[5]) {
                    case StreamType.VIDEO_FILE:
                    case StreamType.VIDEO_REVIEW:
                    case StreamType.TIME_RANGE: {
                        return TextUtils.isEmpty(indexOvershootCheck(params, 14)) ? true : MatcherUtil.matchesRange0_1(params[14]);

                    }
                }
            }
            return true;
        }

        /**
         * Uses the same source rules as checkVDOVideoSource: a file name of at most 35 characters,
         * or a camera 0..2.
         */
        private boolean checkPICPictureSource(String[] params) {
            switch (params[2]) {
                case QueryType.FILE_NAME_QUERY:
                    String fileName = params[3];
                    return !(fileName == null || fileName.length() > 35);
                case QueryType.TIME_RANGE_QUERY:
                case QueryType.REAL_TIME_TAKE_PICTURE:
                    return MatcherUtil.matchesRange0_2(params[3]);
                default:
                    return false;
            }
        }

        /**
         * For time-range queries, params[4] may be empty or a parseable 14-character timestamp.
         * File-name and real-time queries pass without a check.
         */
        private boolean checkPICPictureTime(String[] params) {
            switch (params[2]) {
                case QueryType.FILE_NAME_QUERY:
                case QueryType.REAL_TIME_TAKE_PICTURE:
                    return true;
                case QueryType.TIME_RANGE_QUERY:
                    String
                            videoTime = params[4];
                    return !(videoTime == null || videoTime.length() != 14 || DateTimeUtil.parseDate(params[4]) == null) || TextUtils.isEmpty(params[4]);
                default:
                    return false;
            }
        }

        private boolean checkPICPictureCount(String[] params) {
            switch (params[2]) {
                case QueryType.FILE_NAME_QUERY:
                case QueryType.REAL_TIME_TAKE_PICTURE:
                    return true;
                case QueryType.TIME_RANGE_QUERY:
                    return MatcherUtil.matchesRange1_10(params[5]);
                default:
                    return false;
            }
        }

        /**
         * File-name queries skip this check. An empty value passes, because decodeParams fills it
         * from the PPC configuration. Otherwise the front camera takes 0..3 and the interior
         * camera 1..3.
         */
        private boolean checkPICPictureResolution(String queryType, boolean isFrontCamera, String resolution) {
            switch (queryType) {
                case QueryType.FILE_NAME_QUERY:
                    return true;
                case QueryType.TIME_RANGE_QUERY:
                case QueryType.REAL_TIME_TAKE_PICTURE:
                    if (TextUtils.isEmpty(resolution)) return true;

                    return isFrontCamera ? MatcherUtil.matchesRange0_3(resolution) : MatcherUtil.matchesRange1_3(resolution);
                default:
                    return false;
            }
        }

        /**
         * When given, quality must be 0..2 for either camera. An empty value defers to the PPC
         * default applied in decodeParams.
         */
        private boolean checkPICPictureCompressionQuality(String queryType, boolean isFrontCamera, String quality) {
            switch (queryType) {
                case QueryType.FILE_NAME_QUERY:
                    return true;
                case QueryType.TIME_RANGE_QUERY:
                case QueryType.REAL_TIME_TAKE_PICTURE:
                    if (TextUtils.isEmpty(quality)) return true;

                    return MatcherUtil.matchesRange0_2(quality);
                default:
                    return false;
            }
        }

        /**
         * Null is ignored, and adding the same listener twice keeps only one entry.
         */
        public static void addResetListener(OnResetListener listener) {
            if (listener == null) {
                return;
            }
            RESET_LISTENERS.add(listener);
        }

        /**
         * Null is ignored, and removing a listener that was never added has no effect.
         */
        public static void removeResetListener(OnResetListener listener) {
            if (listener == null) {
                return;
            }
            RESET_LISTENERS.remove(listener);
        }

        /**
         * Parses hex into a short so that DMS (0xF1, 241) fits. An empty or null field becomes 0.
         */
        public static short getSubCommand(String val) {
            if (TextUtils.isEmpty(val)) val = "0";
            return NumberUtils.parseShort(val, 16);
        }

        /**
         * Reads the stored sub-command field, with "0" as the default.
         */
        public static short getSubCommand() {
            return getSubCommand(TrackAirMMKV.instance().get("AT+GTRTOSUB_COMMAND", "0"));
        }

        /**
         * getATCmd, getCfgMask and getATIMask all read the same stored field with an empty
         * default. Which reading applies depends on the sub-command that wrote it.
         */
        public static String getATCmd() {
            return TrackAirMMKV.instance().get("AT+GTRTOAT_CMD_CFG_MASK_ATI_MASK_SCS_ACTION_VOD_TYPE", "");
        }

        public static String getCfgMask() {
            return TrackAirMMKV.instance().get("AT+GTRTOAT_CMD_CFG_MASK_ATI_MASK_SCS_ACTION_VOD_TYPE", "");
        }

        public static String getATIMask() {
            return TrackAirMMKV.instance().get("AT+GTRTOAT_CMD_CFG_MASK_ATI_MASK_SCS_ACTION_VOD_TYPE", "");
        }

        /**
         * Empty becomes 0, which is READ_SELF_CALIBRATION_STATUS. The value is parsed without a
         * radix argument, unlike getSubCommand.
         */
        public static byte getSCSAction(String val) {
            if (TextUtils.isEmpty(val)) val = "0";
            return NumberUtils.parseByte(val);
        }

        /**
         * Reads the same shared field with default "0" and parses it as a byte.
         */
        public static byte getVDOType() {
            return NumberUtils.parseByte(TrackAirMMKV.instance().get("AT+GTRTOAT_CMD_CFG_MASK_ATI_MASK_SCS_ACTION_VOD_TYPE", "0"));
        }

        /**
         * Expands the stored hex mask into a binary string sized by getCfgMaskLength(), which is
         * 64.
         */
        public static String getCfgMaskBinary() {
            return NumberUtils.hexStrToBinaryStr(getCfgMask(), getCfgMaskLength());
        }

        /**
         * Positions count from the right end of the binary string. So pos 0 reads charAt(63), the
         * last character, and pos 52 reads charAt(11).
         */
        private static boolean isCfgMaskEnable(int pos) {
            return getCfgMaskBinary().charAt(getCfgMaskLength() - 1 - pos) == '1';
        }

        /**
         * Each isCfg accessor tests one fixed bit position of the stored configuration mask.
         * Positions without an accessor here are not exposed.
         */
        public static boolean isCfgBSI() {
            return isCfgMaskEnable(0);
        }

        public static boolean isCfgSRI() {
            return isCfgMaskEnable(1);
        }

        public static boolean isCfgCFG() {
            return isCfgMaskEnable(3);
        }

        public static boolean isCfgTOW() {
            return isCfgMaskEnable(4);
        }

        public static boolean isCfgEPS() {
            return isCfgMaskEnable(5);
        }

        public static boolean isCfgTMZ() {
            return isCfgMaskEnable(8);
        }

        public static boolean isCfgFRI() {
            return isCfgMaskEnable(9);
        }

        public static boolean isCfgGEO() {
            return isCfgMaskEnable(10);
        }

        public static boolean isCfgSPD() {
            return isCfgMaskEnable(11);
        }

        public static boolean isCfgSOS() {
            return isCfgMaskEnable(12);
        }

        public static boolean isCfgPIN() {
            return isCfgMaskEnable(13);
        }

        public static boolean isCfgOWH() {
            return isCfgMaskEnable(14);
        }

        public static boolean isCfgDOG() {
            return isCfgMaskEnable(15);
        }

        public static boolean isCfgIDL() {
            return isCfgMaskEnable(16);
        }

        public static boolean isCfgHMC() {
            return isCfgMaskEnable(17);
        }

        public static boolean isCfgHBM() {
            return isCfgMaskEnable(18);
        }

        public static boolean isCfgWLT() {
            return isCfgMaskEnable(20);
        }

        public static boolean isCfgHRM() {
            return isCfgMaskEnable(21);
        }

        public static boolean isCfgCRA() {
            return isCfgMaskEnable(22);
        }

        public static boolean isCfgPDS() {
            return isCfgMaskEnable(23);
        }

        public static boolean isCfgSSR() {
            return isCfgMaskEnable(27);
        }

        public static boolean isCfgGPJ() {
            return isCfgMaskEnable(28);
        }

        public static boolean isCfgRMD() {
            return isCfgMaskEnable(29);
        }

        public static boolean isCfgFFC() {
            return isCfgMaskEnable(30);
        }

        public static boolean isCfgASC() {
            return isCfgMaskEnable(33);
        }

        public static boolean isCfgUPC() {
            return isCfgMaskEnable(34);
        }

        public static boolean isCfgGAM() {
            return isCfgMaskEnable(39);
        }

        public static boolean isCfgPEO() {
            return isCfgMaskEnable(44);
        }

        public static boolean isCfgCMD() {
            return isCfgMaskEnable(49);
        }

        public static boolean isCfgUDF() {
            return isCfgMaskEnable(50);
        }

        public static boolean isCfgREC() {
            return isCfgMaskEnable(51);
        }

        public static boolean isCfgRFS() {
            return isCfgMaskEnable(52);
        }

        /**
         * Parses the stored field as a hex long and tests bit pos through ByteUtils.isBitEnable.
         * The five ATI accessors use bits 0 to 4.
         */
        private static boolean isATIMaskEnable(int pos) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getATIMask(), 16), pos);
        }

        public static boolean isATIFirmwareVersion() {
            return isATIMaskEnable(0);
        }

        public static boolean isATIHardwareVersion() {
            return isATIMaskEnable(1);
        }

        public static boolean isATIBootloaderVersion() {
            return isATIMaskEnable(2);
        }

        public static boolean isATIModemHardwareVersion() {
            return isATIMaskEnable(3);
        }

        public static boolean isATIModemSoftwareVersion() {
            return isATIMaskEnable(4);
        }

        /**
         * Empty becomes 0, which is LIGHT. checkParams only lets "0" or "1" through for RESET.
         */
        public static byte getSubCommandParameter(String val) {
            if (TextUtils.isEmpty(val)) val = "0";
            return NumberUtils.parseByte(val);
        }

        /**
         * Matches the 64 positions that RESET walks and the 16 hex characters that READ treats as
         * a mask.
         */
        public static int getCfgMaskLength() {
            return 64;
        }

        /**
         * Sub-command codes that are compared against the hex-parsed params[1], for example RFQ
         * 0x3C against "3C".
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface SubCommand {
            byte GPS = 0x00;
            byte RTL = 0x01;
            byte READ = 0x02;
            byte REBOOT = 0x03;
            byte RESET = 0x04;
            byte POWER_OFF = 0x05;

            byte CID = 0x06;
            byte CSQ = 0x07;
            byte VER = 0x08;
            byte BAT = 0x09;

            byte TMZ = 0x0B;

            byte GIR = 0x0C;

            byte AIF = 0x0D;

            byte GSV = 0x0E;

            byte INF = 0x0F;

            byte CAN = 0x10;

            byte CVN = 0x12;

            byte CSN = 0x13;

            byte DELETE_BUFFER = 0x14;
            byte FORMAT_TF_CARD = 0x15;
            byte WFS = 0x16;
            byte DSS_ACTIVATION = 0x20;
            byte QUERY_DSS_ACTIVATION = 0x21;
            byte PIC = 0x3B;

            byte BLE = 0x1E;


            byte ATI = 0x1C; //ATI Information Mask
            byte RFQ = 0x3C;
            byte SCS = 0x25;
            byte SOD = 0x3A;
            byte VDO = 0x38;

            byte PSL = 0x39;

            byte RLY = 0x40;

            byte CQM = 0x2F;

            byte COP = 0x22;

            /**
             * Declared short because 0xF1 is 241, above the signed byte maximum of 127. A byte
             * would hold -15 and could never equal the parsed value.
             */
            short DMS = 0xF1;

            byte CALIBRATE_ADAS_PARAMS = 0x23;
            byte CALIBRATE_CAMERA_POSITION = 0x24;

        }

        /**
         * Reset depth taken from params[6]. RESET branches only on LIGHT and HEAVY.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface SubCommandParameter {
            byte LIGHT = 0x00;
            byte HEAVY = 0x01;
            byte PRO_RTO_94 = 0x02;
            byte PRO_RTO_95 = 0x03;
        }

        /**
         * Values of params[2] for SCS, parsed by getSCSAction.
         */
        @Retention(RetentionPolicy.SOURCE)
        private @interface SCSAction {
            byte READ_SELF_CALIBRATION_STATUS = 0x00;
            byte CLEAR_SELF_CALIBRATION_STATUS = 0x01;

        }

        /**
         * Module types in params[2]. Both DSS sub-commands report them as "1" for DMS and "2" for
         * ADAS.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface DSSModuleType {
            String DMS = "0";
            String ADAS = "1";
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface CameraVideoSource {
            int FRONT_CAMERA = 0;
            int INTERIOR_CAMERA = 1;
            int BOTH = 2;
        }

        /**
         * params[2] of PIC and VDO, which decides which source, time and duration rules apply.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface QueryType {
            String FILE_NAME_QUERY = "0";
            String TIME_RANGE_QUERY = "1";
            String REAL_TIME_TAKE_PICTURE = "2";
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface UploadType {
            String FTP = "0";
            String REPORT = "1";
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface RFQCameraSource {
            int FRONT_CAMERA = 0;
            int INTERIOR_CAMERA = 1;
            int BOTH = 2;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface RFQFileType {
            int PICTURE = 0;
            int VIDEO = 1;
            int PROTECT_VIDEO = 2;
        }

        /**
         * params[5] of SOD. Every SOD check after the stream type switches on this value.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface StreamType {
            String REAL_TIME = "0";
            String VIDEO_FILE = "1";
            String TIME_RANGE = "2";
            String VIDEO_REVIEW = "3";
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface VDOType {
            byte VIDEO_OF_FRONT_CAMERA = 0;
            byte VIDEO_OF_DRIVER_CAMERA = 1;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface VDOQueryType {
            String FILE_NAME_QUERY = "0";
            String TIME_RANGE_QUERY = "1";
            String VIDEO_DURATION_REQUEST = "2";
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface PushingMode {
            String STOP_PUSHING = "0";
            String START_PUSHING = "1";
        }

        /**
         * params[2] of both calibration sub-commands. ADAS parameter calibration accepts only the
         * extrinsic value.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ADASParamsType {
            String EXTRINSIC_PARAMETER = "0";
            String INTRINSIC_PARAM = "1";
        }


        /**
         * params[2] of COP. The car model field is validated only for SET_CAR_MODEL.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface CANOperationMode {
            String READ_CAR_MODEL = "0";
            String SET_CAR_MODEL = "1";
            String SYNC = "2";
        }
    }
}

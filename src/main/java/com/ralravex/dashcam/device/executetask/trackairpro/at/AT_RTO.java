/*
 * Validates and carries out RTO sub-commands: params[1] holds a short numeric sub-command code,
 * params[2] its pipe-separated arguments, params[3] an optional 14-character expiry time and
 * params[4] a pipe-separated list of AT commands to restore. checkParams rejects a malformed
 * request or one whose expiry has passed. decodeParams then sends the same code to one action: a
 * report, a reboot or power-off, an EventBus event for video, photo or stream handling, an
 * emergency change, a log upload, a buffer purge or a configuration reset. The static reset path
 * copies the factory MMKV store over the working store except for excluded key prefixes, clears
 * the upload table and re-posts each reset AT through MessageRTO.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.HttpUtils;
import com.ralravex.dashcam.common.utils.IPCSocketUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProFactoryMMKV;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.communication.utils.MTLogUtil;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.event.SODStreamEvent;
import com.ralravex.dashcam.device.executetask.event.TakeVideoPictureEvent;
import com.ralravex.dashcam.device.executetask.event.VDOSearchEvent;
import com.ralravex.dashcam.device.executetask.mcu.McuMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageTMA;
import com.ralravex.dashcam.device.executetask.trackairpro.ACK;
import com.ralravex.dashcam.device.executetask.trackairpro.GTCFile;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProFactory;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProReport;
import com.ralravex.dashcam.device.executetask.trackairpro.data.Data_104;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.EmergencyManager;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_11;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_12;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_22;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_26;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_62;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_D2;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.selftest.SelfTestManager;
import com.ralravex.dashcam.device.executetask.utils.CalibrateTimeManager;
import com.ralravex.dashcam.device.executetask.utils.DriverAssistantActiveEvent;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.trackair.LoggerFileManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.deviceserver.model.ReturnData;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * RTO: executes real-time sub commands.
 */
public class AT_RTO extends BaseRealTimeAT {

    private static final String TAG = "AT_RTO";

    /**
     * Storage keys in TrackAirProMMKV for the four RTO fields; getCmdPrefix also scans these keys
     * to find the text before the command name.
     */
    private static final String KEY_SUB_COMMAND = "KEY_TRACK_AIR_PRO_RTO_SUB_COMMAND";
    private static final String KEY_PARAMETERS = "KEY_TRACK_AIR_PRO_RTO_PARAMETERS";
    private static final String KEY_EXPIRE_UTC_TIME = "KEY_TRACK_AIR_PRO_RTO_EXPIRE_UTC_TIME";
    private static final String KEY_COMMANDS_FOR_RESTORE = "KEY_TRACK_AIR_PRO_RTO_COMMANDS_FOR_RESTORE";

    @Override
    public String[] getParamsKeys() {
        // The order matches encodeParams slot for slot; getCmdPrefix skips the trailing null
        // entry.
        return new String[]{KEY_SUB_COMMAND, KEY_PARAMETERS, KEY_EXPIRE_UTC_TIME, KEY_COMMANDS_FOR_RESTORE, null};
    }

    @Override
    public String[] encodeParams() {
        // Each getter returns an empty string when nothing is stored, so encoding never yields
        // null for the first four slots.
        return new String[]{getSubCommandStr(), getParametersStr(), getExpireUTCTimeStr(), getCommandsForRestoreStr(), null};
    }


    /**
     * 组包的时候，确定只有subCommand字段可以为空
     */
    @Override
    protected List<String> getAckNackFlexibleParams() {
        // Only the sub-command value is handed back as the flexible parameter when the ACK or NACK
        // packet is built.
        List<String> res = new ArrayList<>();
        res.add(params[1]);
        return res;
    }

    @Override
    public boolean isSupportReset(byte res) {
        return false;
    }

    @Override
    public boolean isSupportQRY() {
        return false;
    }

    @Override
    public synchronized boolean checkParams(String[] params) {
        // Layout: params[1] sub-command, params[2] arguments, params[3] expiry, params[4] restore
        // list.
        String expireUTCTime = params[3];
        // The sub-command must be one or two characters or empty; an empty code passes here but
        // matches no case below and falls to default, which returns false.
        boolean superRes = super.checkParams(params) && (params[1].length() == 1 || params[1].length() == 2 || params[1].isEmpty());
        if (!superRes) {
            return false;
        }
        Date expireDate = null;
        // The expiry is optional; when given it must be exactly 14 characters and parse as a date,
        // otherwise the request is rejected.
        if (!TextUtils.isEmpty(expireUTCTime)) {
            if (expireUTCTime.length() != 14) {
                return false;
            }
            expireDate = DateTimeUtil.parseDate(expireUTCTime);
            if (expireDate == null) {
                return false;
            }
        }
        // Compares the device UTC derived from TMA, in milliseconds, with the expiry; a request
        // that arrives late is refused with nackReason 0x02.
        if (expireDate != null && MessageTMA.At.getUtcFromTMA() > expireDate.getTime()) {
            LoggerUtil.f("0F09", TAG, "Expire UTC Time");
            nackReason = (byte) 0x02;
            return false;
        }
        String subCommand = params[1];
        String parameters = params[2];
        switch (subCommand) {
            case SubCommand.REPORT_RECORD_22:
                if (parameters.isEmpty()) {
                    return false;
                }
                // Every pipe-separated record id must appear in GTCFile.getDataIds(); one unknown
                // id rejects the whole request.
                List<String> listRecordId = GTCFile.getDataIds();
                // With no limit argument, split drops trailing empty strings, so "0|" is treated
                // the same as "0".
                String[] recordIdArray = parameters.split("\\|");
                for (String recordId : recordIdArray) {
                    if (!listRecordId.contains(recordId)) {
                        return false;
                    }
                }
                return true;
            case SubCommand.REBOOT:
            case SubCommand.POWER_OFF:
                // Reboot and power-off are refused with nackReason 0x02 while an update is
                // running.
                if (UpdateManager.isUpdating()) {
                    nackReason = (byte) 0x02;
                    return false;
                }
                return true;
            case SubCommand.UPLOAD_VIDEO_FILE: {
                // The -1 limit keeps trailing empty fields, so "0|" gives two elements and still
                // passes the length check below.
                String[] videoFileParamArray = parameters.split("\\|", -1);
                if (videoFileParamArray.length < 2) {
                    return false;
                }
                String queryType = videoFileParamArray[0];
                if (!MatcherUtil.matchesRange0_1(queryType)) {
                    return false;
                }
                String videoFileNameOrSource = videoFileParamArray[1]; // 文件名或视频源
                // Query type 0 needs only a file name that MediaFileNameUtils can resolve to a
                // non-empty result.
                if ("0".equals(queryType)) {
                    // 0: query by video file name
                    String result = MediaFileNameUtils.getFileNameByPath(videoFileNameOrSource);
                    return !StringUtils.isEmpty(result);
                }
                // 1: query by video source, time and durations
                if (!MatcherUtil.matchesRange0_2(videoFileNameOrSource)) {
                    return false;
                }
                if (videoFileParamArray.length < 5) {
                    return false;
                }
                String videoTimeOrStartTime = videoFileParamArray[2];
                if (videoTimeOrStartTime == null || videoTimeOrStartTime.length() != 14 || DateTimeUtil.parseDate(videoTimeOrStartTime) == null) {
                    return false;
                }
                String preDuration = videoFileParamArray[3];
                String postDuration = videoFileParamArray[4];
                if (!MatcherUtil.matchesRangeDEC(preDuration, 0, 60)) {
                    return false;
                }
                if (!MatcherUtil.matchesRangeDEC(postDuration, 0, 60)) {
                    return false;
                }
                // Both durations must pass the 0 to 60 check, and their sum must be over 1 and at
                // most 60: 10 and 20 give 30 and pass, 0 and 1 give 1 and fail, 30 and 31 give 61
                // and fail.
                int sum = NumberUtils.parseInt(preDuration) + NumberUtils.parseInt(postDuration);
                return sum > 1 && sum <= 60;
            }
            case SubCommand.UPLOAD_PIC_FILE: {
                String[] apcFileParamArray = parameters.split("\\|", -1);
                if (apcFileParamArray.length < 2) {
                    return false;
                }
                String queryType = apcFileParamArray[0];
                String fileNameOrSource = apcFileParamArray[1]; // 文件名或拍照源
                if ("0".equals(queryType)) {
                    // 0: query by file name
                    String result = MediaFileNameUtils.getFileNameByPath(fileNameOrSource);
                    return !StringUtils.isEmpty(result);
                }
                // Any query type other than 0 is rejected for photo upload.
                return false;
            }
            case SubCommand.QUERY_FILE: {
                // index|page size|file type (empty or two hex digits)|start time|end time
                String[] videoFileParamArray = parameters.split("\\|", -1);
                // Exactly five fields are required, counting empty ones, because the split keeps
                // trailing empties.
                if (videoFileParamArray.length != 5) {
                    return false;
                }
                if (!MatcherUtil.matchesRange0_2(videoFileParamArray[0])) {
                    return false;
                }
                if (!MatcherUtil.matchesRange0_1(videoFileParamArray[1])) {
                    return false;
                }
                // The file type is either empty, which decodeParams turns into 0xFF, or two
                // characters that must pass the 0 to FF hex check.
                if (videoFileParamArray[2].length() != 0
                        && videoFileParamArray[2].length() != 2) {
                    return false;
                }
                if (!MatcherUtil.matchesRange0_FF(videoFileParamArray[2])) {
                    return false;
                }
                if (!MessageRTO.At.checkTime(videoFileParamArray[3], videoFileParamArray[4], 3)) {
                    return false;
                }
                return true;
            }
            case SubCommand.LIVE_AND_PLAYBACK: {
                String[] SODParameters = parameters.split("\\|", -1);
                // Ten fields are required: mode, URL, stream ID, stream type, video source, video
                // time, pre-duration, post-duration, start time and end time, the same order
                // decodeParams copies them in.
                if (SODParameters.length != 10) {
                    return false;
                }
                if (!MatcherUtil.matchesRange0_1(SODParameters[0])) {
                    return false;
                }
                // The URL and the stream ID must each be 1 to 100 characters long.
                if (SODParameters[1] == null || SODParameters[1].length() > 100 || SODParameters[1].length() <= 0) {
                    return false;
                }
                if (SODParameters[2] == null || SODParameters[2].length() > 100 || SODParameters[2].length() <= 0) {
                    return false;
                }
                if (!MatcherUtil.matchesRange0_3(SODParameters[3])) {
                    return false;
                }
                // The four helpers below each branch on the stream type in field 3, so a field is
                // checked only for the stream types that use it.
                if (!checkSODVideoSource(SODParameters)) {
                    return false;
                }
                if (!checkSODVideoTime(SODParameters)) {
                    return false;
                }
                if (!checkSODStartEndTime(SODParameters)) {
                    return false;
                }
                if (!checkSODDuration(SODParameters)) {
                    return false;
                }
                return true;
            }

            case SubCommand.SEND_LOG:
                return MatcherUtil.matchesRange0_2(parameters);
            case SubCommand.ENTER_EMERGENCY:
                // The minute count must be 1 to 4 characters long and pass matchesRangeDEC with
                // bounds 3 and 1440 before decodeParams parses it.
                if (parameters.isEmpty() || parameters.length() > 4) {
                    return false;
                }
                return MatcherUtil.matchesRangeDEC(parameters, 3, 1440, 0);
            case SubCommand.ACTIVATE_DSS_FEATURE:
                return true;
            case SubCommand.EXIT_EMERGENCY:
            case SubCommand.FORMAT_TF_CARD:
            case SubCommand.SELF_TEST:
            case SubCommand.REPORT_RECORD_12:
            case SubCommand.REPORT_RECORD_11:
            case SubCommand.REPORT_WIFI:
            case SubCommand.DEL_ALL_REPORT:
            case SubCommand.RESET_COMMAND:
                return true;
            case SubCommand.RESTORE_FACTORY_SETTINGS: {
                // Each pipe-separated name in params[4] must be one of the AT commands listed by
                // GTCFile.getAt(); an empty list is rejected.
                String commandsForRestore = params[4];
                if (commandsForRestore.isEmpty()) {
                    return false;
                }
                String[] commandsForRestoreArray = commandsForRestore.split("\\|");
                List<String> listCommandForRestore = GTCFile.getAt();
                for (String commandForRestore : commandsForRestoreArray) {
                    if (!listCommandForRestore.contains(commandForRestore)) {
                        return false;
                    }
                }
                return true;
            }
            case SubCommand.UTC_TIME_CALIBRATION: {
                // The calibration time must be 14 characters long and parse as a date.
                if (parameters.length() != 14) {
                    return false;
                }
                return DateTimeUtil.parseDate(parameters) != null;
            }
            default:
                return false;
        }
    }

    @Override
    public List<Integer> getParamsIndexCanBeEmpty() {
        // The argument, expiry and restore-list slots may be empty; each sub-command's own rules
        // above decide whether its argument must be present.
        return Arrays.asList(2, 3, 4);
    }

    @Override
    public void decodeParams() {
        // Runs only after checkParams has accepted the request, so every split below can index its
        // fields without a length check.
        String subCommand = params[1];
        switch (subCommand) {
            case SubCommand.REPORT_RECORD_22:
                // The record 22 report is sent first, and then its content is logged in hex for
                // debugging; a null content is only logged.
                BaseBinMessage binRes22 = TrackAirProFactory.getReport(RecordCfg_22.class);
                binRes22.send();
                byte[] contentDebug = binRes22.content;
                if (contentDebug != null) {
                    String content = ByteUtils.byteToHexString(contentDebug, contentDebug.length, true);
                    MTLogUtil.log(content);
                    LoggerUtil.f("0F09", TAG, "Record 22 content=" + content);
                } else {
                    LoggerUtil.f("0F09", TAG, "Record 22 content is null");
                }
                break;
            case SubCommand.REBOOT:
                // The key event code 2 is set before the reboot is requested.
                RebootManager.setKeyEventCodeForPna(2);
                RebootManager.reboot();
                break;
            case SubCommand.POWER_OFF:
                RebootManager.shutdown();
                break;
            case SubCommand.UPLOAD_VIDEO_FILE: {
                // For query type 0, only the type and the file name are set; the time and duration
                // fields are copied only for query type 1.
                String[] videoFileParamArray = this.params[2].split("\\|", -1);
                VDOSearchEvent vdoSearchEvent = new VDOSearchEvent();
                vdoSearchEvent.queryType = videoFileParamArray[0];
                vdoSearchEvent.videoSource = videoFileParamArray[1]; // for <Video File Name>|
                if ("1".equals(videoFileParamArray[0])) {
                    vdoSearchEvent.videoTime = videoFileParamArray[2]; // for <Event Time>|
                    vdoSearchEvent.preDuration = videoFileParamArray[3];
                    vdoSearchEvent.postDuration = videoFileParamArray[4];
                }
                EventBus.getDefault().post(vdoSearchEvent);
                break;
            }
            case SubCommand.UPLOAD_PIC_FILE: {
                String[] calibrations = this.params[2].split("\\|", -1);
                String queryType = calibrations[0]; // queryType
                String fileNameOrSource = calibrations[1]; // photo name or source
                TakeVideoPictureEvent takeVideoPictureEvent = new TakeVideoPictureEvent();
                // Photo requests are posted with takeVideoPictureType 1, and the query type and
                // name or source are copied from the arguments.
                takeVideoPictureEvent.takeVideoPictureType = 1;
                takeVideoPictureEvent.queryType = queryType;
                takeVideoPictureEvent.pictureSource = fileNameOrSource;
                EventBus.getDefault().post(takeVideoPictureEvent);
                break;
            }
            case SubCommand.QUERY_FILE: {
                String[] parameters = this.params[2].split("\\|", -1);
                int fileIndex = NumberUtils.parseInt(parameters[0]);
                int pageSize = NumberUtils.parseInt(parameters[1]);
                String returnTypeStr = parameters[2].trim();
                // An empty type field means 0xFF; otherwise it is read as hex, so "0A" becomes 10.
                int returnType = 0xFF;
                if (!StringUtils.isEmpty(returnTypeStr)) {
                    returnType = NumberUtils.parseInt(returnTypeStr, 16);
                }
                List<File> files = MediaFileNameUtils.search(fileIndex, pageSize, returnType, parameters[3], parameters[4]);
                // An empty search result is answered with one D2 report carrying the byte 1;
                // otherwise the files are grouped by Data_104 with the argument 40 and sent as
                // paged D2 data carrying the byte 0.
                if (CollectionUtils.isEmpty(files)) {
                    BaseBinMessage report = TrackAirProFactory.getReport(RecordCfg_D2.class, (byte) 1);
                    report.send();
                    break;
                }
                BaseBinMessage.sendManualPagingData(Data_104.getMultiContentList(files, 40), RecordCfg_D2.class, (byte) 0, Data_104.class);
                break;
            }
            case SubCommand.LIVE_AND_PLAYBACK: {
                // While an update is running, the stream request is dropped without posting an
                // event or sending any report.
                if (UpdateManager.isUpdating()) {
                    return;
                }
                String[] parameters = this.params[2].split("\\|", -1);
                SODStreamEvent event = new SODStreamEvent();
                event.pushingMode = parameters[0];
                event.rtmpURL = parameters[1];
                event.streamID = parameters[2];
                event.streamType = parameters[3];
                event.videoSource = parameters[4];
                event.videoTime = parameters[5];
                event.preDuration = parameters[6];
                event.postDuration = parameters[7];
                event.startTime = parameters[8];
                event.endTime = parameters[9];
                EventBus.getDefault().post(event);
                break;
            }
            case SubCommand.SEND_LOG: {
                String logType;
                String type = this.params[2];
                // Types "0" and "1" pass through unchanged; any other value falls back to "2".
                switch (type) {
                    case "0":
                        logType = "0";
                        break;
                    case "1":
                        logType = "1";
                        break;
                    default:
                        logType = "2";
                        break;
                }
                LoggerFileManager.uploadLoggerFileByDate(logType);
                break;
            }
            case SubCommand.ACTIVATE_DSS_FEATURE:
                EventBus.getDefault().post(new DriverAssistantActiveEvent("1", "sdDfsnodtdgqavbsyy"));
                break;
            case SubCommand.ENTER_EMERGENCY: {
                // Minutes are turned into milliseconds; the multiplication is done in int, so 1440
                // minutes gives 86,400,000 ms, which fits.
                short minutes = NumberUtils.parseShort(this.params[2]);
                EmergencyManager.INSTANCE.emergency(EmergencyManager.TriggerType.RTO, true, minutes * 1000 * 60);
                break;
            }
            case SubCommand.EXIT_EMERGENCY: {
                EmergencyManager.INSTANCE.emergency(EmergencyManager.TriggerType.RTO, false);
                break;
            }
            case SubCommand.FORMAT_TF_CARD: // 格式化TF卡
                // Formatting is asynchronous; the result record 26 is sent later from the callback
                // on the IO thread, not from this method.
                IPCSocketUtils.formatSdCard(new HttpUtils.StringCallback() {
                    @Override
                    public void onSuccess(String returnStr) {
                        LoggerUtil.f("0F09", TAG, "Format TF card result=" + returnStr);
                        final ReturnData returnData = (ReturnData) GsonUtils.fromJson(returnStr, new TypeToken<ReturnData<String>>(){}.getType());
                        RxUtil.runOnIo(aLong -> {
                            // The format counts as successful only when the response parses,
                            // reports success and its data text contains "Format Success"; any
                            // other outcome sends mode byte 1.
                            if (returnData != null && returnData.isSuccess() && returnData.getData() != null && ((String) returnData.getData()).contains("Format Success")) {
                                TrackAirProReport.sendRecordByMode(RecordCfg_26.class, RecordCfg_26.getModeStr(), (byte) 0);
                            } else {
                                TrackAirProReport.sendRecordByMode(RecordCfg_26.class, RecordCfg_26.getModeStr(), (byte) 1);
                            }
                        });
                    }

                    @Override
                    public void onFaileure(int errorCode, Exception exception) {
                        LoggerUtil.e("0F09", TAG, "Format TF card failed, code=" + errorCode + ", exception=" + LoggerUtil.getStackTraceString(exception));
                        // A transport failure is reported with the same failure byte 1 as a
                        // rejected format.
                        RxUtil.runOnIo(aLong -> TrackAirProReport.sendRecordByMode(RecordCfg_26.class, RecordCfg_26.getModeStr(), (byte) 1));
                    }
                });
                break;
            case SubCommand.DEL_ALL_REPORT: { // 删除所有未发送出去的上报消息 14
                deleteBuf(SubCommand.DEL_ALL_REPORT);
                break;
            }
            case SubCommand.REPORT_RECORD_12: // 上报状态 12
                TrackAirProReport.sendRecordByMode(RecordCfg_12.class, "11", (byte) 0);
                break;
            case SubCommand.REPORT_RECORD_11: // 上报状态 11
                BaseBinMessage res11 = TrackAirProFactory.getReport(RecordCfg_11.class);
                res11.send();
                break;
            case SubCommand.REPORT_WIFI: // 上报wifi状态
                BaseBinMessage res62 = TrackAirProFactory.getReport(RecordCfg_62.class);
                res62.send();
                break;
            case SubCommand.RESET_COMMAND: {
                // These twelve ATs keep their settings; every other AT from GTCFile.getAt() is
                // reset and re-posted with reset type 2.
                List<String> list = Arrays.asList("ACK", "APN", "BSS", "BSS2", "HBD", "NET", "TOF", "WIFI", "CFG", "DOG", "PIN", "TMA");
                List<String> cmdReset = getAtList(list);
                deleteBuf(SubCommand.RESET_COMMAND);
                reset((byte) 2, cmdReset, list);
                break;
            }
            case SubCommand.RESTORE_FACTORY_SETTINGS: {
                // The argument order is the reverse of RESET_COMMAND: here the listed ATs are
                // reset with type 3, and all the others are kept.
                List<String> list = Arrays.asList(this.params[4].split("\\|", -1));
                List<String> cmdReset = getAtList(list);
                deleteBuf(SubCommand.RESTORE_FACTORY_SETTINGS);
                reset((byte) 3, list, cmdReset);
                break;
            }
            case SubCommand.UTC_TIME_CALIBRATION:
                // TMA handling runs only while time calibration has not yet succeeded; once it
                // has, the request is accepted but ignored.
                if (!CalibrateTimeManager.INSTANCE.isCalibrateSuccessful()) {
                    MessageTMA.At.handleTMA(this.params[2]);
                }
                break;
            case SubCommand.SELF_TEST:
                SelfTestManager.startSelfTest(true, true);
                break;
            default:
                break;
        }
    }

    /**
     * 通过命令字清除缓冲区没有发送出去的消息
     *
     * @param command 命令字
     */
    private static void deleteBuf(String command) {
        // The filter answers false for an ACK whose first parameter equals the given sub-command
        // and true for every other message; clearAllBuf decides from that answer which messages to
        // clear.
        TrackAirBufferManager.getInstance().clearAllBuf(message -> {
            if (message instanceof ACK && message.params != null
                    && message.params.length > 0 && command.equals(message.params[0])) {
                return false;
            }
            return true;
        });
    }

    /**
     * 获取除xx外的AT命令
     */
    public static List<String> getAtList(List<String> cmdNotReset) {
        // The result is a new list, so removeAll does not change the list returned by
        // GTCFile.getAt().
        List<String> cmdResetAll = new ArrayList<>(GTCFile.getAt());
        cmdResetAll.removeAll(cmdNotReset);
        return cmdResetAll;
    }

    private void reset(byte resetType, List<String> cmdReset, List<String> cmdNotReset) {
        // The instance form always posts the reset ATs and supplies this object for the key
        // prefix.
        reset(resetType, cmdReset, cmdNotReset, this, true);
    }

    /**
     * 重置配置
     *
     * @param resetType 重置类型
     */
    public static void reset(byte resetType, List<String> cmdReset, List<String> cmdNotReset, AT_RTO rto, boolean postPack) {
        LoggerUtil.f("0F09", TAG, "reset " + cmdReset);
        LoggerUtil.f("0F09", TAG, "except " + cmdNotReset);
        // QRC membership is read before the loop below, because the loop rewrites each entry into
        // a key prefix and "QRC" would no longer match afterwards.
        boolean containQRC = cmdNotReset.contains("QRC");
        //过滤不需要重置的配置参数
        String prefix = rto.getCmdPrefix();
        // Rewrites the caller's list in place: with prefix P, "APN" becomes "PAPN_". The list must
        // therefore support set, and support add when QRC is present.
        for (int index = 0; index < cmdNotReset.size(); index++) {
            String it = cmdNotReset.get(index);
            cmdNotReset.set(index, prefix + it + "_");
        }
        // Keeping QRC also keeps every key that starts with the record configuration prefix.
        if (containQRC) {
            cmdNotReset.add(prefix + "RECORD_CFG_");
        }
        // Working settings are replaced from the factory store, except for keys under the prefixes
        // collected above.
        TrackAirProMMKV.instance().replaceAllExcept(TrackAirProFactoryMMKV.instance(), cmdNotReset.toArray(new String[0]));
        //重置数据库
        DatabaseUtil.UPLOAD_DAO.deleteAll();
        // The CLS message is sent with 0 after the upload table has been cleared.
        McuMessageFactory.getCLSMessage().send((byte) 0);
        //处理需要重置的配置
        if (!postPack) {
            return;
        }
        BaseAT baseAT;
        for (String at : cmdReset) {
            // Each reset AT is looked up by name and marked with param flag -1 before being posted
            // with the reset type; names the factory cannot resolve are skipped.
            baseAT = TrackAirProFactory.get("AT@", at);
            if (baseAT != null) {
                baseAT.setParamFlag(-1L);
                MessageRTO.At.postMessage(resetType, baseAT);
            }
        }
        // Resetting QRC also posts every record configuration that BaseRecordCfg can resolve from
        // GTCFile.getRecordIds(), each with flag -1.
        if (cmdReset.contains("QRC")) {
            List<String> listRecordId = GTCFile.getRecordIds();
            for (String reportId : listRecordId) {
                if (reportId != null) {
                    BaseRecordCfg record = BaseRecordCfg.getRecordCfg(reportId);
                    if (record == null) {
                        continue;
                    }
                    record.setParamFlag(-1L);
                    MessageRTO.At.postMessage(resetType, record);
                }
            }
        }
    }

    /**
     * 获取参数键中命令字之前的前缀
     */
    public String getCmdPrefix() {
        // Takes the text before the first occurrence of this.cmd in the first key that contains
        // it; with cmd "RTO", the first key gives "KEY_TRACK_AIR_PRO_".
        String cmd = null;
        String[] keys = getParamsKeys();
        int length = keys.length;
        for (int i = 0; i < length; i++) {
            String key = keys[i];
            if (key != null) {
                int index = key.indexOf(this.cmd);
                if (index != -1) {
                    cmd = key.substring(0, index);
                    break;
                }
            }
        }
        // No key containing the command name is a hard error, because reset cannot build exclusion
        // prefixes without it.
        if (cmd == null) {
            throw new RuntimeException("前缀获取错误");
        }
        return cmd;
    }

    public static String getSubCommandStr() {
        return TrackAirProMMKV.instance().get(KEY_SUB_COMMAND, "");
    }

    public static String getParametersStr() {
        return TrackAirProMMKV.instance().get(KEY_PARAMETERS, "");
    }

    public static String getExpireUTCTimeStr() {
        return TrackAirProMMKV.instance().get(KEY_EXPIRE_UTC_TIME, "");
    }

    public static String getCommandsForRestoreStr() {
        return TrackAirProMMKV.instance().get(KEY_COMMANDS_FOR_RESTORE, "");
    }

    /**
     * Video Source判断
     */
    private boolean checkSODVideoSource(String[] parameters) {
        // Stream types 0, 2 and 3 need a source that passes matchesRange0_1; type 1 takes a name
        // instead, and any other type fails.
        switch (parameters[3]) {
            case "0":
            case "2":
            case "3":
                return MatcherUtil.matchesRange0_1(parameters[4]);
            case "1": // video source holds a name of at most 35 characters
                // A name longer than 35 characters fails; an empty name is accepted.
                if (parameters[4] == null || parameters[4].length() > 35) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Video Time判断
     */
    private boolean checkSODVideoTime(String[] parameters) {
        switch (parameters[3]) {
            // Only stream type 2 requires a video time, which must be 14 characters and parse as a
            // date.
            case "2": // YYYYMMDDHH24MISS
                if (parameters[5] == null || parameters[5].length() != 14 || DateTimeUtil.parseDate(parameters[5]) == null) {
                    return false;
                }
                return true;
            case "0":
            case "1":
            case "3":
                return true;
            default:
                // Unknown stream types also pass here; they were already rejected by
                // checkSODVideoSource.
                return true;
        }
    }

    /**
     * Start End Time判断
     */
    private boolean checkSODStartEndTime(String[] parameters) {
        switch (parameters[3]) {
            case "3": // start end time, format of yyyymmddhh24miss
                String startTime = parameters[8];
                String endTime = parameters[9];
                // Only stream type 3 requires both times; both must parse, and the start must be
                // strictly earlier, so equal times are rejected.
                if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
                    return false;
                }
                Date startDate = DateTimeUtil.parseDate(startTime);
                Date endDate = DateTimeUtil.parseDate(endTime);
                if (startDate == null || endDate == null) {
                    return false;
                }
                return startDate.before(endDate);
            default:
                return true;
        }
    }

    /**
     * Duration判断
     */
    private boolean checkSODDuration(String[] parameters) {
        switch (parameters[3]) {
            case "2":
                String preDuration = parameters[6];
                String postDuration = parameters[7];
                // The range checks run before Integer.parseInt, so the parse below sees only
                // values the matcher accepted.
                if (!MatcherUtil.matchesRangeDEC(preDuration, 0, 60)) {
                    return false;
                }
                if (!MatcherUtil.matchesRangeDEC(postDuration, 0, 60)) {
                    return false;
                }
                int sum = Integer.parseInt(parameters[6]) + Integer.parseInt(parameters[7]);
                // The sum rule is the same as for video upload: 0 and 1 fail with a sum of 1, and
                // 20 and 40 pass with a sum of 60.
                return sum > 1 && sum <= 60;
            default:
                return true;
        }
    }

    /**
     * Source-retention constants holding the sub-command codes compared as strings in checkParams
     * and decodeParams.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubCommand {

        /* Report Commands */
        String REPORT_RECORD_22 = "0";
        String REPORT_RECORD_12 = "1";
        String REPORT_RECORD_11 = "8";
        String REPORT_WIFI = "62";

        /* Video commands */
        String UPLOAD_VIDEO_FILE = "70";
        String UPLOAD_PIC_FILE = "71";
        String QUERY_FILE = "72";
        String LIVE_AND_PLAYBACK = "73";


        /* System commands */
        String SEND_LOG = "80";
        String ACTIVATE_DSS_FEATURE = "20";
        String ENTER_EMERGENCY = "92";
        String EXIT_EMERGENCY = "93";
        String RESET_COMMAND = "94";
        String RESTORE_FACTORY_SETTINGS = "95";

        /* Device commands */
        String REBOOT = "3";
        String POWER_OFF = "5";
        String FORMAT_TF_CARD = "15";
        String DEL_ALL_REPORT = "14";

        String UTC_TIME_CALIBRATION = "98";
        String SELF_TEST = "99";
    }

}

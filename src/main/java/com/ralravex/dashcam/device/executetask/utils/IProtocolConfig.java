/*
 * Defines the settings contract a protocol implementation supplies to the device. The top-level
 * accessors hand out the connection, send, backup-battery and dispatcher objects, and each nested
 * interface covers the settings of one command group. Many defaults return fixed fallbacks or
 * derive typed values from string fields, such as parsed numbers, hex bit masks or time-zone text.
 * A few defaults act instead: SOS.send rings, calls, texts and posts a media event, PIN.unlock
 * tries the SIM PIN, and IAccessoryUpdateParams.send reports through
 * ProtocolControl.INSTANCE.REPORT. SOS, TMA and RMD read shared state at each call through
 * ProtocolControl.get, FakeRoamingStatusManager or MessageRMD.At.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.graphics.Rect;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Consumer;
import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.DeviceUtils;
import com.ralravex.dashcam.device.common.utils.SoundPoolRing;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.IMessageUPC;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirSendManager;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRMD;
import com.ralravex.dashcam.device.executetask.utils.base.BaseTrackAirMessageDispatcher;
import com.ralravex.dashcam.device.executetask.utils.power.BackupBatteryManager;
import com.ralravex.dashcam.device.executetask.utils.power.ExternalPowerManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.FakeRoamingStatusManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PhoneStateManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PinManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.SimStateManager;
import com.ralravex.dashcam.device.executetask.utils.update.Configurations;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateAccessoryManager;
import com.ralravex.dashcam.device.systemapi.Telephony;
import com.galrenex.modemtool.ModemTool;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implementers must supply the four manager accessors and protocolVersion. getPlatformVersion and
 * isNeedSelfTest have defaults. The nested interfaces are separate contracts that an
 * implementation picks up one by one.
 */
public interface IProtocolConfig {

    TrackAirConnectionManager getConnectionManager();

    TrackAirSendManager getSendManager();

    String protocolVersion();

    /**
     * Builds the string from two sources joined by a single dot: Build.ID first, then
     * ModemTool.getAreaTypeStr(). Nothing is trimmed or checked, so a null area string is appended
     * as the text "null".
     */
    default String getPlatformVersion() {
        return Build.ID + "." + ModemTool.getAreaTypeStr();
    }

    BackupBatteryManager getBackupBatteryManager();

    BaseTrackAirMessageDispatcher getMessageDispatcher();

    /**
     * Defaults to false, so the self test is off unless an implementation overrides this.
     */
    default boolean isNeedSelfTest() {
        return false;
    }

    /**
     * Single enable flag shared by SVR, CAN, DSS, ODP, NVS, BMK, FSO, IDL, DOG, ODO and HMC. Of
     * these, only SVR, CAN and DSS give it a default, which is false. The rest must implement it.
     */
    interface Switch {
        boolean isEnable();
    }

    /**
     * Every SVR default is zero, null or false. An implementation that overrides nothing therefore
     * reports the feature as disabled, with zero intervals and counts and no MAC address or IMEI
     * to match.
     */
    interface SVR extends Switch {
        default int getBTIReportInterval() {
            return 0;
        }

        default int getConnectFailCount() {
            return 0;
        }

        default int getConnectInterval() {
            return 0;
        }

        default String getGhostMACAddress() {
            return null;
        }

        default String getMatchConnectedIMEI() {
            return null;
        }

        /**
         * Satisfies Switch.isEnable with false, so SVR stays off until an implementation overrides
         * this method.
         */
        @Override
        default boolean isEnable() {
            return false;
        }
    }

    interface TOF {
        String getModeStr();

        List<String> getPLMNBlackList();

        List<String> getPLMNWhiteList();
    }

    interface NET {
        /**
         * Returns the Boolean wrapper rather than a primitive, so null is a possible third value.
         * A caller that unboxes it straight into a boolean would throw NullPointerException on
         * null.
         */
        Boolean getRat();

        boolean isManualNetworkRegister();
    }

    interface NMD {
        /**
         * The three NMD values are kept as short, byte and short. Implementations must keep them
         * within those ranges, because a larger source value would be narrowed when cast.
         */
        short getMovementDuration();

        byte getMovementThreshold();

        short getNonMovementDuration();
    }

    interface IAccessoryUpdateParams {
        /**
         * Forwards all five arguments unchanged to ProtocolControl.INSTANCE.REPORT.sendCFU.
         * Because this default lives on the shared base, any accessory-update type that does not
         * override send reports through the CFU path, not only CFU itself.
         */
        default void send(byte updateType, int curProtocolType, short code, int retry, boolean sendForResult) {
            ProtocolControl.INSTANCE.REPORT.sendCFU(updateType, curProtocolType, code, retry, sendForResult);
        }

        /**
         * The download defaults are a null password, URL and user name, protocol 0, timeout 0 and
         * retry count 0. getManager also returns null by default, so an implementation must
         * override these before a download can use them.
         */
        default String getDownloadPassword() {
            return null;
        }

        default byte getDownloadProtocol() {
            return 0;
        }

        default int getDownloadTimeout() {
            return 0;
        }

        default String getDownloadURL() {
            return null;
        }

        default String getDownloadUserName() {
            return null;
        }

        /**
         * The base default ignores updateType and returns an empty string. Only CFU below maps
         * types to real file names.
         */
        default String getFileName(int updateType) {
            return "";
        }

        default UpdateAccessoryManager getManager() {
            return null;
        }

        default int getMaxDownloadRetry() {
            return 0;
        }
    }

    interface TAP {

    }

    interface CMS {
        /**
         * Compares the literal "0" with getServerType(), so a null server type gives false rather
         * than throwing. With the default getServerType, which returns "0", this returns true.
         */
        default boolean isBackEndServerType() {
            return "0".equals(getServerType());
        }

        /**
         * Both attribute-mask defaults are true, so the camera ID and photo time are enabled
         * unless an implementation turns them off.
         */
        default boolean isAttributeMaskCameraIDEnable() {
            return true;
        }

        default boolean isAttributeMaskPhotoTimeEnable() {
            return true;
        }


        default String getServerType() {
            return "0";
        }

        default String getCameraID() {
            return "0";
        }

        /**
         * The CMS defaults are one picture, interval 5, resolution string "2" and compression
         * ratio 150. The output and digital-input defaults are zero, or the string "0" for the
         * IDs.
         */
        default int getPictureNumber() {
            return 1;
        }

        default int getInterval() {
            return 5;
        }

        default String getPhotoResolutionStr() {
            return "2";
        }

        default int getPhotoCompressionRatio() {
            return 150;
        }

        default int getOutputDuration() {
            return 0;
        }

        default String getOutputID() {
            return "0";
        }

        default int getOutputStatus() {
            return 0;
        }

        default int getOutputToggleTimes() {
            return 0;
        }

        default String getDigitalInputID() {
            return "0";
        }
    }

    interface CLT {
    }

    interface CFU extends IAccessoryUpdateParams{
        @Override
        default String getFileName(int updateType) {
            if (updateType == 1) {
                return "updateCFU.cfg";
            } else if (updateType == 0) {
                return "updateCFU.frm";
            }
            return "updateCFU.type" + updateType;
        }
    }

    interface CAN extends Switch {
        /**
         * The CAN report intervals default to 0, and the additional-event and BLE flags default to
         * false.
         */
        default int getReportIntervalIGF() {
            return 0;
        }

        default int getReportInterval() {
            return 0;
        }

        default boolean isAdditionalEvent() {
            return false;
        }

        default boolean isBleCommunicationType() {
            return false;
        }

        /**
         * Overrides Switch.isEnable with false, so CAN is disabled unless an implementation says
         * otherwise.
         */
        @Override
        default boolean isEnable() {
            return false;
        }
    }

    interface VMS {
        /**
         * Implementations supply the raw mode string, and the two helpers below compare it to
         * fixed literals.
         */
        String getVirtualIgnitionMode();

        /**
         * 使用虚拟点火判点火方案
         */
        default boolean isIgnitionCheckByVirtual() {
            // Only the exact string "1" selects this scheme. The cigar check needs "2", so both
            // helpers can never be true together. Any other value, including null, makes both
            // false.
            return "1".equals(getVirtualIgnitionMode());
        }

        /**
         * 使用烟点火方案
         */
        default boolean isIgnitionByCigar() {
            return "2".equals(getVirtualIgnitionMode());
        }

        /**
         * 检测虚拟点火时电平变化的时间间隔
         */
        int getDetectVirtualIgnitionOffDuration();
        int getDetectVirtualIgnitionOnDuration();
    }

    interface DAT {
        /**
         * DAT defaults to no data, no command type and no hex conversion.
         */
        default String getDataStr() {
            return null;
        }

        default boolean hexConvert() {
            return false;
        }

        default String getCommandType() {
            return null;
        }
    }

    interface URT {
        /**
         * The URT defaults are 115200 baud, 8 data bits, 1 stop bit, parity 0 and flow control 0.
         * The working mode defaults to null, so a caller must handle a missing mode unless it is
         * overridden.
         */
        default String getWorkingMode() {
            return null;
        }

        default int getFlowControl() {
            return 0;
        }

        default int getBaudRate() {
            return 115200;
        }

        default int getParityBits() {
            return 0;
        }

        default int getStopBits() {
            return 1;
        }

        default int getDataBits() {
            return 8;
        }
    }

    interface DIS {

        String getDISMode();

        boolean isReportMode();

        int getDebounceTimeMillis();

        int getDefaultInputId();
    }

    interface BID {

        /**
         * All BID defaults return false or null. getOrganizationUniqueIdentifier ignores its
         * index, and the per-MAC lookups ignore the address, until an implementation overrides
         * them.
         */
        default boolean isAvailableServiceUuid() {
            return false;
        }

        default String getOrganizationUniqueIdentifier(int index){
            return null;
        }

        default List<String> getOrganizationUniqueIdentifierList(){
            return null;
        }

        default List<MessageBID.EddystoneParams> getAvailableEddystoneParamsList() {
            return null;
        }

        default List<MessageBID.WKF300Params> getAvailableWkf300ParamsList() {
            return null;
        }

        default MessageBID.WKF300Params getAvailableWkf300Params(String macAddress) {
            return null;
        }

        default MessageBID.EddystoneParams getAvailableEddystoneParams(String macAddress) {
            return null;
        }
    }

    interface BTS {
        /**
         * BTS declares its own isEnable rather than extending Switch. A BTS is therefore not a
         * Switch, and code that takes a Switch cannot accept it.
         */
        default boolean isEnable() {
            return false;
        }
    }

    interface BAS {

        /**
         * All BAS lookups return null by default whatever type, model or MAC is passed.
         * changeRelayPwdToNewPwd does nothing by default.
         */
        default List<String> getAvailableMacList(String type, String model) {
            return null;
        }

        default void changeRelayPwdToNewPwd(String macAddress) {
        }

        default MessageBAS.EscortBluetoothAccessoryParams getEscortBluetoothAccessoryParams(String macAddress) {
            return null;
        }

        default MessageBAS.BLECanBusParams getBLECanBusParams(String macAddress) {
            return null;
        }

        default MessageBAS.RelaySensorParams getRelaySensorParams(String macAddress) {
            return null;
        }

        default MessageBAS.MultiFunBeaconSensorParams getMultiFunBeaconSensorParams(String macAddress) {
            return null;
        }

        default MessageBAS.BLETmpsSensorParams getBLETmpsSensorParams(String macAddress) {
            return null;
        }
    }

    interface IGN {

        /**
         * Defaults the ignition mode to the string "1".
         */
        default String getMode() {
            return "1";
        }
    }

    interface CallAndSms {
        /**
         * Implementations receive the caller's number for calls and SMS. dispatcherSms
         * additionally gets the SMS text and an android.os.Message to route.
         */
        void handleCall(String phoneNumber);

        void handleSms(String phoneNumber);

        void dispatcherSms(String text, Message message);
    }

    interface UPD {

        /**
         * UPD has no defaults for its download settings, so every implementation must provide all
         * six.
         */
        byte getDownloadProtocol();

        int getDownloadTimeout();

        String getDownloadURL();

        String getDownloadUserName();

        String getDownloadPassword();

        int getMaxDownloadRetry();

        /**
         * By default updates are allowed while ignition is on, and no refusal is sent during an
         * update.
         */
        default boolean allowUpdateWhenIgnOn() {
            return true;
        }

        default boolean sendRefuseWhenUpdating() {
            return false;
        }
    }

    interface UPC {
        Configurations parseFile(String filePath);

        /**
         * needInit is passed through to the implementation, which decides whether to initialise
         * the instance it returns.
         */
        IMessageUPC getInstance(boolean needInit);

        /**
         * By default invalid commands and invalid parameters are both ignored, and the device
         * password is null.
         */
        default boolean isIgnoreInvalidCmd() {
            return true;
        }

        default boolean isIgnoreInvalidParams() {
            return true;
        }

        default String getDevicePassword() {
            return null;
        }
    }

    interface DSMEVT {

        /**
         * The DSMEVT defaults do not depend on eventId: sensitivity 1, trigger speed -1 and silent
         * duration -1. Snapshot and record are false, and the distraction rectangle is null.
         */
        default int getSensitivityLevel(String eventId) {
            return 1;
        }

        //,触发车速
        default int getTriggerSpeed(String eventId) {
            return -1;
        }

        //,触发后静默
        default int getSilentDuration(String eventId) {
            return -1;
        }

        default boolean isSnapshot(String eventId) {
            return false;
        }

        default boolean isRecord(String eventId) {
            return false;
        }

        //,屏蔽区域
        default Rect getDMSDistractScope() {
            return null;
        }

    }

    /**
     * <h1>驾驶员状态监控</h1>
     * */
    interface DSS extends Switch{
        /**
         * Both selection lists default to null rather than an empty list, so a caller iterating
         * them must check for null first.
         */
        default List<String> getEventSelection(){
            return null;
        }

        default List<String> getAdasEventSelection(){
            return null;
        }

        /**
         * Overrides Switch.isEnable with false, so driver state monitoring is off by default.
         */
        @Override
        default boolean isEnable() {
            return false;
        }
    }

    interface TOW {

    }

    interface SSR {
    }

    interface SSA {
        /**
         * SSA exposes the continuous-save percentage twice, as the raw string and as a byte, and
         * implementations must keep the two consistent.
         */
        boolean isSaveGnssData();

        boolean isSaveGSensorData();

        int getDataOverwriteCycleHours();

        String getContinouslyPercentStr();

        byte getContinouslyPercent();
    }

    interface RTO {
    }

    interface RMD {
        /**
         * The checks run in a fixed order. SOS and RMD return true before the roaming block is
         * read, so they are reported even while reports are blocked. Any other command is refused
         * while FakeRoamingStatusManager blocks reports. Otherwise the command's mask bit decides
         * during known or unknown roaming.
         */
        default boolean isReportEvent(String eventCmd) {
            //SOS和RMD事件不受漫游屏蔽影响，始终上报
            if ("SOS".equals(eventCmd)) {
                return true;
            }
            if ("RMD".equals(eventCmd)) {
                return true;
            }

            // This check comes after the SOS and RMD early returns. Moving it above them would
            // suppress those two events as well.
            if (FakeRoamingStatusManager.isBlockingReport()) {
                return false;
            }

            // When the command has a mask position, the roaming kind selects which MessageRMD.At
            // mask is read. For example, "IGF" maps to 12, so during known roaming the answer is
            // isKnownRoamingEventMaskEnable(12).
            Integer eventMaskPos = getEventMaskPos(eventCmd);
            if (eventMaskPos != null) {
                if (FakeRoamingStatusManager.isKnownRoaming()) {
                    return MessageRMD.At.isKnownRoamingEventMaskEnable(eventMaskPos);
                } else if (FakeRoamingStatusManager.isUnknownRoaming()) {
                    return MessageRMD.At.isUnknownRoamingEventMaskEnable(eventMaskPos);
                }
            }
            // Reached when the command has no mask position, or when the device is in neither
            // known nor unknown roaming. In both cases the event is reported.
            return true;
        }

        /**
         * Maps 19 command strings onto mask positions 0 to 15 using exact, case-sensitive
         * comparisons. Anything else returns null, including a lowercase name or a null argument,
         * since equals is always called on the literal.
         */
        default Integer getEventMaskPos(String eventCmd) {
            Integer eventMaskPos = null;
            if ("PNA".equals(eventCmd)) {
                eventMaskPos = 0;
            } else if ("PFA".equals(eventCmd)) {
                eventMaskPos = 1;
            } else if ("MPN".equals(eventCmd)) {
                eventMaskPos = 2;
            } else if ("MPF".equals(eventCmd)) {
                eventMaskPos = 3;
            } else if ("DSA".equals(eventCmd)) {
                eventMaskPos = 4;
            } else if ("BPL".equals(eventCmd)) {
                eventMaskPos = 5;
            } else if ("BTC".equals(eventCmd)) {
                eventMaskPos = 6;
            } else if ("STC".equals(eventCmd)) {
                eventMaskPos = 7;
            } else if ("STT".equals(eventCmd)) {
                eventMaskPos = 8;
            } else if ("WFS".equals(eventCmd)) {
                eventMaskPos = 9;
            } else if ("PDP".equals(eventCmd)) {
                eventMaskPos = 10;
            } else if ("RTL".equals(eventCmd)) {
                eventMaskPos = 11;
            } else if ("IGN".equals(eventCmd) ||
                    "IGF".equals(eventCmd) ||
                    "VGN".equals(eventCmd) ||
                    "VGF".equals(eventCmd)) {
                // Four commands share position 12, so a single mask bit governs IGN, IGF, VGN and
                // VGF together. Changing one of them changes them all.
                eventMaskPos = 12;
            } else if ("IGL".equals(eventCmd)) {
                eventMaskPos = 13;
            } else if ("BTN".equals(eventCmd)) {
                eventMaskPos = 14;
            } else if ("PSG".equals(eventCmd)) {
                eventMaskPos = 15;
            }
            // A null result tells isReportEvent to skip the roaming masks and report the event.
            return eventMaskPos;
        }

        /**
         * MessageRMD.At.isUploadPic may return null, for example when no setting exists for that
         * bit. In that case this method answers true, so an unknown bit means upload.
         */
        default boolean isRMDUploadPicByBitPos(int bitPos) {
            Boolean uploadPic = MessageRMD.At.isUploadPic(bitPos);
            return uploadPic == null ? true : uploadPic;
        }

        /**
         * Applies the same null-means-true rule to video uploads, using
         * MessageRMD.At.isUploadVideo.
         */
        default boolean isRMDUploadVideoByBitPos(int bitPos) {
            Boolean uploadVideo = MessageRMD.At.isUploadVideo(bitPos);
            return uploadVideo == null ? true : uploadVideo;
        }

        /*
         *  (图片)
         */
        /*
         * 点火事件
         */
        default boolean isPictureUploadEventIgnitionOn() {
            // The picture accessors use bit positions 0 to 9, 13, 14, 16 to 23 and 26 to 28.
            // Positions 10 to 12, 15, 24 and 25 have no accessor here.
            return isRMDUploadPicByBitPos(0);
        }

        /*
         * 熄火事件
         */
        default boolean isPictureUploadEventIgnitionOff() {
            return isRMDUploadPicByBitPos(1);
        }

        /*
         * 外电断开事件
         */
        default boolean isPictureUploadEventExternalPowerDisconnected() {
            return isRMDUploadPicByBitPos(2);
        }

        /*
         * 剧烈碰撞事件
         */
        default boolean isPictureUploadEventCrash() {
            return isRMDUploadPicByBitPos(3);
        }

        /*
         * 急加速事件
         */
        default boolean isPictureUploadEventHarshAcceleration() {
            return isRMDUploadPicByBitPos(4);
        }

        /*
         * 急刹车事件
         */
        default boolean isPictureUploadEventHarshBraking() {
            return isRMDUploadPicByBitPos(5);
        }

        /*
         * 急转弯事件
         */
        default boolean isPictureUploadEventHarshTurning() {
            return isRMDUploadPicByBitPos(6);
        }

        /*
         * 超速事件
         */
        default boolean isPictureUploadEventOverSpeed() {
            return isRMDUploadPicByBitPos(7);
        }

        /*
         * 功能按键：短按事件
         */
        default boolean isPictureUploadEventFunctionButtonClick_ShortVideo() {
            return isRMDUploadPicByBitPos(8);
        }

        /*
         * 功能按键：长按事件（SOS）
         */
        default boolean isPictureUploadEventFunctionButtonLongPressing_SOS() {
            return isRMDUploadPicByBitPos(9);
        }

        /*
         * 人或车围栏事件
         */
        default boolean isPictureUploadEventGeoPeoFence() {
            // The jump from bit 9 to bit 13 is deliberate. A new accessor for an event must use
            // that event's own bit, not the next free number.
            return isRMDUploadPicByBitPos(13);
        }

        /*
         * 停车看护事件
         */
        default boolean isPictureUploadEventParkingSafeguard() {
            return isRMDUploadPicByBitPos(14);
        }


        /*
         * 驾驶员状态异常事件---闭眼事件
         */
        default boolean isPictureUploadEventEyeClose() {
            return isRMDUploadPicByBitPos(16);
        }

        /*
         * 驾驶员状态异常事件---打哈欠事件
         */
        default boolean isPictureUploadEventYawning() {
            return isRMDUploadPicByBitPos(17);
        }

        /*
         * 驾驶员状态异常事件---分神事件
         */
        default boolean isPictureUploadEventDistraction() {
            return isRMDUploadPicByBitPos(18);
        }

        /*
         * 驾驶员状态异常事件---吸烟事件
         */
        default boolean isPictureUploadEventSmoking() {
            return isRMDUploadPicByBitPos(19);
        }

        /*
         * 驾驶员状态异常事件---打电话事件
         */
        default boolean isPictureUploadEventPhoneUse() {
            return isRMDUploadPicByBitPos(20);
        }

        /*
         * 驾驶员异常事件
         */
        default boolean isPictureUploadEventDriverAbnormal() {
            return isRMDUploadPicByBitPos(21);
        }

        /*
         * 红外遮挡事件
         */
        default boolean isPictureUploadEventIRBlocking() {
            return isRMDUploadPicByBitPos(22);
        }

        /*
         * 安全带事件
         */
        default boolean isPictureUploadEventSeatbelt() {
            return isRMDUploadPicByBitPos(23);
        }


        /*
         * 前向碰撞预警事件
         */
        default boolean isPictureUploadEventFCW() {
            return isRMDUploadPicByBitPos(26);
        }

        /*
         * 行人碰撞预警事件
         */
        default boolean isPictureUploadEventPCW() {
            return isRMDUploadPicByBitPos(27);
        }

        /*
         * 跟车距离过近事件
         */
        default boolean isPictureUploadEventHMW() {
            return isRMDUploadPicByBitPos(28);
        }


        /*
         *  (视频)
         */
        /*
         * 点火事件
         */
        default boolean isVideoUploadEventIgnitionOn() {
            // The video accessors reuse exactly the bit positions of the picture accessors. Only
            // the MessageRMD.At table consulted differs.
            return isRMDUploadVideoByBitPos(0);
        }

        /*
         * 熄火事件
         */
        default boolean isVideoUploadEventIgnitionOff() {
            return isRMDUploadVideoByBitPos(1);
        }

        /*
         * 外电断开事件
         */
        default boolean isVideoUploadEventExternalPowerDisconnected() {
            return isRMDUploadVideoByBitPos(2);
        }

        /*
         * 剧烈碰撞事件
         */
        default boolean isVideoUploadEventCrash() {
            return isRMDUploadVideoByBitPos(3);
        }

        /*
         * 急加速事件
         */
        default boolean isVideoUploadEventHarshAcceleration() {
            return isRMDUploadVideoByBitPos(4);
        }

        /*
         * 急刹车事件
         */
        default boolean isVideoUploadEventHarshBraking() {
            return isRMDUploadVideoByBitPos(5);
        }

        /*
         * 急转弯事件
         */
        default boolean isVideoUploadEventHarshTurning() {
            return isRMDUploadVideoByBitPos(6);
        }

        /*
         * 超速事件
         */
        default boolean isVideoUploadEventOverSpeed() {
            return isRMDUploadVideoByBitPos(7);
        }

        /*
         * 功能按键：短按事件
         */
        default boolean isVideoUploadEventFunctionButtonClick_ShortVideo() {
            return isRMDUploadVideoByBitPos(8);
        }

        /*
         * 功能按键：长按事件（SOS）
         */
        default boolean isVideoUploadEventFunctionButtonLongPressing_SOS() {
            return isRMDUploadVideoByBitPos(9);
        }

        /*
         * 人或车围栏事件
         */
        default boolean isVideoUploadEventGeoPeoFence() {
            return isRMDUploadVideoByBitPos(13);
        }

        /*
         * 停车看护事件
         */
        default boolean isVideoUploadEventParkingSafeguard() {
            return isRMDUploadVideoByBitPos(14);
        }


        /*
         * 驾驶员状态异常事件---闭眼事件
         */
        default boolean isVideoUploadEventEyeClose() {
            return isRMDUploadVideoByBitPos(16);
        }

        /*
         * 驾驶员状态异常事件---打哈欠事件
         */
        default boolean isVideoUploadEventYawning() {
            return isRMDUploadVideoByBitPos(17);
        }

        /*
         * 驾驶员状态异常事件---分神事件
         */
        default boolean isVideoUploadEventDistraction() {
            return isRMDUploadVideoByBitPos(18);
        }

        /*
         * 驾驶员状态异常事件---吸烟事件
         */
        default boolean isVideoUploadEventSmoking() {
            return isRMDUploadVideoByBitPos(19);
        }

        /*
         * 驾驶员状态异常事件---打电话事件
         */
        default boolean isVideoUploadEventPhoneUse() {
            return isRMDUploadVideoByBitPos(20);
        }

        /*
         * 驾驶员异常事件
         */
        default boolean isVideoUploadEventDriverAbnormal() {
            return isRMDUploadVideoByBitPos(21);
        }

        /*
         * 红外遮挡事件
         */
        default boolean isVideoUploadEventIRBlocking() {
            return isRMDUploadVideoByBitPos(22);
        }

        /*
         * 安全带事件
         */
        default boolean isVideoUploadEventSeatbelt() {
            return isRMDUploadVideoByBitPos(23);
        }


        /*
         * 前向碰撞预警事件
         */
        default boolean isVideoUploadEventFCW() {
            return isRMDUploadVideoByBitPos(26);
        }

        /*
         * 行人碰撞预警事件
         */
        default boolean isVideoUploadEventPCW() {
            return isRMDUploadVideoByBitPos(27);
        }

        /*
         * 跟车距离过近事件
         */
        default boolean isVideoUploadEventHMW() {
            return isRMDUploadVideoByBitPos(28);
        }
    }

    interface REC {
        /**
         * REC stores every setting as a string. The defaults below convert them with NumberUtils
         * at each call, so the parse is repeated on every read.
         */
        String getRecordingTimeAfterIgnitionOffStr();
        String getRecordModeStr();
        String getRecordAudioStr();
        String getInteriorCameraOnStr();
        String getRecordingBeepStr();
        String getVideoQualityOfFrontCameraStr();
        String getVideoQualityOfInteriorCameraStr();
        String getFrameRateStr();


        /**
         * Parses the stored string at each call, so a change to the underlying string takes effect
         * on the next read.
         */
        default float getRecordingTimeAfterIgnitionOff() {
            return NumberUtils.parseFloat(getRecordingTimeAfterIgnitionOffStr());
        }

        default byte getRecordMode() {
            return NumberUtils.parseByte(getRecordModeStr());
        }

        default byte getRecordAudio() {
            return NumberUtils.parseByte(getRecordAudioStr());
        }

        default byte getInteriorCameraOn() {
            return NumberUtils.parseByte(getInteriorCameraOnStr());
        }

        default byte getRecordingBeep() {
            return NumberUtils.parseByte(getRecordingBeepStr());
        }

        /**
         * True only when the parsed byte equals exactly 1. Any other value, such as 2, counts as
         * off.
         */
        default boolean isRecordingBeep() {
            return getRecordingBeep() == 1;
        }

        default byte getVideoQualityOfFrontCamera() {
            return NumberUtils.parseByte(getVideoQualityOfFrontCameraStr());
        }

        default byte getVideoQualityOfInteriorCamera() {
            return NumberUtils.parseByte(getVideoQualityOfInteriorCameraStr());
        }

        /**
         * The front and interior frame rates both parse the one getFrameRateStr value, so they
         * always return the same number.
         */
        default byte getFrameRateOfFrontCamera(){
            return NumberUtils.parseByte(getFrameRateStr());
        }

        default byte getFrameRateOfInteriorCamera(){
            return NumberUtils.parseByte(getFrameRateStr());
        }

        /**
         * Like isRecordingBeep, only a parsed value of exactly 1 turns audio recording on.
         */
        default boolean isRecordAudio() {
            return 1 == getRecordAudio();
        }

        /**
         * Takes the same kind of bit position as the mask helpers below, and returns a pair of
         * Integer values chosen by the implementation.
         */
        Pair<Integer, Integer> getEventRecordingTime(int eventMaskPos);

        String getVideoEventMaskStr();
        String getPictureEventMaskStr();
        String getVideoUploadMaskStr();
        String getPictureUploadMaskStr();

        /**
         * Reads the mask string as hexadecimal (radix 16) before testing bitPos with
         * ByteUtils.isBitEnable. For example, "1A" stands for 26 before the bit test. A long holds
         * 64 bits, and the positions used here stay within 0 to 28.
         */
        static boolean isBitEnable(String maskStr, int bitPos) {
            long mask = NumberUtils.parseLong(maskStr, 16);
            return ByteUtils.isBitEnable(mask, bitPos);
        }

        /**
         * Each of the four helpers pairs one mask string with the shared static test, so all of
         * them decode the same way.
         */
        default boolean isPictureEventMaskEnable(int bitPos) {
            return isBitEnable(getPictureEventMaskStr(), bitPos);
        }

        default boolean isVideoEventMaskEnable(int bitPos) {
            return isBitEnable(getVideoEventMaskStr(), bitPos);
        }

        default boolean isPictureUploadEventMaskEnable(int bitPos) {
            return isBitEnable(getPictureUploadMaskStr(), bitPos);
        }

        default boolean isVideoUploadEventMaskEnable(int bitPos) {
            return isBitEnable(getVideoUploadMaskStr(), bitPos);
        }

        /*
         *  (图片)
         */
        /*
         * 点火事件
         */
        default boolean isPictureEventIgnitionOn() {
            // The REC picture and video event accessors use the same bit layout as RMD: 0 to 9,
            // 13, 14, 16 to 23 and 26 to 28.
            return isPictureEventMaskEnable(0);
        }

        /*
         * 熄火事件
         */
        default boolean isPictureEventIgnitionOff() {
            return isPictureEventMaskEnable(1);
        }

        /*
         * 外电断开事件
         */
        default boolean isPictureEventExternalPowerDisconnected() {
            return isPictureEventMaskEnable(2);
        }

        /*
         * 剧烈碰撞事件
         */
        default boolean isPictureEventCrash() {
            return isPictureEventMaskEnable(3);
        }

        /*
         * 急加速事件
         */
        default boolean isPictureEventHarshAcceleration() {
            return isPictureEventMaskEnable(4);
        }

        /*
         * 急刹车事件
         */
        default boolean isPictureEventHarshBraking() {
            return isPictureEventMaskEnable(5);
        }

        /*
         * 急转弯事件
         */
        default boolean isPictureEventHarshTurning() {
            return isPictureEventMaskEnable(6);
        }

        /*
         * 超速事件
         */
        default boolean isPictureEventOverSpeed() {
            return isPictureEventMaskEnable(7);
        }

        /*
         * 功能按键：短按事件
         */
        default boolean isPictureEventFunctionButtonClick_ShortVideo() {
            return isPictureEventMaskEnable(8);
        }

        /*
         * 功能按键：长按事件（SOS）
         */
        default boolean isPictureEventFunctionButtonLongPressing_SOS() {
            return isPictureEventMaskEnable(9);
        }

        /*
         * 人或车围栏事件
         */
        default boolean isPictureEventGeoPeoFence() {
            return isPictureEventMaskEnable(13);
        }

        /*
         * 停车看护事件
         */
        default boolean isPictureEventParkingSafeguard() {
            return isPictureEventMaskEnable(14);
        }


        /*
         * 驾驶员状态异常事件---闭眼事件
         */
        default boolean isPictureEventEyeClose() {
            return isPictureEventMaskEnable(16);
        }

        /*
         * 驾驶员状态异常事件---打哈欠事件
         */
        default boolean isPictureEventYawning() {
            return isPictureEventMaskEnable(17);
        }

        /*
         * 驾驶员状态异常事件---分神事件
         */
        default boolean isPictureEventDistraction() {
            return isPictureEventMaskEnable(18);
        }

        /*
         * 驾驶员状态异常事件---吸烟事件
         */
        default boolean isPictureEventSmoking() {
            return isPictureEventMaskEnable(19);
        }

        /*
         * 驾驶员状态异常事件---打电话事件
         */
        default boolean isPictureEventPhoneUse() {
            return isPictureEventMaskEnable(20);
        }

        /*
         * 驾驶员异常事件
         */
        default boolean isPictureEventDriverAbnormal() {
            return isPictureEventMaskEnable(21);
        }

        /*
         * 红外遮挡事件
         */
        default boolean isPictureEventIRBlocking() {
            return isPictureEventMaskEnable(22);
        }

        /*
         * 安全带事件
         */
        default boolean isPictureEventSeatbelt() {
            return isPictureEventMaskEnable(23);
        }


        /*
         * 前向碰撞预警事件
         */
        default boolean isPictureEventFCW() {
            return isPictureEventMaskEnable(26);
        }

        /*
         * 行人碰撞预警事件
         */
        default boolean isPictureEventPCW() {
            return isPictureEventMaskEnable(27);
        }

        /*
         * 跟车距离过近事件
         */
        default boolean isPictureEventHMW() {
            return isPictureEventMaskEnable(28);
        }

        /*
         *  (视频)
         */
        /*
         * 点火事件
         */
        default boolean isVideoEventIgnitionOn() {
            return isVideoEventMaskEnable(0);
        }

        /*
         * 熄火事件
         */
        default boolean isVideoEventIgnitionOff() {
            return isVideoEventMaskEnable(1);
        }

        /*
         * 外电断开事件
         */
        default boolean isVideoEventExternalPowerDisconnected() {
            return isVideoEventMaskEnable(2);
        }

        /*
         * 剧烈碰撞事件
         */
        default boolean isVideoEventCrash() {
            return isVideoEventMaskEnable(3);
        }

        /*
         * 急加速事件
         */
        default boolean isVideoEventHarshAcceleration() {
            return isVideoEventMaskEnable(4);
        }

        /*
         * 急刹车事件
         */
        default boolean isVideoEventHarshBraking() {
            return isVideoEventMaskEnable(5);
        }

        /*
         * 急转弯事件
         */
        default boolean isVideoEventHarshTurning() {
            return isVideoEventMaskEnable(6);
        }

        /*
         * 超速事件
         */
        default boolean isVideoEventOverSpeed() {
            return isVideoEventMaskEnable(7);
        }

        /*
         * 功能按键：短按事件
         */
        default boolean isVideoEventFunctionButtonClick_ShortVideo() {
            return isVideoEventMaskEnable(8);
        }

        /*
         * 功能按键：长按事件（SOS）
         */
        default boolean isVideoEventFunctionButtonLongPressing_SOS() {
            return isVideoEventMaskEnable(9);
        }

        /*
         * 人或车围栏事件
         */
        default boolean isVideoEventGeoPeoFence() {
            return isVideoEventMaskEnable(13);
        }

        /*
         * 停车看护事件
         */
        default boolean isVideoEventParkingSafeguard() {
            return isVideoEventMaskEnable(14);
        }


        /*
         * 驾驶员状态异常事件---闭眼事件
         */
        default boolean isVideoEventEyeClose() {
            return isVideoEventMaskEnable(16);
        }

        /*
         * 驾驶员状态异常事件---打哈欠事件
         */
        default boolean isVideoEventYawning() {
            return isVideoEventMaskEnable(17);
        }

        /*
         * 驾驶员状态异常事件---分神事件
         */
        default boolean isVideoEventDistraction() {
            return isVideoEventMaskEnable(18);
        }

        /*
         * 驾驶员状态异常事件---吸烟事件
         */
        default boolean isVideoEventSmoking() {
            return isVideoEventMaskEnable(19);
        }

        /*
         * 驾驶员状态异常事件---打电话事件
         */
        default boolean isVideoEventPhoneUse() {
            return isVideoEventMaskEnable(20);
        }

        /*
         * 驾驶员异常事件
         */
        default boolean isVideoEventDriverAbnormal() {
            return isVideoEventMaskEnable(21);
        }

        /*
         * 红外遮挡事件
         */
        default boolean isVideoEventIRBlocking() {
            return isVideoEventMaskEnable(22);
        }

        /*
         * 安全带事件
         */
        default boolean isVideoEventSeatbelt() {
            return isVideoEventMaskEnable(23);
        }


        /*
         * 前向碰撞预警事件
         */
        default boolean isVideoEventFCW() {
            return isVideoEventMaskEnable(26);
        }

        /*
         * 行人碰撞预警事件
         */
        default boolean isVideoEventPCW() {
            return isVideoEventMaskEnable(27);
        }

        /*
         * 跟车距离过近事件
         */
        default boolean isVideoEventHMW() {
            return isVideoEventMaskEnable(28);
        }


        /*
         * 连挂事件
         */
        default boolean isPictureEventTowAlarm() {
            // Tow alarm is fixed at false here instead of being read from a mask bit, so changing
            // a mask string has no effect on it.
            return false;
        }

        /*
         * 连挂事件
         */
        default boolean isVideoEventTowAlarm() {
            return false;
        }



        /*
         *  (图片)
         */
        /*
         * 点火事件
         */
        default boolean isPictureUploadEventIgnitionOn() {
            // These upload accessors have the same names as RMD's defaults but read REC's own
            // upload masks. A class that implements both REC and RMD must override each shared
            // name, because Java rejects conflicting inherited defaults.
            return isPictureUploadEventMaskEnable(0);
        }

        /*
         * 熄火事件
         */
        default boolean isPictureUploadEventIgnitionOff() {
            return isPictureUploadEventMaskEnable(1);
        }

        /*
         * 外电断开事件
         */
        default boolean isPictureUploadEventExternalPowerDisconnected() {
            return isPictureUploadEventMaskEnable(2);
        }

        /*
         * 剧烈碰撞事件
         */
        default boolean isPictureUploadEventCrash() {
            return isPictureUploadEventMaskEnable(3);
        }

        /*
         * 急加速事件
         */
        default boolean isPictureUploadEventHarshAcceleration() {
            return isPictureUploadEventMaskEnable(4);
        }

        /*
         * 急刹车事件
         */
        default boolean isPictureUploadEventHarshBraking() {
            return isPictureUploadEventMaskEnable(5);
        }

        /*
         * 急转弯事件
         */
        default boolean isPictureUploadEventHarshTurning() {
            return isPictureUploadEventMaskEnable(6);
        }

        /*
         * 超速事件
         */
        default boolean isPictureUploadEventOverSpeed() {
            return isPictureUploadEventMaskEnable(7);
        }

        /*
         * 功能按键：短按事件
         */
        default boolean isPictureUploadEventFunctionButtonClick_ShortVideo() {
            return isPictureUploadEventMaskEnable(8);
        }

        /*
         * 功能按键：长按事件（SOS）
         */
        default boolean isPictureUploadEventFunctionButtonLongPressing_SOS() {
            return isPictureUploadEventMaskEnable(9);
        }

        /*
         * 人或车围栏事件
         */
        default boolean isPictureUploadEventGeoPeoFence() {
            return isPictureUploadEventMaskEnable(13);
        }

        /*
         * 停车看护事件
         */
        default boolean isPictureUploadEventParkingSafeguard() {
            return isPictureUploadEventMaskEnable(14);
        }


        /*
         * 驾驶员状态异常事件---闭眼事件
         */
        default boolean isPictureUploadEventEyeClose() {
            return isPictureUploadEventMaskEnable(16);
        }

        /*
         * 驾驶员状态异常事件---打哈欠事件
         */
        default boolean isPictureUploadEventYawning() {
            return isPictureUploadEventMaskEnable(17);
        }

        /*
         * 驾驶员状态异常事件---分神事件
         */
        default boolean isPictureUploadEventDistraction() {
            return isPictureUploadEventMaskEnable(18);
        }

        /*
         * 驾驶员状态异常事件---吸烟事件
         */
        default boolean isPictureUploadEventSmoking() {
            return isPictureUploadEventMaskEnable(19);
        }

        /*
         * 驾驶员状态异常事件---打电话事件
         */
        default boolean isPictureUploadEventPhoneUse() {
            return isPictureUploadEventMaskEnable(20);
        }

        /*
         * 驾驶员异常事件
         */
        default boolean isPictureUploadEventDriverAbnormal() {
            return isPictureUploadEventMaskEnable(21);
        }

        /*
         * 红外遮挡事件
         */
        default boolean isPictureUploadEventIRBlocking() {
            return isPictureUploadEventMaskEnable(22);
        }

        /*
         * 安全带事件
         */
        default boolean isPictureUploadEventSeatbelt() {
            return isPictureUploadEventMaskEnable(23);
        }


        /*
         * 前向碰撞预警事件
         */
        default boolean isPictureUploadEventFCW() {
            return isPictureUploadEventMaskEnable(26);
        }

        /*
         * 行人碰撞预警事件
         */
        default boolean isPictureUploadEventPCW() {
            return isPictureUploadEventMaskEnable(27);
        }

        /*
         * 跟车距离过近事件
         */
        default boolean isPictureUploadEventHMW() {
            return isPictureUploadEventMaskEnable(28);
        }


        /*
         *  (视频)
         */
        /*
         * 点火事件
         */
        default boolean isVideoUploadEventIgnitionOn() {
            return isVideoUploadEventMaskEnable(0);
        }

        /*
         * 熄火事件
         */
        default boolean isVideoUploadEventIgnitionOff() {
            return isVideoUploadEventMaskEnable(1);
        }

        /*
         * 外电断开事件
         */
        default boolean isVideoUploadEventExternalPowerDisconnected() {
            return isVideoUploadEventMaskEnable(2);
        }

        /*
         * 剧烈碰撞事件
         */
        default boolean isVideoUploadEventCrash() {
            return isVideoUploadEventMaskEnable(3);
        }

        /*
         * 急加速事件
         */
        default boolean isVideoUploadEventHarshAcceleration() {
            return isVideoUploadEventMaskEnable(4);
        }

        /*
         * 急刹车事件
         */
        default boolean isVideoUploadEventHarshBraking() {
            return isVideoUploadEventMaskEnable(5);
        }

        /*
         * 急转弯事件
         */
        default boolean isVideoUploadEventHarshTurning() {
            return isVideoUploadEventMaskEnable(6);
        }

        /*
         * 超速事件
         */
        default boolean isVideoUploadEventOverSpeed() {
            return isVideoUploadEventMaskEnable(7);
        }

        /*
         * 功能按键：短按事件
         */
        default boolean isVideoUploadEventFunctionButtonClick_ShortVideo() {
            return isVideoUploadEventMaskEnable(8);
        }

        /*
         * 功能按键：长按事件（SOS）
         */
        default boolean isVideoUploadEventFunctionButtonLongPressing_SOS() {
            return isVideoUploadEventMaskEnable(9);
        }

        /*
         * 人或车围栏事件
         */
        default boolean isVideoUploadEventGeoPeoFence() {
            return isVideoUploadEventMaskEnable(13);
        }

        /*
         * 停车看护事件
         */
        default boolean isVideoUploadEventParkingSafeguard() {
            return isVideoUploadEventMaskEnable(14);
        }


        /*
         * 驾驶员状态异常事件---闭眼事件
         */
        default boolean isVideoUploadEventEyeClose() {
            return isVideoUploadEventMaskEnable(16);
        }

        /*
         * 驾驶员状态异常事件---打哈欠事件
         */
        default boolean isVideoUploadEventYawning() {
            return isVideoUploadEventMaskEnable(17);
        }

        /*
         * 驾驶员状态异常事件---分神事件
         */
        default boolean isVideoUploadEventDistraction() {
            return isVideoUploadEventMaskEnable(18);
        }

        /*
         * 驾驶员状态异常事件---吸烟事件
         */
        default boolean isVideoUploadEventSmoking() {
            return isVideoUploadEventMaskEnable(19);
        }

        /*
         * 驾驶员状态异常事件---打电话事件
         */
        default boolean isVideoUploadEventPhoneUse() {
            return isVideoUploadEventMaskEnable(20);
        }

        /*
         * 驾驶员异常事件
         */
        default boolean isVideoUploadEventDriverAbnormal() {
            return isVideoUploadEventMaskEnable(21);
        }

        /*
         * 红外遮挡事件
         */
        default boolean isVideoUploadEventIRBlocking() {
            return isVideoUploadEventMaskEnable(22);
        }

        /*
         * 安全带事件
         */
        default boolean isVideoUploadEventSeatbelt() {
            return isVideoUploadEventMaskEnable(23);
        }


        /*
         * 前向碰撞预警事件
         */
        default boolean isVideoUploadEventFCW() {
            return isVideoUploadEventMaskEnable(26);
        }

        /*
         * 行人碰撞预警事件
         */
        default boolean isVideoUploadEventPCW() {
            return isVideoUploadEventMaskEnable(27);
        }

        /*
         * 跟车距离过近事件
         */
        default boolean isVideoUploadEventHMW() {
            return isVideoUploadEventMaskEnable(28);
        }


        /*
         * 连挂事件
         */
        default boolean isPictureUploadEventTowAlarm() {
            // Like the event versions, tow-alarm uploads are fixed at false and ignore the upload
            // masks.
            return false;
        }

        /*
         * 连挂事件
         */
        default boolean isVideoUploadEventTowAlarm() {
            return false;
        }


        /**
         * isCameraFlip returns false for every device string, and the forced event audio mask is
         * 0, unless an implementation overrides them.
         */
        default boolean isCameraFlip(String device) {
            return false;
        }

        default long getForcedEventAudioMask() {
            return 0;
        }
    }

    interface PRS {

        String getCameraSourceStr();

        String getPictureIntervalStr();

        String getUploadByFTPStr();

        /**
         * Picks the resolution of the requested camera. The front camera gets 1.5, 3 and 6 for
         * codes 1, 2 and 3, which equal 1920 divided by the widths 1280, 640 and 320 returned by
         * getPictureResolutionByCamera. Any other code leaves the scale at 1.0.
         */
        default float getScaleByCamera(boolean isFrontCamera) {
            float scale = 1.0f;
            switch (isFrontCamera ? getFrontCameraPictureResolution() : getInteriorCameraPictureResolution()) {
                case 1:
                    // The interior camera matches the front values only when
                    // TaskContants.sIsBack1080P is set. Otherwise it gets 1, 2 and 4 for codes 1,
                    // 2 and 3, which equal 1280 divided by the same widths.
                    scale = isFrontCamera ? 1.5f : TaskContants.sIsBack1080P ? 1.5f : 1;
                    break;
                case 2:
                    scale = isFrontCamera ? 3f : TaskContants.sIsBack1080P ? 3 : 2;
                    break;
                case 3:
                    scale = isFrontCamera ? 6f : TaskContants.sIsBack1080P ? 6 : 4;
                    break;
            }
            return scale;
        }

        /**
         * Codes 1, 2 and 3 give 1280x720, 640x360 and 320x180. Code 0 and any unlisted code fall
         * to 1920x1080. A fresh array is built on every call, so a caller may modify it.
         */
        default int[] getPictureResolutionByCamera(boolean isFrontCamera) {
            int[] pictureResolution;
            switch (isFrontCamera ? getFrontCameraPictureResolution() : getInteriorCameraPictureResolution()) {
                case 1:
                    pictureResolution = new int[]{1280, 720};
                    break;
                case 2:
                    pictureResolution = new int[]{640, 360};
                    break;
                case 3:
                    pictureResolution = new int[]{320, 180};
                    break;
                default:
                    pictureResolution = new int[]{1920, 1080};
                    break;
            }
            return pictureResolution;
        }

        default byte getCameraSource() {
            return NumberUtils.parseByte(getCameraSourceStr());
        }

        default int getPictureInterval() {
            return NumberUtils.parseInt(getPictureIntervalStr());
        }

        /**
         * Only the exact string "1" enables FTP upload. A null string gives false rather than
         * throwing.
         */
        default boolean isUploadByFTP() {
            return "1".equals(getUploadByFTPStr());
        }

        boolean isEnableMode();

        String getFrontCameraPictureResolutionStr();

        String getInteriorCameraPictureResolutionStr();

        /**
         * The front and interior resolution and compression getters each parse their own string,
         * unlike the shared frame-rate string in REC.
         */
        default byte getFrontCameraPictureResolution() {
            return NumberUtils.parseByte(getFrontCameraPictureResolutionStr());
        }

        String getFrontCameraCompressionQualityStr();

        String getInteriorCameraCompressionQualityStr();

        default byte getFrontCameraCompressionQuality() {
            return NumberUtils.parseByte(getFrontCameraCompressionQualityStr());
        }

        default byte getInteriorCameraPictureResolution() {
            return NumberUtils.parseByte(getInteriorCameraPictureResolutionStr());
        }

        default byte getInteriorCameraCompressionQuality() {
            return NumberUtils.parseByte(getInteriorCameraCompressionQualityStr());
        }
    }

    interface PPC {
        boolean isModeEnable();

        byte getFrontCameraPictureResolution();

        byte getFrontCameraCompressionQuality();

        byte getInteriorCameraPictureResolution();

        byte getInteriorCameraCompressionQuality();

        /**
         * Uses the same mapping as PRS.getScaleByCamera, but reads byte getters supplied directly
         * by the implementation, with no string parsing. A change to one copy of the mapping must
         * be made in the other as well.
         */
        default float getScaleByCamera(boolean isFrontCamera) {
            float scale = 1.0f;
            switch (isFrontCamera ? getFrontCameraPictureResolution() : getInteriorCameraPictureResolution()) {
                case 1:
                    scale = isFrontCamera ? 1.5f : TaskContants.sIsBack1080P ? 1.5f : 1;
                    break;
                case 2:
                    scale = isFrontCamera ? 3f : TaskContants.sIsBack1080P ? 3 : 2;
                    break;
                case 3:
                    scale = isFrontCamera ? 6f : TaskContants.sIsBack1080P ? 6 : 4;
                    break;
            }
            return scale;
        }

        /**
         * Uses the same code-to-size table as PRS, including the 1920x1080 fallback for any
         * unlisted code.
         */
        default int[] getPictureResolutionByCamera(boolean isFrontCamera) {
            int[] pictureResolution;
            switch (isFrontCamera ? getFrontCameraPictureResolution() : getInteriorCameraPictureResolution()) {
                case 1:
                    pictureResolution = new int[]{1280, 720};
                    break;
                case 2:
                    pictureResolution = new int[]{640, 360};
                    break;
                case 3:
                    pictureResolution = new int[]{320, 180};
                    break;
                default:
                    pictureResolution = new int[]{1920, 1080};
                    break;
            }
            return pictureResolution;
        }

    }

    interface PEO {
    }

    interface PDS {
        /**
         * The default ignores pdsMode and does nothing, so getPDSMode only changes if an
         * implementation overrides both methods.
         */
        default void changePDSMode(byte pdsMode) {
        }

        byte getPDSMode();

        boolean isSavePEO();

        boolean isSaveSSR();

        boolean isSaveGEO();

        boolean isSaveIgnition();

        boolean isSaveMainPower();

        boolean isSaveLastKnownPos();
    }

    interface OWH {
    }

    interface OUT {
        String getDurationStr();

        String getWaveformStr();

        String getToggleTimesStr();

        String getLongOperationStr();

        String getOutputEnableDefinitionStr();

        String getOutputReleaseDefinitionStr();

        String getOutputStatusStr();
    }

    interface OSP {
        byte getMode();

        List<Short> getOverSpeed();

        int getReportInterval();

        short getAlarmInterval();

        List<Short> getValidTime();

        short getExitAlarmValidity();
    }

    interface OSD {
        boolean isShowDeviceName();

        boolean isShowTimeOffset();

        boolean isShowGPSSpeed();

        boolean isShowGPSAzimuth();

        boolean isShowGSensorData();

        boolean isShowGPSCoordinate();

        boolean isGPSSpeedMeasurementKPH();

        int getGPSSpeedMeasurementUnit();

        String getOSDHourOffsetStr();

        String getOSDMinuteOffsetStr();

        boolean isOSDSignNegative();

        /**
         * The default returns "+" regardless of isOSDSignNegative, and getTimeZone builds its text
         * from this method.
         */
        default String getOSDSign() {
            return "+";
        }

        byte getDateFormat();

        short getOSDDaylightSavingOffsetMinute();

        boolean isOSDDaylightSaving(Calendar calendar);

        /**
         * Builds sign, hours and minutes with no separator. For example, hour "5" and minute "30"
         * with the default sign give "+0530". Both offset strings must be non-null, since length()
         * is called on them.
         */
        default String getTimeZone() {
            StringBuffer buffer = new StringBuffer();
            String hourOffset = getOSDHourOffsetStr();
            // Pads only one-character values, so "5" becomes "05". A three-character value such as
            // "123" passes through unchanged and lengthens the result.
            if (hourOffset.length() == 1) {
                hourOffset = "0" + hourOffset;
            }
            String minuteOffset = getOSDMinuteOffsetStr();
            if (minuteOffset.length() == 1) {
                minuteOffset = "0" + minuteOffset;
            }
            buffer.append(getOSDSign())
                    .append(hourOffset)
                    .append(minuteOffset);
            return buffer.toString();
        }

        /**
         * Returns only the time half of getOSDDaylightSavingAndCalendar, so it includes the
         * daylight-saving adjustment and writes the same log line.
         */
        default Date getOSDTime() {
            Calendar calendar = getOSDDaylightSavingAndCalendar().second;
            return calendar.getTime();
        }

        /*
         * 获取自定义设置的时区+和-后的时间，第1位表示是否夏令时
         */
        default Pair<Boolean, Calendar> getOSDDaylightSavingAndCalendar() {
            // Starts from the current time in the device's default time zone, then shifts it by
            // the configured offset. For example, negative hour 2 and minute 30 moves the time
            // back 2 hours 30 minutes.
            Calendar calendar = Calendar.getInstance();
            int hour = NumberUtils.parseInt(getOSDHourOffsetStr());
            int minute = NumberUtils.parseInt(getOSDMinuteOffsetStr());
            if (isOSDSignNegative()) {
                calendar.add(Calendar.HOUR_OF_DAY, -hour);
                calendar.add(Calendar.MINUTE, -minute);
            } else {
                calendar.add(Calendar.HOUR_OF_DAY, hour);
                calendar.add(Calendar.MINUTE, minute);
            }
            // Daylight saving is decided on the already shifted calendar. A shift that crosses a
            // date boundary can therefore change the result.
            boolean daylightSaving = isOSDDaylightSaving(calendar);

            if (daylightSaving) {
                // When daylight saving applies, the offset in minutes is added on top. For
                // example, a -2 hour offset plus 60 minutes nets to one hour behind device time.
                calendar.add(Calendar.MINUTE, getOSDDaylightSavingOffsetMinute());
                Log.d("MessageOSD", "OSD DST = " + DateTimeUtil.getYyyyMMdd_HHmmss(calendar.getTimeInMillis())
                        + ", offset = " + getOSDDaylightSavingOffsetMinute());
            } else {
                Log.d("MessageOSD", "OSD NOT DST = " + DateTimeUtil.getYyyyMMdd_HHmmss(calendar.getTimeInMillis())
                        + ", offset = " + getOSDDaylightSavingOffsetMinute());
            }
            // The first element records whether daylight saving was applied. The second is the
            // adjusted Calendar, built fresh on every call.
            return new Pair<>(daylightSaving, calendar);
        }
    }

    interface OPB {
        byte getMode();

        boolean isOPBReport();

        String getOutputEnableDefinitionStr();

        String getOutputReleaseDefinitionStr();

        String getDurationStr();

        String getWaveformStr();

        String getToggleTimesStr();

        String getLongOperationStr();

        String getOutputStatusStr();

        /**
         * triggerSource is an int and parameter a string. The three OPB event checks that take a
         * String parameter let an implementation match that extra value.
         */
        void setTriggerSourceParameter(int triggerSource, String parameter);

        boolean isOPBEventIgnitionOn();

        boolean isOPBEventIgnitionOff();

        boolean isOPBEventExternalPowerDisconnected();

        boolean isOPBEventCrash();

        boolean isOPBEventHarshAcceleration();

        boolean isOPBEventHarshBraking();

        boolean isOPBEventHarshTurning();

        boolean isOPBEventInternalTemperatureAlarm();

        boolean isOPBEventOverSpeed(String param);

        boolean isOPBEventFunctionButtonClick_ShortVideo();

        boolean isOPBEventFunctionButtonLongPressing_SOS();

        boolean isOPBEventGeoPeoFence(String param);

        boolean isOPBEventParkingSafeguard();

        boolean isOPBEventDigitalInput(String param);
    }

    interface ODP extends Switch {
        int getThresholdVoltage();

        long getDebounceTimeMillis();

        /**
         * The protect threshold and protect debounce default to 0. Only the main threshold and
         * debounce must be supplied.
         */
        default int getProtectThresholdVoltage() {
            return 0;
        }

        default long getProtectDebounceTimeMillis() {
            return 0;
        }

        /**
         * Requires ExternalPowerManager to report external power both connected and low. Thanks to
         * &&, isPowerLow is never asked while disconnected.
         */
        default boolean isPowerLow() {
            return ExternalPowerManager.getInstance().isConnected() && ExternalPowerManager.getInstance().isPowerLow();
        }
    }

    interface NVS extends Switch {
        String getStartTime();

        String getEndTime();

        /**
         * Defaults the auto night vision sensitivity to the string "2". The start and end times
         * have no default.
         */
        default String getAutoNightVisionSensitivity() {
            return "2";
        }
    }

    interface HRM {
    }

    interface HBM {
        byte getMode();

        /**
         * The report mode defaults to 0, the high speed to 100 and the medium speed to 60. Every
         * speed-band delta defaults to 0.
         */
        default byte getReportMode() {
            return 0;
        }

        /*
         * 急加速阈值，
         * 超过此值，触发急加速事件
         */
        short getAccelerationThreshold();

        /*
         * 急加速最小检测时间，
         * 超过此值，触发急加速事件
         */
        short getHarshAccelerationDuration();

        /*
         * 急减速阈值，
         * 超过此值，触发急减速事件
         */
        short getBrakingThreshold();

        /*
         * 急减速最小检测时间，
         * 超过此值，触发急减速事件
         */
        short getHarshBrakingDuration();

        /*
         * 急转弯阈值，
         * 超过此值，启动急转弯事件检测
         */
        short getTurnAndBrakeThreshold();

        /*
         * 急转弯最小检测时间，
         * 超过此值，触发急转弯事件
         */
        short getTurnAndBrakeDuration();

        /*
         * 高速阈值
         */
        default short getHighSpeed() {
            return 100;
        }

        default short getDeltaHighSpeedAcceleration() {
            return 0;
        }

        default short getDeltaHighSpeedBraking() {
            return 0;
        }

        /*
         * 中速阈值
         */
        default short getMediumSpeed() {
            return 60;
        }

        default short getDeltaMediumSpeedAcceleration() {
            return 0;
        }

        default short getDeltaMediumSpeedBraking() {
            return 0;
        }

        default short getDeltaLowSpeedAcceleration() {
            return 0;
        }

        default short getDeltaLowSpeedBraking() {
            return 0;
        }
    }

    interface GPJ {
    }

    interface GEO {
        /**
         * The per-zone getters take a byte id. getMaxID gives the upper id, and
         * getValidMinCheckInterval is a single value for all zones.
         */
        byte getMaxID();

        byte getMode(byte id);

        int getCheckInterval(byte id);

        int getPointNumber(byte id);

        int getValidMinCheckInterval();

        int getRadius(byte id);

        List<Double> getLatitude(byte id);

        List<Double> getLongitude(byte id);
    }

    interface GAM {
    }

    interface FVR {
    }

    interface PSG {
        /**
         * PSG carries only a mode byte.
         */
        byte getMode();
    }

    interface CRA {
        byte getMode();

        boolean isReportAccMode();

        /*
         * 触发阈值，
         * 超过此值，触发碰撞事件
         */
        short getCrashThreshold();

        boolean isAddGNSSData();

        boolean isReportGyroData();

        /**
         * CRA uses bytes for sampling start and the GNSS windows, and shorts for the sample counts
         * before and after a crash. Implementations must keep these values within those types.
         */
        byte getSamplingStart();

        byte getGNSSTimeAfterCrash();

        byte getGNSSTimeBeforeCrash();

        /*
         * 碰撞后采样点数
         */
        short getSamplesAfterCrash();

        /*
         * 碰撞前采样点数
         */
        short getSamplesBeforeCrash();

        boolean isHighShockEnable();

        /*
         * 高灵敏度震动灵敏度
         */
        short getHighShockSensitivity();
    }

    interface ASC {
    }

    interface FRI {
        byte getFRIMode();

        int getCheckInterval();

        int getSendInterval();

        short getCornerReport();

        int getIGFReportInterval();

        /**
         * Returns the opposite of ProtocolControl.INSTANCE.isTrackAirPro(), so the timer resets on
         * ignition except when that check is true. reRunWhenIgnition defaults to true.
         */
        default boolean resetTimerWhenIgnition() {
            return !ProtocolControl.INSTANCE.isTrackAirPro();
        }

        default boolean reRunWhenIgnition() {
            return true;
        }
    }

    interface BMK extends Switch {
        /**
         * Defaults to detecting button events only. The MAC list must be supplied by the
         * implementation.
         */
        default boolean isOnlyDetectBtnEvent() {
            return true;
        }

        List<String> getMacList();
    }

    interface FSO extends Switch {
        byte getUploadMode();

        byte getPathFormat();

        boolean isFileReport();

        String getAWSAccessKeyID();

        String getAWSSecretAccessKey();

        String getAWSBucketName();

        String getAWSRegion();

        /**
         * Defaults the AWS endpoint to null. The other AWS and FTP fields must be supplied by the
         * implementation.
         */
        default String getAWSEndpoint(){
            return null;
        }

        String getFTPMode();

        /**
         * Maps FTP mode "3" to 2 and "2" to 1. Any other string gives 0. getFTPMode must not
         * return null, because equals is called on it.
         */
        default int getFTPSecurity(){
            String mode = getFTPMode();
            if(mode.equals("3")){
                return 2;
            }else if(mode.equals("2")){
                return 1;
            }
            return 0;
        }

        String getFTPServerIPDomainName();

        String getFTPServerPort();

        String getFTPUsername();

        String getFTPPassword();

        String getFilesPath();
    }

    interface IDL extends Switch {

        byte getTimeToMovement();

        byte getTimeToIgnitionOff();

        byte getTimeToIdling();

        short getDebounceDistance();

        /**
         * Defaults the IDL time interval to 0. The other IDL values must be supplied.
         */
        default short getTimeInterval() {
            return 0;
        }
    }

    interface SOS {
        byte getSOSMode();

        boolean isAutoEmergencyCall();

        List<String> getSOSNumber();

        List<String> getSmsGateway();

        /**
         * Reads the mode from the instance that ProtocolControl.get(SOS.class) returns, not from
         * any receiver. Mode 0 returns false with no action. Every listed mode uses a different
         * mix and order of ringing, the callSend callback, SMS and calling. callSend always
         * receives null.
         */
        static boolean send(long eventTime, Consumer<Void> callSend) {
            byte sosMode = ProtocolControl.get(SOS.class).getSOSMode();
            switch (sosMode) {
                case 0:
                    return false;
                case 1:
                    // Mode 1 places the call only. callSend is not invoked, so the caller's send
                    // step is skipped.
                    makeCall();
                    break;
                case 2:
                    // Modes 2 and 4 play the looping alert before invoking callSend. Mode 4 then
                    // also sends SMS.
                    SoundPoolRing.INSTANCE.alert_loop_3();
                    callSend.accept(null);
                    break;
                case 3:
                    makeCall();
                    callSend.accept(null);
                    break;
                case 4:
                    SoundPoolRing.INSTANCE.alert_loop_3();
                    callSend.accept(null);
                    sendSms();
                    break;
                case 10:
                    // Mode 10 invokes callSend first, then sends SMS, and places the call last.
                    // Reordering these lines would change which action runs first.
                    callSend.accept(null);
                    sendSms();
                    makeCall();
                    break;
            }
            // This runs for every mode except 0, and always posts 10 whatever sosMode is, together
            // with the event time passed in.
            CameraMediaEvent.post(10, eventTime);
            return true;
        }

        static void sendSms() {
            // Sends an "SOS" message to each gateway number in list order through
            // PhoneStateManager, without waiting for a result. A null or empty list only logs.
            List<String> smsGateway = ProtocolControl.get(SOS.class).getSmsGateway();
            if (!CollectionUtils.isEmpty(smsGateway)) {
                for (String number : smsGateway) {
                    PhoneStateManager.asyncSendSmsForGoogleLinkResult("SOS", number);
                }
            } else {
                LoggerUtil.i("01","SOS", "send: SMS Gateway is empty");
            }
        }

        static void makeCall() {
            // Reads the SOS number list from the registered SOS instance, then checks for a SIM
            // card and an active call, and logs all three values.
            List<String> numbers = ProtocolControl.get(SOS.class).getSOSNumber();
            boolean hasSimCard = TelephonyAndSms.hasSimCard(Utils.getApp());
            boolean phoneIsInUse = DeviceUtils.phoneIsInUse(Utils.getApp());
            LoggerUtil.i("01","SOS", "hasSimCard=" + hasSimCard + ", phoneIsInUse=" + phoneIsInUse + ", number=" + numbers);
            // Dials only with a SIM present, at least one number and the phone not already in use.
            // If any check fails, the method returns after the log with no call and no sound.
            if (hasSimCard && !CollectionUtils.isEmpty(numbers) && !phoneIsInUse) {
                // A single number is dialled directly through TelephonyAndSms. Several numbers go
                // to Telephony.callPhone as a list. Both paths play the SOS call sound first.
                if (numbers.size() == 1) {
                    SoundPoolRing.INSTANCE.sos_call();
                    TelephonyAndSms.callPhone(Utils.getApp(), numbers.get(0));
                } else {
                    SoundPoolRing.INSTANCE.sos_call();
                    Telephony.callPhone(Utils.getApp(), numbers, aBoolean -> {
                        // The callback plays the SOS call sound again only when it receives null.
                        // A true or false result plays nothing.
                        if (aBoolean == null) {
                            SoundPoolRing.INSTANCE.sos_call();
                        }
                    });
                }
            }
        }
    }

    interface TMA {
        String getNTPAddress();

        String getNTPServerPort();

        String getHourOffset();

        String getMinuteOffset();

        String getSign();

        /**
         * Reads the sign from ProtocolControl.get(TMA.class) rather than from this instance. The
         * answer therefore follows the registered TMA, even when called on a different one. Only
         * the exact string "-" counts as negative.
         */
        default boolean isSignNegative() {
            return "-".equals(ProtocolControl.get(TMA.class).getSign());
        }

        String getUtcTime();

        boolean isDaylightSaving();
    }

    interface VOL {
        String getMultimediaVolumeStr();

        String getCallVolumeStr();

        String getRingVolumeStr();

        String getTTSVoiceOptionStr();


        boolean isTtsWifiSwitch();

        boolean isTtsOverSpeedNotification();

        boolean isTtsHarshAccelerationNotification();

        boolean isTtsHarshBrakingNotification();

        boolean isTtsHarshTurningNotification();

        boolean isTtsCrashDetectedNotification();

        boolean isTtsDssByEventId(String eventId);
    }

    interface DOG extends Switch {
        byte getRebootInterval();

        boolean isReportBeforeReboot();

        Pair<Byte, Byte> getRebootTime();
    }

    interface PIN {

        String getPin();

        boolean isAutoUnlock();

        /**
         * Tries to unlock only when a PIN is set, the SIM reports it needs a PIN, and auto unlock
         * is on. Otherwise the method does nothing and logs nothing.
         */
        default void unlock() {
            String pin = getPin();
            if (!TextUtils.isEmpty(pin) && SimStateManager.getInstance().isPinRequired() && isAutoUnlock()) {
                boolean success = PinManager.unlockPin(pin, false);
                if (!success) {
                    // A failed unlock is reported as a SIM card DSA event with code 103 and flag
                    // true. The result is then logged whether or not the unlock succeeded.
                    ProtocolControl.INSTANCE.REPORT.sendSimCardDSA(103, true);
                }
                LoggerUtil.i("0104","MessagePin", "success=" + success);
            }
        }
    }

    interface CFG {
        String getLEDOn();

        String getDeviceName();

        /**
         * Stores the implementation's device name in GlobalConfigShare using the application
         * context, so it must be called again after the name changes.
         */
        default void initDeviceName() {
            GlobalConfigShare.saveDeviceName(Utils.getApp(), getDeviceName());
        }

        String getPassword();

        byte getPowerSavingMode();

        boolean isReportSpeed();

        boolean isReportAltitude();

        boolean isReportMileage();

        boolean isReportAzimuth();

        byte getGNSSLostTime();

        boolean isReportRespIGN_IGF();

        boolean isReportRespPFA();

        boolean isReportRespSTT();

        boolean isReportRespWFS();

        boolean isReportRespBTN();

        boolean isReportRespIGL();

        boolean isReportRespRTL();

        boolean isReportRespPSG();

        boolean isReportSendTime();

        int getGSMReport();

        boolean isGSMReportRespSOS();

        boolean isGSMReportRespRTL();

        boolean isGSMReportRespFRI();

        boolean isGSMReportRespLBC();

        boolean isOSIReportEnable();

        int getOSIReportInterval();

        /**
         * The backup battery supply defaults to the string "1" and the charge mode to "0".
         */
        default String getBackupBatterySupply(){
            return String.valueOf(1);
        }

        default String getBackupBatteryChargeMode(){
            return String.valueOf(0);
        }
    }

    interface WFS {
        String getMode();

        String getAP_SSID();

        String getAP_PWD();

        String getSTA_SSID();

        String getSTA_PWD();

        String getApBandMode();
    }

    interface LocationSms {
        /**
         * The three SMS type strings for requestForResult. An implementation must recognise these
         * exact values to return a result for them.
         */
        String SMS_TYPE_SOS = "SOS";
        String SMS_TYPE_LBC = "LBC";
        String SMS_TYPE_LBS = "LBS";

        String requestForResult(String smsType);
    }

    interface ACK {
        String getMode();
    }

    interface SACK {

        /*
         * 重试时间间隔
         */
        int timeout();

        /*
         * 重试次数
         */
        int resendingTime();
    }

    interface HBD {
        String getMode();

        int getInterval();

        boolean isSHBDEnable();

        /**
         * HBD carries its own timeout and resend count, separate from SACK's.
         */
        int timeout();

        int resendingTime();
    }

    interface SRI {
        /**
         * Defaults the backup server mode to "1". The connection-time list defaults to null, and
         * timed connection and HBuf-only sending default to false.
         */
        default String getBackupServerMode() {
            return "1";
        }

        byte getBufferMode();

        int getStayTime();

        String getSmsGateway();

        boolean isDisableBuffer();

        byte getReportMode();

        default List<Pair<Byte, Byte>> getConnectionTime() {
            return null;
        }

        Triple<String, Integer, Integer> getMainServer();

        Triple<String, Integer, Integer> getBackupServer();

        /**
         * Decided per packet, so the same SRI can return different SACK values for different
         * messages.
         */
        byte getSACKEnable(BaseTrackAirMessage packet);

        /**
         * Does nothing by default. Only an implementation that overrides it changes the buffer
         * mode.
         */
        default void initBufferMode() {
        }

        default boolean isNeedTimedConnection() {
            return false;
        }

        default boolean sendHBufOnly() {
            return false;
        }
    }

    interface BSI {
        String getAPN();

        /*
         * 连接网络所需的用户名。
         */
        String getUserName();

        /*
         * 连接网络所需的密码。
         */
        String getPassword();

        String getBackupAPN();

        String getBackupUserName();

        String getBackupPassword();

        String getAuthentication();
    }

    interface ODO extends Switch{
        /**
         * 初始的里程测量总值，单位：米
         */
        double getInitialMileageMeters();
        /**
         * 允许的累计里程值上限，单位：米
         */
        double getMaxTotalMileageMeters();
    }

    interface HMC extends Switch{
        /**
         * 初始的小时计量值，单位：毫秒
         */
        long getInitHourMeterCountMillis();
    }

    /**
     * Callback handed to SOS.send: it is the Consumer that send calls, passing its value on to
     * callback.
     */
    interface CallBackInterface extends Consumer<Void> {
        /**
         * Receives the value that accept passes on. When the caller is SOS.send, that value is
         * always null.
         */
        void callback(Object value);

        @Override
        default void accept(Void value) {
            callback(value);
        }
    }
}

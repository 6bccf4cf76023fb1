/*
 * Maps the UPC AT command onto twelve settings kept in QmsMMKV and exposes them as typed values
 * through IMessageUPC. getParamsKeys and encodeParams list the same twelve entries in the same
 * order, and checkParams validates them as params[1] to params[12], with params[0] holding the
 * command token. Every getter reads the store on each call, and no field in this class caches
 * them. Report and update-status flags are single bits read from hex mask strings.
 */
package com.ralravex.dashcam.device.executetask.qms.message.at;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.QmsMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackair.IMessageUPC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;

import java.util.Arrays;

public class QmsUPC {
    public static class At extends BaseAtMessage implements IMessageUPC {

        @Override
        public String[] getParamsKeys() {
            // Order matches encodeParams and checkParams: key i lines up with params[i + 1], so
            // moving an entry here without moving it in the other two places shifts every later
            // field.
            return new String[]{
                    "QMS_UPCUPC_MAX_DOWNLOAD_RETRY",
                    "QMS_UPCUPC_DOWNLOAD_TIMEOUT",
                    "QMS_UPCUPC_DOWNLOAD_PROTOCOL",
                    "QMS_UPCUPC_ENABLE_REPORT",
                    "QMS_UPCUPC_UPDATE_INTERVAL",
                    "QMS_UPCUPC_DOWNLOAD_URL",
                    "QMS_UPCUPC_MODE",
                    "QMS_UPCUPC_UPC_FIELDS_MASK",
                    "QMS_UPCUPC_EXTEND_STATUS_REPORT",
                    "QMS_UPCUPC_IDENTIFIER_NUMBER",
                    "QMS_UPCUPC_HEX_REPORT_MASK",
                    "QMS_UPCUPC_UPDATE_STATUS_MASK"
            };
        }

        @Override
        public String[] encodeParams() {
            // Builds the current stored values in the key order of getParamsKeys, falling back to
            // each getter's default when a key is unset; the URL getter passes no default.
            return new String[]{
                    getMaxDownloadRetryStr(),
                    getDownloadTimeoutStr(),
                    getDownloadProtocolStr(),
                    getEnableReportStr(),
                    getUpdateIntervalStr(),
                    getDownloadURLStr(),
                    getModeStr(),
                    getUPCFieldsMaskStr(),
                    getExtendStatusReportStr(),
                    getIdentifierNumberStr(),
                    getHEXReportMaskStr(),
                    getUpdateStatusMaskStr()
            };
        }


        @Override
        public String[] getParamsValues() {
            // Only protocol type 2 runs the rewrite; params[3] is the download protocol slot, as
            // checkParams treats it.
            if (protocolType == 2){
                handleHTTPs(params, 3);
            }

            return super.getParamsValues();
        }

        //HTTPs、HTTP代码需要统一处理
        public static void handleHTTPs(String[] params, int protocolIndex) {
            // Values "2" and "3" are logged at error level and replaced by "0" in place, so the
            // caller's array itself changes; any other value, "0" included, passes through
            // untouched. Example: protocolIndex 3 with params[3] = "3" leaves params[3] = "0".
            if("2".equals(params[protocolIndex]) || "3".equals(params[protocolIndex])){
                LoggerUtil.e("05", "HTTPs", "protocol=" + params[protocolIndex]);
                params[protocolIndex] = String.valueOf(0);
            }
        }
        /*
            at+qmsupc="UPC",<Max Download Retry>,<Download Timeout>,<Download Protocol>,
                        <Enable Report>,<Update Interval >,<Download URL>,<Mode>,<UPC Fields Mask>,
                        <Extend Status Report>,<Identifier Number>,<HEX Report Mask>,<Update Status Mask>
         */
        @Override
        public boolean checkParams(String[] params) {
            // Short-circuits on the first failing check. Ranges: retry 0-3, timeout 5-30 decimal,
            // protocol 0, 2 or 3, update interval 0-8760, URL at most 100 characters, fields mask
            // hex 0-255, identifier at most 8 characters, report mask up to FFFFFFFF and update
            // status mask hex 0-F; params[4], params[7] and params[9] must be 0 or 1.
            return super.checkParams(params) &&
                    MatcherUtil.matchesRange0_3(params[1]) &&
                    MatcherUtil.matchesRangeDEC(params[2], 5, 30) &&
                    MatcherUtil.matcherArr(Arrays.asList(0, 2, 3), params[3]) &&
                    MatcherUtil.matchesRange0_1(params[4]) &&
                    MatcherUtil.matchesRangeDEC(params[5], 0, 8760) &&
                    params[6].length() <= 100 &&
                    MatcherUtil.matchesRange0_1(params[7]) &&
                    MatcherUtil.matchesHexIntRange(params[8],0,255) &&
                    MatcherUtil.matchesRange0_1(params[9]) &&
                    params[10].length() <= 8 &&
                    MatcherUtil.matchesRange0_FFFFFFFF(params[11]) &&
                    MatcherUtil.matchesHexIntRange(params[12], 0, 0xF);
        }

        //region upc
        public static String getMaxDownloadRetryStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_MAX_DOWNLOAD_RETRY", "0");     //0-3
        }

        public static String getDownloadTimeoutStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_DOWNLOAD_TIMEOUT", "10");  //5-30
        }

        public static String getDownloadProtocolStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_DOWNLOAD_PROTOCOL", "0");
        }

        public static String getEnableReportStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_ENABLE_REPORT", "0"); //0-1
        }

        public static String getUpdateIntervalStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_UPDATE_INTERVAL", "0");   //0-8760
        }

        public static String getDownloadURLStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_DOWNLOAD_URL");
        }

        public static String getModeStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_MODE", "0");
        }

        public static String getUPCFieldsMaskStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_UPC_FIELDS_MASK", "0");
        }

        public static String getExtendStatusReportStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_EXTEND_STATUS_REPORT", "0");  //0-1
        }

        public static String getIdentifierNumberStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_IDENTIFIER_NUMBER", "0");
        }

        public static String getHEXReportMaskStr() {
            return QmsMMKV.instance().get("QMS_UPCUPC_HEX_REPORT_MASK", "380");
        }

        public static String getUpdateStatusMaskStr() {
            // Hex string whose bits drive the two ignition overrides; see
            // isUpdateStatusMaskEnable.
            return QmsMMKV.instance().get("QMS_UPCUPC_UPDATE_STATUS_MASK", "3");
        }

        public static boolean isIdentifierNumberEnable() {
            String upcFieldsMaskStr = getUPCFieldsMaskStr();
            // The fields mask is parsed base 16 and only bit 0 is consulted; "1" gives true, the
            // default "0" gives false.
            long mask = NumberUtils.parseLong(upcFieldsMaskStr, 16);
            return ByteUtils.isBitEnable(mask, 0);
        }
        //endregion

        private static boolean isReportMaskEnable(int bit) {
            String hexReportMaskStr = getHEXReportMaskStr(); //16进制
            // The stored string goes through QmsDMS.At.getReportMaskHexStr and that result is read
            // as hex, so each bit tested is a bit of the converted value rather than of the raw
            // stored text.
            String maskDecimalStr = QmsDMS.At.getReportMaskHexStr(hexReportMaskStr);
            long mask = NumberUtils.parseLong(maskDecimalStr, 16);
            return ByteUtils.isBitEnable(mask, bit);
        }

        private static boolean isUpdateStatusMaskEnable(int bit) {
            String maskStr = getUpdateStatusMaskStr();
            // Read as hex: the default "3" is 0b11, enabling both bit 0 and bit 1, while a stored
            // "2" is 0b10, so isUpdateForIgnitionOn is true and isUpdateForIgnitionOff is false.
            long mask = NumberUtils.parseLong(maskStr, 16);
            return ByteUtils.isBitEnable(mask, bit);
        }

        /**
         * The report accessors cover bits 0-4, 7-14 and 16-18 of the converted mask; bits 5, 6 and
         * 15 have no accessor in this class.
         */
        public static boolean isReportDeviceName() {
            return isReportMaskEnable(0);
        }

        public static boolean isReportHardwareVersion() {
            return isReportMaskEnable(1);
        }

        public static boolean isReportFirmwareVersion() {
            return isReportMaskEnable(2);
        }

        public static boolean isReportLastFirmwareVersion() {
            return isReportMaskEnable(3);
        }

        public static boolean isReportFirmwareUpdateTime() {
            return isReportMaskEnable(4);
        }

        public static boolean isReportConfigurationVersion() {
            return isReportMaskEnable(7);
        }

        public static boolean isReportLastConfigurationVersion() {
            return isReportMaskEnable(8);
        }

        public static boolean isReportConfigurationUpdateTime() {
            return isReportMaskEnable(9);
        }

        public static boolean isReportMainPowerInformation() {
            return isReportMaskEnable(10);
        }

        public static boolean isReportBackupBatteryInformation() {
            return isReportMaskEnable(11);
        }

        public static boolean isReportModemStatus() {
            return isReportMaskEnable(12);
        }

        public static boolean isReportGNSSStatus() {
            return isReportMaskEnable(13);
        }

        public static boolean isReportSIMInformation() {
            return isReportMaskEnable(14);
        }

        public static boolean isReportOBDInformation() {
            return isReportMaskEnable(16);
        }

        public static boolean isReportBluetoothInformation() {
            return isReportMaskEnable(17);
        }

        public static boolean isReportTrackProtocolVersion() {
            return isReportMaskEnable(18);
        }

        @Override
        public boolean isUpdateForIgnitionOn() {
            // Ignition on reads bit 1, while the ignition-off override below reads bit 0.
            return isUpdateStatusMaskEnable(1);
        }

        @Override
        public boolean isUpdateForIgnitionOff() {
            return isUpdateStatusMaskEnable(0);
        }

        @Override
        public boolean isEnableReport() {
            // Only the exact string "1" enables reporting; any other stored text, including the
            // default "0", returns false.
            return "1".equals(getEnableReportStr());
        }

        @Override
        public byte getDownloadProtocol() {
            // Parsed from the stored string as a byte; checkParams accepts only 0, 2 or 3 for this
            // field.
            return NumberUtils.parseByte(getDownloadProtocolStr());
        }

        @Override
        public int getMaxDownloadRetry() {
            return NumberUtils.parseInt(getMaxDownloadRetryStr());
        }


        @Override
        public byte getDownloadTimeout() {
            // The 5-30 range accepted by checkParams fits in a byte.
            return NumberUtils.parseByte(getDownloadTimeoutStr());
        }

        @Override
        public String getDownloadURL() {
            return getDownloadURLStr();
        }


        @Override
        public boolean isNeedPost() {
            // Constant true, independent of any stored setting.
            return true;
        }

        @Override
        public int getProtocolType() {
            return protocolType;
        }

        @Override
        public short getUpdateInterval() {
            // A short rather than a byte, because the update interval can reach 8760, above the
            // byte maximum of 127 but below the short maximum of 32767.
            return NumberUtils.parseShort(getUpdateIntervalStr());
        }

        @Override
        public byte getMode() {
            // checkParams accepts only 0 or 1 for the mode in params[7].
            return NumberUtils.parseByte(getModeStr());
        }
    }

}

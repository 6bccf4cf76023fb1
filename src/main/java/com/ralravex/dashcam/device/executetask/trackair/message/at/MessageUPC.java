/*
 * Configures OTA updates for AT+GTUPC and exposes the stored settings through IMessageUPC. Values
 * live in TrackAirMMKV under AT+GTUPC keys, and encodeParams returns them in key order.
 * checkParams validates an incoming message, and the interface methods parse the stored strings
 * into numbers or flags. The update status mask is read as hexadecimal, and its two low bits
 * decide whether an update runs with ignition on, ignition off or both.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsDMS;
import com.ralravex.dashcam.device.executetask.trackair.IMessageUPC;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageUPC {

    /**
     * AT+GTUPC: OTA update configuration.
     */
    public static class At extends BaseAtMessage implements IMessageUPC{
        /**
         * Source-only constant holders that name the extended status report and download protocol
         * codes; they carry nothing at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ExtendedStatusReport {
            byte REPORT_UPC = 0;
            byte REPORT_UPC_TO_INCLUDE_MORE_INFO = 1;
        }
        @Retention(RetentionPolicy.SOURCE)
        public @interface DownloadProtocol {
            /**
             * No constant is defined for protocol value 1.
             */
            byte HTTP = 0;
            byte FTP = 2;
        }
        @Override
        public String[] getParamsKeys() {
            // Positions 7 and 10 have no stored setting.
            return new String[]{
                    "AT+GTUPCMAX_DOWNLOAD_RETRIES",
                    "AT+GTUPCDOWNLOAD_TIMEOUT",
                    "AT+GTUPCDOWNLOAD_PROTOCOL",
                    "AT+GTUPCREPORT_ENABLE",
                    "AT+GTUPCUPDATE_INTERVAL",
                    "AT+GTUPCDOWNLOAD_URL",
                    "AT+GTUPCMODE",
                    null,
                    "AT+GTUPCEXTENDED_STATUS_REPORT",
                    "AT+GTUPCIDENTIFIER_NUMBER",
                    null,
                    "AT+GTUPCUPDATE_STATUS_MASK"
            };
        }
        /**
         * Assemble parameters array according to parameter key array
         *
         * @return
         */
        @Override
        public String[] encodeParams() {
            // Values sit in the same positions as getParamsKeys, and the URL slot reads through
            // the interface accessor getDownloadURL.
            return new String[]{
                    getMaxDownloadRetriesStr(),
                    getDownloadTimeoutStr(),
                    getDownloadProtocolStr(),
                    getReportEnableStr(),
                    getUpdateIntervalStr(),
                    getDownloadURL(),
                    getModeStr(),
                    null,
                    getExtendedStatusReportStr(),
                    getIdentifierNumber(),
                    null,
                    getUpdateStatusMaskStr()
            };
        }
        /**
         * Check whether the message is correct
         *
         * @param params Parse out from the message
         * @return
         */
        @Override
        public boolean checkParams(String[] params) {
            // Called before any position of params is read.
            ensureParamsLengthCorrect(params);
            // params[0] must pass either the CFG or the QMS DMS password check. The other checks
            // read one position after their key: retries 0-3, timeout 5-30, protocol, report flag
            // 0-1, interval 0-8760, and a URL of at most 100 characters. They are followed by mode
            // 0-1, extended report 0-1, an identifier of at most 8 characters, and a hex mask 0-15
            // in params[12]. params[8] and params[11] are not checked.
            return (MessageCFG.At.checkPwd(params[0]) || QmsDMS.At.checkPwd(params[0]))
                    && MatcherUtil.matchesRange0_3(params[1])
                    && MatcherUtil.matchesRangeDEC(params[2], 5, 30)
                    && MatcherUtil.matchesRangeDEC(params[3],0, 0, 2)
                    && MatcherUtil.matchesRange0_1(params[4])
                    && MatcherUtil.matchesRangeDEC(params[5], 0, 8760)
                    && params[6].length() <= 100
                    && MatcherUtil.matchesRange0_1(params[7])
                    && MatcherUtil.matchesRange0_1(params[9])
                    && params[10].length() <= 8
                    && MatcherUtil.matchesHexIntRange(params[12], 0, 15)
                    ;
        }
        public static String getMaxDownloadRetriesStr() {
            return TrackAirMMKV.instance().get("AT+GTUPCMAX_DOWNLOAD_RETRIES", "0");
        }
        public static String getDownloadTimeoutStr() {
            return TrackAirMMKV.instance().get("AT+GTUPCDOWNLOAD_TIMEOUT", "10");
        }
        public static String getDownloadProtocolStr() {
            return TrackAirMMKV.instance().get("AT+GTUPCDOWNLOAD_PROTOCOL", "0");
        }
        public static String getReportEnableStr() {
            return TrackAirMMKV.instance().get("AT+GTUPCREPORT_ENABLE", "0");
        }
        public static String getUpdateIntervalStr() {
            return TrackAirMMKV.instance().get("AT+GTUPCUPDATE_INTERVAL", "0");
        }
        public static String getModeStr() {
            return TrackAirMMKV.instance().get("AT+GTUPCMODE", "0");
        }
        public static String getExtendedStatusReportStr() {
            return TrackAirMMKV.instance().get("AT+GTUPCEXTENDED_STATUS_REPORT", "0");
        }
        public static String getUpdateStatusMaskStr() {
            // The default mask "3" sets bits 0 and 1, so updates run with ignition both on and
            // off.
            return TrackAirMMKV.instance().get("AT+GTUPCUPDATE_STATUS_MASK", "3");
        }
        public static String getDownloadURLStr() {//获取FTP地址/HTTP LINK
            // The stored URL has no default value.
            return TrackAirMMKV.instance().get("AT+GTUPCDOWNLOAD_URL");
        }
        public static byte getExtendedStatusReport() {
            return NumberUtils.parseByte(getExtendedStatusReportStr());
        }
        public static String getIdentifierNumber() {
            return TrackAirMMKV.instance().get("AT+GTUPCIDENTIFIER_NUMBER", "0");
        }
        @Override
        public boolean isUpdateForIgnitionOn() {
            // Parses the mask as hexadecimal and tests bit 1. Mask "2" enables only this case,
            // while "1" enables only the ignition-off case.
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getUpdateStatusMaskStr(), 16), 1);
        }
        @Override
        public boolean isUpdateForIgnitionOff() {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getUpdateStatusMaskStr(), 16), 0);
        }
        @Override
        public String getDownloadURL() {
            return getDownloadURLStr();
        }

        @Override
        public int getMaxDownloadRetry() {
            // The retry count is parsed as a byte and then widened to int.
            return NumberUtils.parseByte(getMaxDownloadRetriesStr());
        }

        @Override
        public boolean isEnableReport() {
            return "1".equals(getReportEnableStr());
        }

        @Override
        public byte getDownloadTimeout() {
            return NumberUtils.parseByte(getDownloadTimeoutStr());
        }

        @Override
        public byte getDownloadProtocol() {
            return NumberUtils.parseByte(getDownloadProtocolStr());
        }

        @Override
        public int getProtocolType() {
            // Returns protocolType, which is not declared here and is not read from any AT+GTUPC
            // setting.
            return protocolType;
        }

        @Override
        public short getUpdateInterval() {
            return NumberUtils.parseShort(getUpdateIntervalStr());
        }

        @Override
        public byte getMode() {
            return NumberUtils.parseByte(getModeStr());
        }
        @Override
        public boolean isNeedPost() {
            return true;
        }
    }
}

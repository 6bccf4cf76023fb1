/*
 * Handles the QMS settings command: it validates an incoming parameter list, reacts to changed
 * server settings, and exposes every stored setting through static getters backed by QmsMMKV. Most
 * getters fall back to a default when nothing is stored. getParamsKeys and encodeParams share
 * positions, with null entries as unused slots, so a key's index must match its getter's. Other
 * QMS classes read these getters at the moment of use. For example, the send thread checks the
 * SACK and buffer flags for every message, and the reconnect manager checks the report mode.
 */
package com.ralravex.dashcam.device.executetask.qms.message.at;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.QmsMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.qms.QmsBufferManager;
import com.ralravex.dashcam.device.executetask.qms.QmsConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.utils.trackair.TrackAirUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class QmsDMS {

    /**
     * QMS参数列表
     */
    public static class At extends BaseAtMessage {

        /**
         * Used by checkPwd and getPassword when no new password has been stored.
         */
        private static final String DEF_PWD = "ralravexDM";

        /**
         * Byte values stored under AT+GTDMSREPORT_MODE; the stored default "0" is STOP_REPORTING.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ReportMode {
            byte STOP_REPORTING = 0;
            byte TCP_SHORT_CONNECTION_FORCED_MODE = 1;
            byte UDP_MODE = 2;
            byte UDP_WITH_FIXED_LOCAL_PORT_MODE = 3;
        }

        /**
         * Byte values stored under AT+GTDMSACK_MODE; the stored default "2" is
         * ONLY_BSI_SRI_CFG_SEND_ACK_TO_QMS.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ACKMode {
            byte NOT_SEND_ACK_TO_QMS = 0;
            byte SEND_ACK_TO_QMS = 1;
            byte ONLY_BSI_SRI_CFG_SEND_ACK_TO_QMS = 2;
        }

        @Override
        public String[] getParamsKeys() {
            return new String[]{"AT+GTDMSREPORT_MODE", "AT+GTDMSNEW_PASSWORD", "AT+GTDMSBUFFER_ENABLE", "AT+GTDMSSERVER_IP_DOMAIN_NAME", "AT+GTDMSSERVER_PORT",
                    null, null,
                    "AT+GTDMSREPORT_INTERVAL", "AT+GTDMSREPORT_MASK", "AT+GTDMSACK_MODE", "AT+GTDMSSACK_ENABLE",
                    null,
                    "AT+GTDMSREPORT_FORMAT", "AT+GTDMSCONNECTION_LIFE"};
        }

        @Override
        public String[] encodeParams() {
            return new String[]{getReportModeStr(), getNewPasswordStr(), getBufferEnableStr(), getServerIP_DomainNameStr(), getServerPortStr(),
                    null, null,
                    getReportIntervalStr(), getReportMaskStr(), getAckModeStr(), getSACKEnableStr(),
                    null,
                    getReportFormatStr(), getConnectionLifeStr(),
                    null};
        }

        /**
         * Each params value sits one position after its key in getParamsKeys. params[1] is report
         * mode, params[4] the server address (at most 60 characters) and params[5] the server
         * port.
         */
        @Override
        public boolean checkParams(String[] params) {
            String reportMode = params[1];
            String serverPort = params[5];
            // Mode 3 with a port from 0 to 1024 is rejected before any other check. For example,
            // mode "3" with port "80" fails, while "8080" goes on to the range checks below.
            if (String.valueOf(ReportMode.UDP_WITH_FIXED_LOCAL_PORT_MODE).equals(reportMode)
                    && MatcherUtil.matchesRangeDEC(serverPort, 0, 1024)) {
                return false;
            }
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_3(reportMode)
                    && MatcherUtil.matchesPwd(params[2])
                    && MatcherUtil.matchesRange0_1(params[3])
                    && (params[4].length() <= 60)
                    && MatcherUtil.matchesRange0_65535(serverPort)
                    && MatcherUtil.matchesRangeDEC(params[8], 0, 43200)
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[9])
                    && MatcherUtil.matchesRange0_2(params[10])
                    && MatcherUtil.matchesRange0_1(params[11])
                    && MatcherUtil.matchesRange0_1(params[13])
                    && MatcherUtil.matchesRangeDEC(params[14], 10, 600, 0);
        }

        /**
         * The R buffer is cleared whenever the stored buffer flag is off. A reconnect is started
         * in a worker thread when report mode, server address or port changed.
         */
        @Override
        public void decodeParams(String[] params) {
            // 清除缓存buf ?
            if (!isBuffer()) {
                QmsBufferManager.getInstance().clearRBuf();
            }
            // ip地址/端口/协议类型
            if (isParamsChanged(1, 4, 5)) {
                // 服务器信息变化了,重新连接信息
                QmsConnectionManager.getInstance().startConnectInWorkerThread();
            }
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        /**
         * True when the incoming report mode, server address or port differs from the stored
         * value. These are the same three fields that trigger a reconnect in decodeParams.
         */
        @Override
        public boolean isAckForResult(String[] params) {
            return !params[1].equals(getReportModeStr()) || !params[4].equals(getServerIP_DomainNameStr()) || !params[5].equals(getServerPortStr());
        }

        public static String getReportModeStr() {
            return QmsMMKV.instance().get("AT+GTDMSREPORT_MODE", "0");
        }

        public static String getNewPasswordStr() {
            return QmsMMKV.instance().get("AT+GTDMSNEW_PASSWORD");
        }

        public static String getBufferEnableStr() {
            return QmsMMKV.instance().get("AT+GTDMSBUFFER_ENABLE", "1");
        }

        public static String getServerIP_DomainNameStr() {
            return QmsMMKV.instance().get("AT+GTDMSSERVER_IP_DOMAIN_NAME", "0");
        }

        public static String getServerPortStr() {
            return QmsMMKV.instance().get("AT+GTDMSSERVER_PORT", "0");
        }

        public static String getReportIntervalStr() {
            return QmsMMKV.instance().get("AT+GTDMSREPORT_INTERVAL", "0");
        }

        public static String getReportMaskStr() {
            return QmsMMKV.instance().get("AT+GTDMSREPORT_MASK", "7F9F");
        }

        public static String getAckModeStr() {
            return QmsMMKV.instance().get("AT+GTDMSACK_MODE", "2");
        }

        public static String getSACKEnableStr() {
            return QmsMMKV.instance().get("AT+GTDMSSACK_ENABLE", "0");
        }

        public static String getReportFormatStr() {
            return QmsMMKV.instance().get("AT+GTDMSREPORT_FORMAT", "0");
        }

        public static String getConnectionLifeStr() {
            return QmsMMKV.instance().get("AT+GTDMSCONNECTION_LIFE", "30");
        }

        /**
         * Until a new password is stored, the comparison is made against DEF_PWD.
         */
        public static boolean checkPwd(String pwd) {
            return QmsMMKV.instance().get("AT+GTDMSNEW_PASSWORD", DEF_PWD).equals(pwd);
        }

        /**
         * Same fallback as checkPwd, but applied when the stored value is null.
         */
        public static String getPassword() {
            String pwd = getNewPasswordStr();
            return pwd == null ? DEF_PWD : pwd;
        }

        public static int getReportInterval() {
            return NumberUtils.parseInt(getReportIntervalStr());
        }

        public static short getConnectionLife() {
            return NumberUtils.parseShort(getConnectionLifeStr());
        }

        public static int getServerPort() {
            return NumberUtils.parseInt(getServerPortStr());
        }

        public static boolean isBuffer() {
            return "1".equals(getBufferEnableStr());
        }

        /**
         * True once any server address has been stored. The "0" default of
         * getServerIP_DomainNameStr does not apply here, because get is called without a default.
         */
        public static boolean isSetDMS() {
            return QmsMMKV.instance().get("AT+GTDMSSERVER_IP_DOMAIN_NAME") != null;
        }

        public static String getReportMaskHexStr() {
            return getReportMaskHexStr(getReportMaskStr());
        }

        /**
         * Passes the mask to TrackAirUtil.handleMask with the values 2^16, 2^17 and 2^6. These are
         * the OBD, Bluetooth and modem version info bits.
         */
        public static String getReportMaskHexStr(String mask) {
            return TrackAirUtil.handleMask(mask, Arrays.asList(new Long[]{65536L, 131072L, 64L}));
        }

        /**
         * The stored mask is parsed as hexadecimal, so the default 7F9F has bits 0 to 4 and 7 to
         * 14 set. The index is passed with it to ByteUtils.isBitEnable. Getters below read bits 0
         * to 20, 24 and 25.
         */
        private static boolean isReportMaskEnable(int index) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getReportMaskStr(), 16), index);
        }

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

        public static boolean isReportMcuVersionInfo() {
            return isReportMaskEnable(5);
        }

        public static boolean isReportModemVersionInfo() {
            return isReportMaskEnable(6);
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

        public static boolean isReportRATStateInformation() {
            return isReportMaskEnable(15);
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

        public static boolean isReportPlatformVersion() {
            return isReportMaskEnable(19);
        }

        public static boolean isReportIgnState() {
            return isReportMaskEnable(20);
        }

        public static boolean isReportTfCardState() {
            return isReportMaskEnable(24);
        }

        public static boolean isReportRecorderState() {
            return isReportMaskEnable(25);
        }

        /**
         * Parses the stored string, so "0" by default, which is STOP_REPORTING.
         */
        public static byte getReportMode() {
            return NumberUtils.parseByte(getReportModeStr());
        }

        /**
         * true,完整HEX
         * false,数字
         */
        public static boolean isHexFormat() {
            return "1".equals(getReportFormatStr());
        }

        public static boolean isSACKEnable() {
            return "1".equals(getSACKEnableStr());
        }

        public static byte getAckMode() {
            return NumberUtils.parseByte(getAckModeStr());
        }

        /**
         * Returns null if the address or port is empty or the port has non-digits, such as "80a".
         * The stored defaults "0" and "0" pass these checks, so an unset server is not reported as
         * null.
         */
        public static Pair<String, Integer> getServer() {
            String ip = getServerIP_DomainNameStr();
            String port = getServerPortStr();
            if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port)) {
                return null;
            } else {
                return new Pair<>(ip, NumberUtils.parseInt(port));
            }
        }

    }

}

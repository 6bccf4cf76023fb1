/*
 * Stores and validates the tracker's server-report settings, each kept in TrackAirMMKV under its
 * own key: report mode, buffer mode, main and backup server address and port, heartbeat interval,
 * SACK mode, protocol format and SMS ack flag. getParamsKeys maps slots in a parameter array to
 * those keys. checkParams validates an incoming array whose positions sit one ahead of the key
 * slots. decodeParams reads the stored buffer mode rather than its argument, then starts or stops
 * the timed buffer transfer and restarts the connection. Static getters read the stored strings
 * back with defaults, so other components can query the settings at any time.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferTimingTransferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageSRI {

    /**
     * Setting values are not held in fields here but read from TrackAirMMKV on each call, apart
     * from the two cached flags below.
     */
    public static class At extends BaseAtMessage {
        private static final String KEY_REPORT_MODE = "AT+GTSRIREPORT_MODE";
        private static final String KEY_MAIN_SERVER_IP_DOMAIN_NAME = "AT+GTSRIMAIN_SERVER_IP";
        private static final String KEY_MAIN_SERVER_PORT_NO = "AT+GTSRIMAIN_SERVER_PORT";
        private static final String KEY_BACKUP_SERVER_IP_DOMAIN_NAME = "AT+GTSRIBACKUP_SERVER_IP";
        private static final String KEY_BACKUP_SERVER_PORT_NO = "AT+GTSRIBACKUP_SERVER_PORT";
        private static final String KEY_HEARTBEAT_INTERVAL = "AT+GTSRIHEARTBEAT_INTERVAL";
        private static final String KEY_BUFFER_MODE = "AT+GTSRIBUFFER_MODE";
        /**
         * 0(默认): ASCII格式
         * 1: HEX格式
         */
        private static final String KEY_PROTOCOL_FORMAT = "AT+GTSRIPROTOCOL_FORMAT";
        /**
         * 0(默认): disable，不开启SACK功能
         * 1: 接收SACK并检查
         * 2: 接收SACK但不检查
         */
        private static final String KEY_SACK_ENABLE = "AT+GTSRISACK_ENABLE";
        /**
         * 0(默认): 禁用
         * 1: 启用
         */

        private static final String KEY_SMS_ACK_ENABLE = "AT+GTSRISMS_ACK_ENABLE";
        /**
         * Cached answers for the static helpers, where null means not yet computed; decodeParams
         * sets both back to null so they are recomputed from storage, and volatile makes that
         * reset visible to readers on other threads.
         */
        private static volatile Boolean mIsHexProtocolFormat;
        private static volatile Boolean mIsDisableBuf;

        @Override
        public boolean isSupportReset(byte resetType) {
            // Only reset type 1 is reported as supported; any other byte value returns false.
            return resetType == 1;
        }

        @Override
        public String[] getParamsKeys() {
            // Slot i names the storage key for value i, and slots 1 and 7 have no key. In
            // checkParams the same value appears at params[i + 1], e.g. key slot 0 (report mode)
            // is validated as params[1].
            return new String[]{
                    KEY_REPORT_MODE,//0
                    null,
                    KEY_BUFFER_MODE,//2
                    KEY_MAIN_SERVER_IP_DOMAIN_NAME,//3
                    KEY_MAIN_SERVER_PORT_NO,//4
                    KEY_BACKUP_SERVER_IP_DOMAIN_NAME,//5
                    KEY_BACKUP_SERVER_PORT_NO,//6
                    null,
                    KEY_HEARTBEAT_INTERVAL,//8
                    KEY_SACK_ENABLE,//9
                    KEY_PROTOCOL_FORMAT,//10
                    KEY_SMS_ACK_ENABLE//11
            };
        }

        @Override
        public void decodeParams(String[] params) {
            // Both caches are cleared first, so a later isDisableBuffer derives its answer from
            // the currently stored buffer mode instead of a stale one.
            mIsHexProtocolFormat = null;
            mIsDisableBuf = null;
            // The stored buffer mode, not the params argument, picks the branch: mode 0 cancels
            // timed transfer and empties the R buffer, while modes 1 and 2 (default 1) start it.
            if (getBufferMode() == BufferMode.DISABLE) {
                TrackAirBufferTimingTransferManager.getInstance().cancel();
                TrackAirBufferManager.getInstance().clearRBuf();
            } else {
                TrackAirBufferTimingTransferManager.getInstance().start();
            }
            // Runs each time decodeParams is called, whichever branch was taken above, and starts
            // connecting on a worker thread.
            TrackAirConnectionManager.getInstance().startConnectInWorkerThread();
        }

        @Override
        public String[] encodeParams() {
            // Builds the outgoing array from stored values in the key-slot order of getParamsKeys,
            // padded to 14 slots against 12 keys; slot 7 carries getSmsGateway(), which returns
            // null.
            String reportModeStr = getReportModeStr();
            String bufferModeStr = getBufferModeStr();
            String mainServerIpDomainNameStr = getMainServerIP_DomainName();
            String mainServerPortStr = getMainServerPortStr();
            String backupServerIpDomainNameStr = getBackupServerIP_DomainName();
            String backupServerPortStr = getBackupServerPort();
            String smsGatewayStr = getSmsGateway();
            String heartbeatIntervalStr = getHeartbeatIntervalStr();
            String sackEnableStr = getSACKEnableStr();
            String smsAckEnableStr = getSMSACKEnable();
            return new String[]{reportModeStr, null, bufferModeStr, mainServerIpDomainNameStr, mainServerPortStr, backupServerIpDomainNameStr, backupServerPortStr, smsGatewayStr, heartbeatIntervalStr, sackEnableStr, null,
                    smsAckEnableStr, null, null};
        }

        @Override
        public boolean checkParams(String[] params) {
            // Reads params one position ahead of the key slots: params[1] is report mode,
            // params[8] the SMS gateway, and params[5] and params[7] the two ports.
            String smsGateway = params[8];
            String mode = params[1];
            String mainServerPort = params[5];
            String backupServerPort = params[7];
            // The first clause rejects report mode 5 (FORCE_ON_SMS) with a blank gateway; e.g.
            // mode "5" with gateway "  " fails because trim() leaves it empty, while other modes
            // accept an empty gateway. The clauses after it check report mode 0-7, buffer mode
            // 0-2, both addresses at most 60 characters, both ports 0-65535, gateway at most 20
            // characters, heartbeat, SACK mode 0-2 and SMS ack 0-1; params[11], the protocol
            // format slot, is not range-checked.
            return !(String.valueOf(ReportMode.FORCE_ON_SMS).equals(mode) && smsGateway.trim().isEmpty())
                    && super.checkParams(params)

                    && MatcherUtil.matchesRange0_7(mode)
                    && MatcherUtil.matchesRange0_2(params[3])

                    && (params[4].length() <= 60)
                    && MatcherUtil.matchesRange0_65535(mainServerPort)

                    && (params[6].length() <= 60)
                    && MatcherUtil.matchesRange0_65535(backupServerPort)

                    //短信网关，最长为20字节
                    && smsGateway.length() <= 20
                    //心跳间隔范围为5到360
                    && MatcherUtil.matchesRangeDEC(params[9], 5, 360, 0)
                    //SACK模式0到2
                    && MatcherUtil.matchesRange0_2(params[10])
                    //短信ack启用
                    && MatcherUtil.matchesRange0_1(params[12])
                    ;
        }

        @Override
        public boolean isAckForResult(String[] args) {
            // Compares report mode, main address and port, and backup address and port, at the
            // same one-ahead positions as checkParams, with the stored values, and returns true if
            // any of them differs. A stored address of null never equals the incoming string, so
            // that case counts as a difference.
            String reportMode = getReportModeStr();
            return !args[1].equals(reportMode)
                    || !args[4].equals(getMainServerIP_DomainName())
                    || !args[5].equals(getMainServerPortStr())
                    || !args[6].equals(getBackupServerIP_DomainName())
                    || !args[7].equals(getBackupServerPort())
                    ;
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        /**
         * @apiNote 判断是否收到过SRI指令
         */
        public static boolean isSetSRI() {
            // Calls get without a default, so this is true once the report mode key holds any
            // value, even "0".
            return TrackAirMMKV.instance().get(At.KEY_REPORT_MODE) != null;
        }

        @ReportMode
        public static byte getReportMode() {
            return NumberUtils.parseByte(getReportModeStr());
        }

        public static String getReportModeStr() {
            // Defaults to "0" (STOP_REPORTING), so getReportMode returns 0 when nothing has been
            // stored.
            return TrackAirMMKV.instance().get(At.KEY_REPORT_MODE, ReportMode.STOP_REPORTING + "");
        }

        /**
         * Lists the report-mode bytes; there is no constant for 6.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ReportMode {
            /**
             * 停止上报位置信息
             */
            byte STOP_REPORTING = 0;
            /**
             * TCP短连接优选模式
             */
            byte TCP_SHORT_CONNECTION_PREFERRED_MODE = 1;
            /**
             * 强制TCP短连接模式
             */
            byte TCP_SHORT_CONNECTION_FORCED_MODE = 2;
            /**
             * TCP长连接模式
             */
            byte TCP_LONG_CONNECTION_MODE = 3;
            /**
             * UDP模式
             */
            byte UDP_MODE = 4;
            /**
             * 强制使用短信回传
             */
            byte FORCE_ON_SMS = 5;
            /**
             * 备用服务器支持TCP长连接模式
             */
            byte BACKUP_SERVER_SUPPORTED_TCP_LONG_CONNECTION_MODE = 7;
        }

        @BufferMode
        public static byte getBufferMode() {
            return NumberUtils.parseByte(getBufferModeStr());
        }

        public static boolean isDisableBuffer() {
            // Reads the volatile field once into a local, so the null check and the return use the
            // same value. Two threads may both compute it, but each derives it from the same
            // stored mode.
            Boolean isDisableBuf = mIsDisableBuf;
            if (isDisableBuf == null) {
                isDisableBuf = getBufferMode() == BufferMode.DISABLE;
                mIsDisableBuf = isDisableBuf;
            }
            return isDisableBuf;
        }

        public static String getBufferModeStr() {
            // Defaults to "1" (LOW_PRIORITY), so buffering counts as on unless mode 0 has been
            // stored.
            return TrackAirMMKV.instance().get(At.KEY_BUFFER_MODE, BufferMode.LOW_PRIORITY + "");
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface BufferMode {
            /**
             * 禁用缓存模式。
             */
            byte DISABLE = 0;
            /**
             * 低优先级传输 (默认)
             */
            byte LOW_PRIORITY = 1;
            /**
             * 高优先级传输
             */
            byte HIGH_PRIORITY = 2;
        }

        @ProtocolFormat
        public static byte getProtocolFormat() {
            return NumberUtils.parseByte(getProtocolFormatStr());
        }

        public static String getProtocolFormatStr() {
            // Defaults to "0" (ASCII) when no format has been stored.
            return TrackAirMMKV.instance().get(At.KEY_PROTOCOL_FORMAT, ProtocolFormat.ASCII + "");
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface ProtocolFormat {
            /**
             * ASCII格式
             */
            byte ASCII = 0;
            /**
             * HEX格式
             */
            byte HEX = 1;
        }

        @SACKEnable
        public static byte getSACKEnable() {
            return NumberUtils.parseByte(getSACKEnableStr());
        }

        public static String getSACKEnableStr() {
            return TrackAirMMKV.instance().get(At.KEY_SACK_ENABLE, SACKEnable.DISABLE_SACK + "");
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface SACKEnable {
            /**
             * 不开启SACK功能
             */
            byte DISABLE_SACK = 0;
            /**
             * 接收SACK并检查
             */
            byte RECEIVE_SACK_AND_CHECK_IT = 1;
            /**
             * 接收SACK但不检查
             */
            byte RECEIVE_SACK_BUT_NOT_CHECK = 2;
        }

        public static boolean isSmsAckEnable() {
            // Only the exact string "1" counts as enabled; the default "0" and any other stored
            // text give false.
            return "1".equals(getSMSACKEnable());
        }

        public static String getSMSACKEnable() {
            return TrackAirMMKV.instance().get(At.KEY_SMS_ACK_ENABLE, "0");
        }

        public static short getHeartbeatInterval() {
            return NumberUtils.parseShort(getHeartbeatIntervalStr());
        }

        public static String getHeartbeatIntervalStr() {
            // Defaults to "0" when no heartbeat interval has been stored.
            return TrackAirMMKV.instance().get(At.KEY_HEARTBEAT_INTERVAL, "0");
        }

        public static String getMainServerIP_DomainName() {
            // Has no default: an absent key yields whatever get returns, which getMainServer
            // treats as empty via TextUtils.isEmpty.
            return TrackAirMMKV.instance().get(At.KEY_MAIN_SERVER_IP_DOMAIN_NAME);
        }

        /**
         * @return 地址为空或端口无效时返回null
         */
        public static Triple<String, Integer, Integer> getMainServer() {
            // Returns null if the address is empty, or if the port is empty or contains a
            // non-digit. E.g. port "8080" gives (ip, 8080, null) and port "80a" gives null; the
            // third element is always null.
            String ip = getMainServerIP_DomainName();
            String port = getMainServerPortStr();
            if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port)) {
                return null;
            }
            int finalPort = NumberUtils.parseInt(port);
            return new Triple<>(ip, finalPort, null);
        }

        public static String getMainServerPortStr() {
            return TrackAirMMKV.instance().get(At.KEY_MAIN_SERVER_PORT_NO, "0");
        }


        public static String getBackupServerIP_DomainName() {
            return TrackAirMMKV.instance().get(At.KEY_BACKUP_SERVER_IP_DOMAIN_NAME);
        }

        public static String getBackupServerPort() {
            return TrackAirMMKV.instance().get(At.KEY_BACKUP_SERVER_PORT_NO, "0");
        }

        /**
         * @return 地址为空或端口无效时返回null
         */
        public static Triple<String, Integer, Integer> getBackupServer() {
            // Applies the same rule as getMainServer to the backup keys; the port default "0"
            // passes the digit check, so an address with no stored port yields port 0.
            String ip = getBackupServerIP_DomainName();
            String port = getBackupServerPort();
            if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port)) {
                return null;
            }
            int finalPort = NumberUtils.parseInt(port);
            return new Triple<>(ip, finalPort, null);
        }

        public static String getSmsGateway() {
            // Always null, so slot 7 of encodeParams is always null.
            return null;
        }
    }
}

/*
 * Handles the UPD AT command: it stores twelve download settings in QmsMMKV, validates incoming
 * fields and turns a decoded command into an update start or a cancel through UpdateManager.
 * decodeParams treats sub command "0" as start and any other value as cancel, then hands off to
 * the static upd, which holds the class lock so only one start or cancel decision runs at a time.
 * Some refusals record a code in lastUpdateSubCode before calling UpdateManager. ProtocolControl
 * settings decide whether a running download is refused or cancelled and whether ignition blocks
 * an update. Report flags are single bits read from a hex mask string.
 */
package com.ralravex.dashcam.device.executetask.qms.message.at;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.QmsMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.BaseAtMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class QmsUPD {
    public static class At extends BaseAtMessage {
        /**
         * Both start at -1 << 31, which is Integer.MIN_VALUE (-2147483648), a value that differs
         * from each sub code upd writes (-1, -16 and 18). Within this class lastUpdateSubCode is
         * written only inside upd, under the QmsUPD.class lock.
         */
        public static int lastUpdateCode = -1 << 31, lastUpdateSubCode = -1 << 31;

        @Override
        public String[] getParamsKeys() {
            // Order matches encodeParams: key i lines up with params[i + 1] as checkParams and
            // decodeParams read them.
            return new String[]{
                    "QMS_UPDUPD_SUB_COMMAND",
                    "QMS_UPDUPD_MAX_DOWNLOAD_RETRY",
                    "QMS_UPDUPD_DOWNLOAD_TIMEOUT",
                    "QMS_UPDUPD_DOWNLOAD_PROTOCOL",
                    "QMS_UPDUPD_DOWNLOAD_USER_NAME",
                    "QMS_UPDUPD_DOWNLOAD_PASSWORD",
                    "QMS_UPDUPD_DOWNLOAD_URL",
                    "QMS_UPDUPD_UPD_FIELDS_MASK",
                    "QMS_UPDUPD_UPDATE_TYPE",
                    "QMS_UPDUPD_EXTEND_STATUS_REPORT",
                    "QMS_UPDUPD_IDENTIFIER_NUMBER",
                    "QMS_UPDUPD_HEX_REPORT_MASK"

            };
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    getSubCommandStr(),
                    getMaxDownloadRetryStr(),
                    getDownloadTimeoutStr(),
                    getDownloadProtocolStr(),
                    getDownloadUserNameStr(),
                    getDownloadPasswordStr(),
                    getDownloadURLStr(),
                    getUPDFieldsMaskStr(),
                    getUpdateTypeStr(),
                    getExtendStatusReportStr(),
                    getIdentifierNumberStr(),
                    getHEXReportMaskStr(),
            };
        }

        @Override
        public List<Integer> getParamsIndexCanBeEmpty() {
            // These are positions in params: 8 is the fields mask, 10 the extend status report, 11
            // the identifier number and 12 the report mask; params[9], the update type, is not
            // listed.
            return Arrays.asList(8, 10, 11, 12);
        }

        @Override
        public boolean checkParams(String[] params) {
            //region check
            String subCommand = params[1];
            // The sub command is checked first so that a value of 1 is accepted before the length
            // check below runs.
            if (!super.checkParams(params) || !MatcherUtil.matchesRange0_1(subCommand)) {
                return false;
            }

            //sub_command为1，丢弃其他字段
            if ("1".equals(subCommand)) {
                return true;
            }

            //region other params
            if (params.length < 14) {
                // A start request needs at least 14 entries before any field past the sub command
                // is read.
                return false;
            }


            // True only when every check passes: retry 0-3, timeout 5-30 decimal, protocol 0-3,
            // user name and password in the form MatcherUtil.matchesDownloadUserNamePwd accepts,
            // and a URL of at most 100 characters. Indices 8 to 12 are not checked here; upd
            // screens the update type in params[9] later.
            return !(!MatcherUtil.matchesRange0_3(params[2]) ||
                    !MatcherUtil.matchesRangeDEC(params[3], 5, 30) ||
                    !MatcherUtil.matchesRange0_3(params[4]) ||
                    !MatcherUtil.matchesDownloadUserNamePwd(params[5]) ||
                    !MatcherUtil.matchesDownloadUserNamePwd(params[6]) ||
                    params[7].length() > 100);
            //endregion
        }

        @Override
        public String[] getParamsValues() {
            if (protocolType == 2){
                // Index 4 is the download protocol slot here, one later than in QmsUPC, because
                // the sub command comes first.
                QmsUPC.At.handleHTTPs(params, 4);
            }
            return super.getParamsValues();
        }

        @Override
        public void decodeParams(String[] params) {
            // Only "0" starts an update; "1" cancels. The update type at params[9] is read only
            // when starting, so a cancel passes null.
            final boolean upd = "0".equals(params[1]);
            final String updateType = upd ? params[9] : null;
            upd(protocolType, updateType, upd);
        }
        public static void upd(int protocolType, String updateTypeStr, boolean upd){
            LoggerUtil.f("05", "QmsUPD.At", "cur protocol type=" + protocolType + ", update=" + upd);
            // Locked on the class, so concurrent calls through decodeParams or other callers of
            // this static method cannot interleave their status checks and UpdateManager changes.
            synchronized (QmsUPD.class) {
                if (!upd) {
                    // Cancel path: the protocol type is recorded first in every case, then exactly
                    // one cancel call runs before returning.
                    UpdateManager.setCurProtocolType(protocolType);
                    if (UpdateManager.isDownloading()) {
                        LoggerUtil.f("05", "QmsUPD.At", "Current status=" + (int) UpdateManager.getUpdateStatus());
                        // While a download runs, the ProtocolControl setting chooses between a
                        // backend-server cancel, which first sets sub code -1, and a plain
                        // cancelUpdate; when nothing is downloading, cancelUpdate runs.
                        if (ProtocolControl.get(IProtocolConfig.UPD.class).sendRefuseWhenUpdating()) {
                            QmsUPD.At.lastUpdateSubCode = -1;
                            UpdateManager.cancelUpdateByBackendServer();
                        } else {
                            UpdateManager.cancelUpdate();
                        }
                    } else {
                        UpdateManager.cancelUpdate();
                    }
                    return;
                }


                // The update type is parsed and stored before the busy check and the allowed-value
                // check, so a request that is then refused still leaves it set in UpdateManager.
                byte updateType = NumberUtils.parseByte(updateTypeStr);
                UpdateManager.setUpdateType(updateType);
                // A second start while an update is running never begins a new one; it sends a
                // direct refusal with sub code -16 (-0x10) only when the setting asks for it, and
                // otherwise returns without a reply. This return comes before setCurProtocolType,
                // so the protocol type is not changed here.
                if (UpdateManager.isUpdating()) {
                    LoggerUtil.f("05", "QmsUPD.At", "updating");
                    if (ProtocolControl.get(IProtocolConfig.UPD.class).sendRefuseWhenUpdating()) {
                        QmsUPD.At.lastUpdateSubCode = -0x10;
                        UpdateManager.sendRefuseUpdateDirectly(1);
                    }
                    return;
                }
                UpdateManager.setCurProtocolType(protocolType);
                // Accepted update types are the exact strings "0", "1" and "11"; anything else,
                // such as "01", gets sendRefuseUpdate(1) with no sub code set.
                if (!String.valueOf(0).equals(updateTypeStr)
                        && !String.valueOf(1).equals(updateTypeStr)
                        && !String.valueOf(11).equals(updateTypeStr)
                        && !String.valueOf(0).equals(updateTypeStr)
                ) {
                        UpdateManager.sendRefuseUpdate(1);
                    return;
                }

                // Ignition is checked only when the protocol setting disallows updates with
                // ignition on; in that case ignition on refuses with sub code 18, and otherwise
                // UpdateManager.update starts with the parsed type.
                if (!ProtocolControl.get(IProtocolConfig.UPD.class).allowUpdateWhenIgnOn() && IgnitionManager.getInstance().isIgnitionOn()) {
                    LoggerUtil.f("05", "QmsUPD.At", "refuse update because ign on");
                    QmsUPD.At.lastUpdateSubCode = 18;
                    UpdateManager.sendRefuseUpdate(1);
                } else {
                    UpdateManager.update(updateType);
                }
            }
        }

        //region upd
        public static String getSubCommandStr() {
            // No default is passed, unlike the other getters.
            return QmsMMKV.instance().get("QMS_UPDUPD_SUB_COMMAND");
        }

        public static String getMaxDownloadRetryStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_MAX_DOWNLOAD_RETRY", "20");
        }

        public static String getDownloadTimeoutStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_DOWNLOAD_TIMEOUT", "0");  //5-30
        }

        public static String getDownloadProtocolStr() {
            //0  http, 2  https
            return QmsMMKV.instance().get("QMS_UPDUPD_DOWNLOAD_PROTOCOL", "0");   //0
        }

        public static String getDownloadUserNameStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_DOWNLOAD_USER_NAME");
        }

        public static String getDownloadPasswordStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_DOWNLOAD_PASSWORD");
        }

        public static String getDownloadURLStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_DOWNLOAD_URL");
        }

        public static String getUPDFieldsMaskStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_UPD_FIELDS_MASK","0");
        }

        public static String getUpdateTypeStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_UPDATE_TYPE", "0");
        }

        public static String getExtendStatusReportStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_EXTEND_STATUS_REPORT", "0");    //0,1
        }

        public static String getIdentifierNumberStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_IDENTIFIER_NUMBER", "0");
        }

        public static String getHEXReportMaskStr() {
            return QmsMMKV.instance().get("QMS_UPDUPD_HEX_REPORT_MASK", "39C");
        }

        public static byte getDownloadProtocol() {
            // These typed readers parse the stored string on each call; here they are static,
            // while QmsUPC exposes the same values through instance overrides.
            return NumberUtils.parseByte(getDownloadProtocolStr());
        }

        public static int getDownloadTimeout() {
            return NumberUtils.parseInt(getDownloadTimeoutStr());
        }

        public static int getMaxDownloadRetry() {
            return NumberUtils.parseInt(getMaxDownloadRetryStr());
        }


        public static boolean isIdentifierNumberEnable() {
            String upcFieldsMaskStr = getUPDFieldsMaskStr();
            // Reads bit 0 of the UPD fields mask parsed as hex; the default "0" gives false and
            // "1" gives true.
            long mask = NumberUtils.parseLong(upcFieldsMaskStr, 16);
            return ByteUtils.isBitEnable(mask, 0);
        }


        //endregion

        private static boolean isReportMaskEnable(int bit) {
            String hexReportMaskStr = getHEXReportMaskStr(); //16进制
            // The same conversion as in QmsUPC: the stored mask passes through
            // QmsDMS.At.getReportMaskHexStr and the result is read as hex before the bit test,
            // though the stored default differs from QmsUPC's.
            String maskDecimalStr = QmsDMS.At.getReportMaskHexStr(hexReportMaskStr);
            long mask = NumberUtils.parseLong(maskDecimalStr, 16);

            return ByteUtils.isBitEnable(mask, bit);
        }

        /**
         * The accessors cover bits 0-4, 7-14 and 16-18; bits 5, 6 and 15 have none.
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

        /**
         * Source retention means the annotation is dropped at compile time. Its constants hold the
         * two extend status report strings, UPD = "0" and EUD = "1", and the getter defaults to
         * "0".
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ExtendStatusReport {
            String UPD = "0";
            String EUD = "1";
        }
    }
}

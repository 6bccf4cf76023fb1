/*
 * Holds the general device configuration for one AT command in the nested At class, with each
 * setting kept in TrackAirMMKV under an AT+GTCFG string key and read back by static getters that
 * have fixed defaults. getParamsKeys and encodeParams match values to keys by position, and
 * checkParams validates an incoming array whose entries sit one index above those positions.
 * decodeParams then refreshes the cached odometer flag and starts mileage, device name and
 * location setup. Three hexadecimal masks are stored as text and parsed into a long on each call,
 * and the single-bit getters test one bit each.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MileageManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Outer holder only; all state and behaviour live in the static nested At class.
 */
public class MessageCFG {
    public static class At extends BaseAtMessage {

        /**
         * Byte codes for the power saving setting; constants in an annotation type are implicitly
         * public static final, and SOURCE retention keeps the annotation out of class files.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface PowerSavingMode {
            byte DISABLE_POWER_SAVING_FUNCTION = 0;
            byte GPS_DEEP_SAVING_MODE = 1;
            byte GPS_LOW_SAVING_MODE = 2;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface BackupBatteryChargeMode {
            byte CHARGED_AS_NEEDED = 0;
            byte ONLY_CHARGED_AFTER_IGNITION_ON_IS_DETECTED = 1;
        }

        /**
         * Byte codes for the incoming-call setting; the stored default 4 is JUST_ANSWER_THE_CALL,
         * and checkParams accepts 0 to 4 for this entry.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface IncomingControl {
            byte JUST_HANG_UP_THE_CALL = 0;
            byte REPORT_CUR_POS_VIA_LBC = 1;
            byte REPORT_CUR_POS_WITH_GOOGLE_MAP = 2;
            byte REPORT_CUR_POS_VIA_LBC_AND_SMS = 3;
            byte JUST_ANSWER_THE_CALL = 4;
        }

        /**
         * The codes 0 to 3 fit in two binary digits, which is how getGSMReport derives its value.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface GSMReport {
            byte DO_NOT_ALLOW_THE_CELL_INFO_REPORT = 0;
            byte ALLOW_CELL_INFO_REPORT_AFTER_FAILING_TO_GET_GPS_POS = 1;
            byte REPORT_MSG_GSM_AFTER_GET_GPS_POS_SUCCESS = 2;
            byte REPORT_MSG_GSM_IN_ANY_SITUATION = 3;
        }

        /**
         * Lazily filled cache of the odometer flag, shared by all instances. It stays null until
         * isODOEnable first reads storage or decodeParams sets it; after that, isODOEnable returns
         * it without reading TrackAirMMKV again.
         */
        private static Boolean mIsODOEnable;

        @Override
        public String[] getParamsKeys() {
            // Position i names the storage key for position i of encodeParams; null marks
            // positions with no key, such as 4, where encodeParams places the running total
            // mileage.
            return new String[]{
                    "AT+GTCFGNEW_PASSWORD", "AT+GTCFGDEVICE_NAME", "AT+GTCFGODO_ENABLE", "AT+GTCFGODO_INITIAL_MILEAGE", null, "AT+GTCFGKEY_CFG_RTO_SERIAL_NUMBER", "AT+GTCFGREPORT_COMPOSITION_MASK", "AT+GTCFGPOWER_SAVING_MODE", null, "AT+GTCFGEVENT_MASK", null, "AT+GTCFGLED_ON", "AT+GTCFGINFO_REPORT_ENABLE", "AT+GTCFGINFO_REPORT_INTERVAL", "AT+GTCFGINCOMING_CONTROL", null, null, null, "AT+GTCFGGSM_REPORT", "AT+GTCFGGNSS_LOST_TIME"
            };
        }

        @Override
        public void decodeParams(String[] params) {
            // params[3] carries the odometer flag and params[4] the mileage, one index above their
            // key positions. The cache changes only when both are non-empty, so a command that
            // leaves them out keeps the previous flag; a flag of 1 also calls
            // MileageManager.initByCFG.
            String odoEnable = params[3];
            if (!TextUtils.isEmpty(params[4]) && !TextUtils.isEmpty(odoEnable)) {
                mIsODOEnable = "1".equals(odoEnable);
                if (mIsODOEnable) {
                    MileageManager.initByCFG();
                }
            }

            // These two calls run on every decode, whether or not the odometer fields were
            // present.
            ProtocolControl.get(IProtocolConfig.CFG.class).initDeviceName();
            GNSSManager.autoRequestLocationUpdates();
        }

        @Override
        public String[] encodeParams() {
            // Position 4 takes its mileage from MileageManager rather than from storage, and the
            // odometer flag is rebuilt from the cache as 1 or 0.
            return new String[]{
                    getNewPassword(), getDeviceName(), isODOEnable() ? "1" : "0", getODOInitMileageStr(), MileageManager.getTotalMileageUnconditional(), getRTOSerialNumberStr(), getReportCompositionMask(), getPowerSavingModeStr(), null, getEventMask(), null, getLEDOn(), getOSIReportEnable(), getOSIReportIntervalStr(), getIncomingControlStr(), null, null, null, getGSMReportStr(), getGNSSLostTimeStr(), null
            };
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        @Override
        public boolean checkParams(String[] params) {
            // The mileage is length-checked as a decimal with bounds 1 and 9 before
            // super.checkParams runs, so params must already hold at least five entries here.
            String totalMile = params[4];
            if (!MatcherUtil.Length.checkDecimal(totalMile, 1, 9)) {
                return false;
            }
            // Each entry is checked one index above its key position. The mileage is capped at
            // 4294967, and params[6], the serial-number flag, may also be empty. params[8], the
            // power saving mode, gets bounds 1 and 2, which matches getPowerSavingModeStr never
            // returning a value that parses to 0. params[14], the report interval, must lie in 30
            // to 86400, and params[20], the GNSS lost time, in 0 to 30, well inside the byte that
            // getGNSSLostTime returns. Reading params[20] needs at least 21 entries.
            return super.checkParams(params)
                    && MatcherUtil.matchesPwd(params[1])
                    && MatcherUtil.matchesDeviceName(params[2])
                    && MatcherUtil.matchesRange0_1(params[3])
                    && MatcherUtil.matchesDoubleRange(totalMile, 0d, 4294967d)
                    && (TextUtils.isEmpty(params[6]) || MatcherUtil.matchesRange0_1(params[6]))
                    && MatcherUtil.matchesRange0_FFFF(params[7])
                    && MatcherUtil.matchesRangeDEC(params[8], 1, 2)
                    && MatcherUtil.matchesRange0_FFFF(params[10])
                    && MatcherUtil.matchesRange0_1(params[12])
                    && MatcherUtil.matchesRange0_1(params[13])
                    && MatcherUtil.matchesRange30_86400(params[14])
                    && MatcherUtil.matchesRange0_4(params[15])
                    && MatcherUtil.matchesRange0_FFFF(params[19])
                    && MatcherUtil.matchesRange0_30(params[20]);
        }

        public static String getReportCompositionMask() {
            // Default 007F is 0x7F, which has its seven lowest bits set, covering bit indices 0 to
            // 6 used by the seven composition getters below.
            return TrackAirMMKV.instance().get("AT+GTCFGREPORT_COMPOSITION_MASK", "007F");
        }

        public static String getEventMask() {
            return TrackAirMMKV.instance().get("AT+GTCFGEVENT_MASK", "FFFF");
        }

        public static String getNewPassword() {
            return TrackAirMMKV.instance().get("AT+GTCFGNEW_PASSWORD");
        }

        public static String getPassword() {
            String newPwd = getNewPassword();
            // When no password is stored, VersionInfoManager.DEFAULT_PWD is used, so a device with
            // no password configured still has one to compare against.
            return newPwd == null ? VersionInfoManager.DEFAULT_PWD : newPwd;
        }

        public static boolean checkPwd(String pwd) {
            // equals is called on the password from getPassword with pwd as the argument, so a
            // null pwd gives false whenever that password is non-null.
            return getPassword().equals(pwd);
        }

        public static String getDeviceName() {
            return TrackAirMMKV.instance().get("AT+GTCFGDEVICE_NAME", "CV200");
        }

        public static boolean isODOEnable() {
            // The first call reads storage with default 1, so the odometer is on unless something
            // other than 1 was stored.
            if (mIsODOEnable == null) {
                mIsODOEnable = "1".equals(TrackAirMMKV.instance().get("AT+GTCFGODO_ENABLE", "1"));
            }
            return mIsODOEnable;
        }

        public static double getODOInitMileage() {
            // Parses the already formatted string, so the result reflects the formatting done by
            // doubleToStr_1 rather than the raw stored text.
            return Double.parseDouble(getODOInitMileageStr());
        }

        public static String getODOInitMileageStr() {
            // The stored text is parsed and reformatted on every read, with 0.0 as the default.
            return NumberUtils.doubleToStr_1(NumberUtils.parseDouble(TrackAirMMKV.instance().get("AT+GTCFGODO_INITIAL_MILEAGE", "0.0")));
        }

        public static boolean isOSIReportEnable() {
            return "1".equals(getOSIReportEnable());
        }

        public static String getOSIReportEnable() {
            return TrackAirMMKV.instance().get("AT+GTCFGINFO_REPORT_ENABLE", "1");
        }

        public static boolean isLEDOn() {
            return "1".equals(getLEDOn());
        }

        public static String getLEDOn() {
            return TrackAirMMKV.instance().get("AT+GTCFGLED_ON", "1");
        }

        public static int getOSIReportInterval() {
            return NumberUtils.parseInt(getOSIReportIntervalStr());
        }

        public static String getOSIReportIntervalStr() {
            // The default 300 lies inside the 30 to 86400 range that checkParams applies to this
            // setting.
            return TrackAirMMKV.instance().get("AT+GTCFGINFO_REPORT_INTERVAL", "300");
        }

        public static byte getGNSSLostTime() {
            return NumberUtils.parseByte(getGNSSLostTimeStr());
        }

        public static String getGNSSLostTimeStr() {
            return TrackAirMMKV.instance().get("AT+GTCFGGNSS_LOST_TIME", "0");
        }

        public static String getRTOSerialNumberStr() {
            return TrackAirMMKV.instance().get("AT+GTCFGKEY_CFG_RTO_SERIAL_NUMBER", "0");
        }

        public static boolean isShowRTOSerialNumber() {
            return "1".equals(getRTOSerialNumberStr());
        }

        private static boolean isCompositionMaskEnable(int bit) {
            // Parses the mask text in base 16 on every call, so a newly saved mask takes effect at
            // once; for example 007F becomes 127.
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getReportCompositionMask(), 16), bit);
        }

        /**
         * is report speed information
         *
         * @return {true} report
         */
        public static boolean isReportSpeed() {
            return isCompositionMaskEnable(0);
        }

        /**
         * is report azimuth information
         *
         * @return {true} report
         */
        public static boolean isReportAzimuth() {
            return isCompositionMaskEnable(1);
        }

        /**
         * is report altitude information
         *
         * @return {true} report
         */
        public static boolean isReportAltitude() {
            return isCompositionMaskEnable(2);
        }

        /**
         * is report cell info and network data
         *
         * @return {true} report
         */
        public static boolean isReportCellInfoNetworkData() {
            return isCompositionMaskEnable(3);
        }

        /**
         * is report mileage information
         *
         * @return {true} report
         */
        public static boolean isReportMileage() {
            return isCompositionMaskEnable(4);
        }

        /**
         * is report send time
         *
         * @return {true} report
         */
        public static boolean isReportSendTime() {
            return isCompositionMaskEnable(5);
        }

        /**
         * is report device name
         *
         * @return {true} report
         */
        public static boolean isReportDeviceName() {
            return isCompositionMaskEnable(6);
        }

        private static boolean isEventMaskEnable(int bit) {
            // Default FFFF parses to 65535, which has its sixteen low bits set, covering bit
            // indices 0 to 15 used by the event getters below.
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getEventMask(), 16), bit);
        }

        public static boolean isReportRespPNA() {
            return isEventMaskEnable(0);
        }

        public static boolean isReportRespPFA() {
            return isEventMaskEnable(1);
        }

        public static boolean isReportRespMPN() {
            return isEventMaskEnable(2);
        }

        public static boolean isReportRespMPF() {
            return isEventMaskEnable(3);
        }

        public static boolean isReportRespDSA() {
            return isEventMaskEnable(4);
        }

        public static boolean isReportRespBPL() {
            return isEventMaskEnable(5);
        }

        public static boolean isReportRespBTC() {
            return isEventMaskEnable(6);
        }

        public static boolean isReportRespSTC() {
            return isEventMaskEnable(7);
        }

        public static boolean isReportRespSTT() {
            return isEventMaskEnable(8);
        }

        public static boolean isReportRespWFS() {
            return isEventMaskEnable(9);
        }

        public static boolean isReportRespPDP() {
            return isEventMaskEnable(10);
        }

        public static boolean isReportRespRTL() {
            return isEventMaskEnable(11);
        }

        public static boolean isReportRespIGN_IGF() {
            return isEventMaskEnable(12);
        }

        public static boolean isReportRespIGL() {
            return isEventMaskEnable(13);
        }

        public static boolean isReportRespBTN() {
            return isEventMaskEnable(14);
        }

        public static boolean isReportRespPSG() {
            return isEventMaskEnable(15);
        }

        private static boolean isGSMReportEnable(int bit) {
            // Default 000F parses to 15, which has its four low bits set; indices 0 to 3 fall
            // within it, while index 4, used by isGSMReportRespTOW, does not.
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getGSMReportStr(), 16), bit);
        }

        public static boolean isGSMReportRespRTL() {
            return isGSMReportEnable(0);
        }

        public static boolean isGSMReportRespLBC() {
            return isGSMReportEnable(1);
        }

        public static boolean isGSMReportRespFRI() {
            return isGSMReportEnable(2);
        }

        public static boolean isGSMReportRespSOS() {
            return isGSMReportEnable(3);
        }

        public static boolean isGSMReportRespTOW() {
            return isGSMReportEnable(4);
        }

        public static byte getPowerSavingMode() {
            return NumberUtils.parseByte(getPowerSavingModeStr());
        }

        public static String getPowerSavingModeStr() {
            // A stored value that parses to 0 is replaced by GPS_LOW_SAVING_MODE and written back,
            // so this getter can change storage. A stored 0 becomes 2 in storage and 2 is
            // returned, while the default 1 passes through unchanged.
            String mode = TrackAirMMKV.instance().get("AT+GTCFGPOWER_SAVING_MODE", "1");
            if (NumberUtils.parseByte(mode) == PowerSavingMode.DISABLE_POWER_SAVING_FUNCTION) {
                mode = String.valueOf(PowerSavingMode.GPS_LOW_SAVING_MODE);
                TrackAirMMKV.instance().save("AT+GTCFGPOWER_SAVING_MODE", mode);
            }
            return mode;
        }

        public static byte getIncomingControl() {
            return NumberUtils.parseByte(getIncomingControlStr());
        }

        public static String getIncomingControlStr() {
            return TrackAirMMKV.instance().get("AT+GTCFGINCOMING_CONTROL", "4");
        }

        public static String getGSMReportStr() {
            return TrackAirMMKV.instance().get("AT+GTCFGGSM_REPORT", "000F");
        }

        public static byte getGSMReport() {
            // Reads the same text as the bitwise GSM getters, but keeps the first two characters
            // of its width-16 binary form and parses them in base 2, giving 0 to 3 as in
            // GSMReport. If the binary form of 000F is padded to sixteen digits, it begins with
            // 00, which gives 0.
            return NumberUtils.parseByte(NumberUtils.hexStrToBinaryStr(getGSMReportStr(), 16).substring(0, 2), 2);
        }
    }
}

/*
 * Holds the HRM message masks: seven hex bit masks (ACK, response, event, info, heartbeat, CRD,
 * DAT) kept as text in the TrackAirMMKV store under fixed keys, each with its own default.
 * getParamsKeys and encodeParams line up these keys and their current values by position, and
 * checkParams range-checks incoming values. The rest is read-side: string getters fetch a stored
 * mask, list getters split it into two-character pieces, and the many is...Enable methods parse a
 * mask as hex and test one bit index to say whether a field is switched on. Every read goes back
 * to the store, so a changed value is seen on the next call.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;
import java.util.List;

public class MessageHRM {
    /**
     * The nested At class carries all behaviour; the outer class only groups it.
     */
    public static class At extends BaseAtMessage {
        /**
         * Store keys for the seven masks; the same constants are used by getParamsKeys and by the
         * getters, so changing one changes where that mask is looked up.
         */
        private static final String KEY_ACK_MASK = "AT+GTHRM+ACK_MASK";
        private static final String KEY_RSP_MASK = "AT+GTHRM+RSP_MASK";
        private static final String KEY_EVT_MASK = "AT+GTHRM+EVT_MASK";
        private static final String KEY_INF_MASK = "AT+GTHRM+INF_MASK";
        private static final String KEY_HBD_MASK = "AT+GTHRM+HBD_MASK";
        private static final String KEY_CRD_MASK = "AT+GTHRM+CRD_MASK";
        private static final String KEY_DAT_MASK = "AT+GTHRM+DAT_MASK";

        @Override
        public String[] getParamsKeys() {
            // Slots 0 and 1 are null, so those positions carry no stored setting; the seven keys
            // fill slots 2 to 8 in the same order as the values in encodeParams.
            return new String[]{
                    null, null,
                    KEY_ACK_MASK,// 7 Bits for ACK packet
                    KEY_RSP_MASK,//24 Bits for Response packet
                    KEY_EVT_MASK,//24 Bits for Event packet
                    KEY_INF_MASK,//32 Bits for Information packet
                    KEY_HBD_MASK,//8  Bits for Heartbeat packet
                    KEY_CRD_MASK,//7  Bits for CRD packet
                    KEY_DAT_MASK,//7  Bits for DAT packet
            };
        }

        @Override
        public String[] encodeParams() {
            // Values sit at the same slots as the keys in getParamsKeys, 2 to 8; the two trailing
            // nulls at slots 9 and 10 hold no setting.
            return new String[]{
                    null,
                    null,
                    getACKMaskStr(),// 7 Bits for ACK packet
                    getRSPMaskStr(),//24 Bits for Response packet
                    getEVTMaskStr(),//24 Bits for Event packet
                    getINFMaskStr(),//32 Bits for Information packet
                    getHBDMaskStr(),//8  Bits for Heartbeat packet
                    getCRDMaskStr(),//7  Bits for CRD packet
                    getDATMaskStr(),//7  Bits for DAT packet
                    null,
                    null
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            // Each check reads params one index past the matching key slot, so the ACK mask key at
            // slot 2 is checked as params[3] and the DAT mask key at slot 8 as params[9]; the base
            // check runs first and a failure there skips the range checks.
            return super.checkParams(params)
                    && MatcherUtil.matchesRange0_FF(params[3])
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[4])
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[5])
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[6])
                    && MatcherUtil.matchesRange0_FF(params[7])
                    && MatcherUtil.matchesRange0_FFFF(params[8])
                    && MatcherUtil.matchesRange0_FFFFFFFF(params[9]);
        }

        /**
         * Each string getter reads its mask from the store on every call, passing its own default:
         * FC1FFF for response and event, FDFF for info, FF for heartbeat, and 7F for CRD, DAT and
         * ACK.
         */
        public static String getRSPMaskStr() {
            return TrackAirMMKV.instance().get(KEY_RSP_MASK, "FC1FFF");
        }

        public static String getEVTMaskStr() {
            return TrackAirMMKV.instance().get(KEY_EVT_MASK, "FC1FFF");
        }

        public static String getINFMaskStr() {
            return TrackAirMMKV.instance().get(KEY_INF_MASK, "FDFF");
        }

        public static String getHBDMaskStr() {
            return TrackAirMMKV.instance().get(KEY_HBD_MASK, "FF");
        }

        public static String getCRDMaskStr() {
            return TrackAirMMKV.instance().get(KEY_CRD_MASK, "7F");
        }

        public static String getDATMaskStr() {
            return TrackAirMMKV.instance().get(KEY_DAT_MASK, "7F");
        }

        public static String getACKMaskStr() {
            return TrackAirMMKV.instance().get(KEY_ACK_MASK, "7F");
        }

        /**
         * Splits the padded response mask into four two-character pieces, leftmost first; the
         * padded text must be at least 8 characters or substring throws. With 00FC1FFF this gives
         * 00, FC, 1F and FF.
         */
        public static List<String> getRSPMask() {
            String rsp_mask = getRSPMaskStr();
            String mask = NumberUtils.strWithPrefixZero(rsp_mask, 8);
            return Arrays.asList(mask.substring(0, 2),
                    mask.substring(2, 4),
                    mask.substring(4, 6),
                    mask.substring(6, 8)
            );
        }

        /**
         * Only two pieces are taken, so the padded CRD mask needs at least 4 characters; with 007F
         * the result is 00 and 7F.
         */
        public static List<String> getCRDMask() {
            String crd_mask = getCRDMaskStr();
            String mask = NumberUtils.strWithPrefixZero(crd_mask, 4);
            return Arrays.asList(mask.substring(0, 2),
                    mask.substring(2, 4)
            );
        }


        /**
         * Takes only characters 4 to 8 of the padded info mask, the two rightmost pieces; with
         * 0000FDFF the result is FD and FF.
         */
        public static List<String> getINFMask() {
            String inf_mask = getINFMaskStr();
            String mask = NumberUtils.strWithPrefixZero(inf_mask, 8);
            return Arrays.asList(mask.substring(4, 6),
                    mask.substring(6, 8)
            );
        }

        /**
         * Counterpart to getINFMask that returns characters 0 to 4 instead, so 0000FDFF gives 00
         * and 00.
         */
        public static List<String> getINFExpansionMask() {
            String inf_mask = getINFMaskStr();
            String mask = NumberUtils.strWithPrefixZero(inf_mask, 8);
            return Arrays.asList(mask.substring(0, 2),
                    mask.substring(2, 4)
            );
        }

        /**
         * Same four-way split as getRSPMask, applied to the event mask.
         */
        public static List<String> getEVTMask() {
            String evt_mask = getEVTMaskStr();
            String mask = NumberUtils.strWithPrefixZero(evt_mask, 8);
            return Arrays.asList(mask.substring(0, 2),
                    mask.substring(2, 4),
                    mask.substring(4, 6),
                    mask.substring(6, 8)
            );
        }

        /**
         * The DAT mask is padded to 8 characters and split four ways like the response mask, so
         * 0000007F yields 00, 00, 00 and 7F.
         */
        public static List<String> getDATMask() {
            String dat_mask = getDATMaskStr();
            String mask = NumberUtils.strWithPrefixZero(dat_mask, 8);
            return Arrays.asList(mask.substring(0, 2),
                    mask.substring(2, 4),
                    mask.substring(4, 6),
                    mask.substring(6, 8)
            );
        }


        /**
         * Each private bit test parses the mask text as base 16 and passes it with a bit index to
         * ByteUtils.isBitEnable; the public is...Enable methods below only fix the index.
         */
        private static boolean isACKMaskEnable(int index) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getACKMaskStr(), 16), index);
        }

        private static boolean isHBDMaskEnable(int index) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getHBDMaskStr(), 16), index);
        }

        private static boolean isResponseMaskEnable(int index) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getRSPMaskStr(), 16), index);
        }

        private static boolean isEventMaskEnable(int index) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getEVTMaskStr(), 16), index);
        }

        private static boolean isInfoMaskEnable(int index) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getINFMaskStr(), 16), index);
        }

        private static boolean isDATMaskEnable(int index) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getDATMaskStr(), 16), index);
        }

        private static boolean isCRDMaskEnable(int index) {
            return ByteUtils.isBitEnable(NumberUtils.parseLong(getCRDMaskStr(), 16), index);
        }


        /**
         * ACK flags use indices 0 to 6 only, so any higher bit of the stored ACK mask is never
         * consulted here.
         */
        public static boolean isACKLengthEnable() {
            return isACKMaskEnable(0);
        }

        public static boolean isACKDeviceTypeEnable() {
            return isACKMaskEnable(1);
        }

        public static boolean isACKProtocolVersionEnable() {
            return isACKMaskEnable(2);
        }

        public static boolean isACKFirmwareVersionEnable() {
            return isACKMaskEnable(3);
        }

        public static boolean isACKDeviceNameEnable() {
            return isACKMaskEnable(4);
        }

        public static boolean isACKSendTimeEnable() {
            return isACKMaskEnable(5);
        }

        public static boolean isACKCountNumberEnable() {
            return isACKMaskEnable(6);
        }

        /**
         * Heartbeat flags use indices 0 to 7, one more than ACK, with index 7 for the UID field.
         */
        public static boolean isHBDLengthEnable() {
            return isHBDMaskEnable(0);
        }

        public static boolean isHBDDeviceTypeEnable() {
            return isHBDMaskEnable(1);
        }

        public static boolean isHBDProtocolVersionEnable() {
            return isHBDMaskEnable(2);
        }

        public static boolean isHBDFirmwareVersionEnable() {
            return isHBDMaskEnable(3);
        }

        public static boolean isHBDDeviceNameEnable() {
            return isHBDMaskEnable(4);
        }

        public static boolean isHBDSendTimeEnable() {
            return isHBDMaskEnable(5);
        }

        public static boolean isHBDCountNumberEnable() {
            return isHBDMaskEnable(6);
        }

        public static boolean isHBDUIDEnable() {
            return isHBDMaskEnable(7);
        }


        /**
         * Response flags cover indices 0 to 12 and 18 to 23; indices 13 to 17 have no accessor, so
         * those bits of the response mask are never read here.
         */
        public static boolean isResponseSpeedEnable() {
            return isResponseMaskEnable(0);
        }

        public static boolean isResponseAzimuthEnable() {
            return isResponseMaskEnable(1);
        }

        public static boolean isResponseAltitudeEnable() {
            return isResponseMaskEnable(2);
        }

        public static boolean isResponseMCC_MNC_LAC_CellIdEnable() {
            return isResponseMaskEnable(3);
        }

        public static boolean isResponseSendTimeEnable() {
            return isResponseMaskEnable(4);
        }

        public static boolean isResponseCountNumberEnable() {
            return isResponseMaskEnable(5);
        }

        public static boolean isResponseDeviceNameEnable() {
            return isResponseMaskEnable(6);
        }

        public static boolean isResponseLengthEnable() {
            return isResponseMaskEnable(7);
        }

        public static boolean isResponseDeviceTypeEnable() {
            return isResponseMaskEnable(8);
        }

        public static boolean isResponseProtocolVersionEnable() {
            return isResponseMaskEnable(9);
        }

        public static boolean isResponseFirmwareVersionEnable() {
            return isResponseMaskEnable(10);
        }

        public static boolean isResponseBatteryPercentageEnable() {
            return isResponseMaskEnable(11);
        }

        public static boolean isResponseExternalPowerVoltageEnable() {
            return isResponseMaskEnable(12);
        }

        public static boolean isResponseMotionStatusEnable() {
            return isResponseMaskEnable(18);
        }

        public static boolean isResponseSatelliteInfoEnable() {
            return isResponseMaskEnable(19);
        }

        public static boolean isResponseCurrentMileageEnable() {
            return isResponseMaskEnable(20);
        }

        public static boolean isResponseTotalMileageEnable() {
            return isResponseMaskEnable(21);
        }

        public static boolean isResponseCurrentHourMeterCountEnable() {
            return isResponseMaskEnable(22);
        }

        public static boolean isResponseTotalHourMeterCountEnable() {
            return isResponseMaskEnable(23);
        }

        /**
         * Event flags use exactly the same index layout as the response flags, read from the event
         * mask instead.
         */
        public static boolean isEventSpeedEnable() {
            return isEventMaskEnable(0);
        }

        public static boolean isEventAzimuthEnable() {
            return isEventMaskEnable(1);
        }

        public static boolean isEventAltitudeEnable() {
            return isEventMaskEnable(2);
        }

        public static boolean isEventMCC_MNC_LAC_CellIdEnable() {
            return isEventMaskEnable(3);
        }

        public static boolean isEventSendTimeEnable() {
            return isEventMaskEnable(4);
        }

        public static boolean isEventCountNumberEnable() {
            return isEventMaskEnable(5);
        }

        public static boolean isEventDeviceNameEnable() {
            return isEventMaskEnable(6);
        }

        public static boolean isEventLengthEnable() {
            return isEventMaskEnable(7);
        }

        public static boolean isEventDeviceTypeEnable() {
            return isEventMaskEnable(8);
        }

        public static boolean isEventProtocolVersionEnable() {
            return isEventMaskEnable(9);
        }

        public static boolean isEventFirmwareVersionEnable() {
            return isEventMaskEnable(10);
        }

        public static boolean isEventBatteryPercentageEnable() {
            return isEventMaskEnable(11);
        }

        public static boolean isEventExternalPowerVoltageEnable() {
            return isEventMaskEnable(12);
        }

        public static boolean isEventMotionStatusEnable() {
            return isEventMaskEnable(18);
        }

        public static boolean isEventSatelliteInfoEnable() {
            return isEventMaskEnable(19);
        }

        public static boolean isEventCurrentMileageEnable() {
            return isEventMaskEnable(20);
        }

        public static boolean isEventTotalMileageEnable() {
            return isEventMaskEnable(21);
        }

        public static boolean isEventCurrentHourMeterCountEnable() {
            return isEventMaskEnable(22);
        }

        public static boolean isEventTotalHourMeterCountEnable() {
            return isEventMaskEnable(23);
        }


        /**
         * Info flags use indices 0 to 8 and 10 to 15 of the info mask; index 9 has no accessor.
         */
        public static boolean isInfoLengthEnable() {
            return isInfoMaskEnable(0);
        }

        public static boolean isInfoDeviceNameEnable() {
            return isInfoMaskEnable(1);
        }

        public static boolean isInfoDeviceTypeEnable() {
            return isInfoMaskEnable(2);
        }

        public static boolean isInfoProtocolVersionEnable() {
            return isInfoMaskEnable(3);
        }

        public static boolean isInfoFirmwareVersionEnable() {
            return isInfoMaskEnable(4);
        }

        public static boolean isInfoSendTimeEnable() {
            return isInfoMaskEnable(5);
        }

        public static boolean isInfoCountNumberEnable() {
            return isInfoMaskEnable(6);
        }

        public static boolean isInfoINFExpansionMaskEnable() {
            return isInfoMaskEnable(7);
        }

        public static boolean isInfoRESP_VEREnable() {
            return isInfoMaskEnable(8);
        }

        public static boolean isInfoRESP_GPSEnable() {
            return isInfoMaskEnable(10);
        }

        public static boolean isInfoRESP_BATEnable() {
            return isInfoMaskEnable(11);
        }

        public static boolean isInfoRESP_CIDEnable() {
            return isInfoMaskEnable(12);
        }

        public static boolean isInfoRESP_CSQEnable() {
            return isInfoMaskEnable(13);
        }

        public static boolean isInfoRESP_TMZEnable() {
            return isInfoMaskEnable(14);
        }

        public static boolean isInfoRESP_GIREnable() {
            return isInfoMaskEnable(15);
        }

        /**
         * Reads index 28 of the same info mask as the isInfo methods; it is the only info accessor
         * above index 15.
         */
        public static boolean isExpandInfoRESP_SCSEnable() {
            return isInfoMaskEnable(28);
        }


        /**
         * DAT flags use indices 0 to 6 in the same order as the ACK flags.
         */
        public static boolean isDATLengthEnable() {
            return isDATMaskEnable(0);
        }

        public static boolean isDATDeviceTypeEnable() {
            return isDATMaskEnable(1);
        }

        public static boolean isDATProtocolVersionEnable() {
            return isDATMaskEnable(2);
        }

        public static boolean isDATFirmwareVersionEnable() {
            return isDATMaskEnable(3);
        }

        public static boolean isDATDeviceNameEnable() {
            return isDATMaskEnable(4);
        }

        public static boolean isDATSendTimeEnable() {
            return isDATMaskEnable(5);
        }

        public static boolean isDATCountNumberEnable() {
            return isDATMaskEnable(6);
        }


        /**
         * CRD flags also use indices 0 to 6, but device name sits at index 1 and device type at
         * index 2, the reverse of the ACK and DAT layout.
         */
        public static boolean isCRDLengthEnable() {
            return isCRDMaskEnable(0);
        }

        public static boolean isCRDDeviceNameEnable() {
            return isCRDMaskEnable(1);
        }

        public static boolean isCRDDeviceTypeEnable() {
            return isCRDMaskEnable(2);
        }

        public static boolean isCRDProtocolVersionEnable() {
            return isCRDMaskEnable(3);
        }

        public static boolean isCRDFirmwareVersionEnable() {
            return isCRDMaskEnable(4);
        }

        public static boolean isCRDSendTimeEnable() {
            return isCRDMaskEnable(5);
        }

        public static boolean isCRDCountNumberEnable() {
            return isCRDMaskEnable(6);
        }

    }
}

/*
 * Stores the hard acceleration, hard braking, turn-and-brake, speed-compensation and report-mode
 * settings as strings in TrackAirMMKV under AT+GTHBM keys. The nested At message lists those keys
 * in a fixed slot order, range-checks an incoming parameter array, and builds an outgoing array
 * from the stored values in that same order. Static string getters read each stored value with a
 * literal default. A second set parses them to short or byte, and the three duration fields are
 * scaled by ten. The ReportMode constants give names to the report mode byte.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Hard Acceleration & Braking Monitor
 */
public class MessageHBM {

    public static class At extends BaseAtMessage {

        /**
         * Returns 22 slots, indices 0 to 21. Slots 2–4 and 7–9 are null, and the THRESHOLD_2 to _4
         * keys read by the getters below appear nowhere in this list. Any reordering here must be
         * mirrored in checkParams and encodeParams, which rely on these positions.
         */
        @Override
        public String[] getParamsKeys() {
            return new String[]{
                    //Mode
                    "AT+GTHBMMODE",
                    //Hard Acceleration
                    "AT+GTHBMACCELERATION_THRESHOLD_1",
                    null,
                    null,
                    null,
                    "AT+GTHBMHARSH_ACCELERATION_DURATION",
                    //Hard Braking
                    "AT+GTHBMBRAKING_THRESHOLD_1",
                    null,
                    null,
                    null,
                    "AT+GTHBMHARSH_BRAKING_DURATION",
                    //Turn and break
                    "AT+GTHBMTURN_AND_BRAKE_THRESHOLD",
                    "AT+GTHBMTURN_AND_BRAKE_DURATION",
                    //speed compensation
                    "AT+GTHBMHIGH_SPEED",
                    "AT+GTHBMDELTA_HIGH_SPEED_BRAKING",
                    "AT+GTHBMDELTA_HIGH_SPEED_ACCELERATION",
                    "AT+GTHBMMEDIUM_SPEED",
                    "AT+GTHBMDELTA_MEDIUM_SPEED_BRAKING",
                    "AT+GTHBMDELTA_MEDIUM_SPEED_ACCELERATION",
                    "AT+GTHBMDELTA_LOW_SPEED_BRAKING",
                    "AT+GTHBMDELTA_LOW_SPEED_ACCELERATION",
                    //Report Mode
                    "AT+GTHBMREPORT_MODE"
            };
        }


        @Override
        public boolean isNeedPost() {
            return true;
        }

        /**
         * Validates by position, reading params one index above the key slots. Key 0 (mode) is
         * read from params[1], key 1 (acceleration threshold 1) from params[2], and so on up to
         * key 21 (report mode) at params[22]. params therefore needs at least 23 entries, or
         * indexing throws ArrayIndexOutOfBoundsException. The first failed range returns false at
         * once, and the base class check runs last, only after every field has passed.
         */
        @Override
        public boolean checkParams(String[] params) {
            //Mode
            if (!MatcherUtil.matchesRange0_1(params[1])) {
                return false;
            }
            //Hard Acceleration
            if (!MatcherUtil.matchesRangeDEC(params[2], 100, 1500)) {
                return false;
            }
            // params[6] is key 5, the harsh acceleration duration, which
            // getHarshAccelerationDuration later multiplies by ten.
            if (!MatcherUtil.matchesRange10_50(params[6])) {
                return false;
            }
            //Hard Braking
            if (!MatcherUtil.matchesRangeDEC(params[7], 100, 1500)) {
                return false;
            }
            if (!MatcherUtil.matchesRange10_50(params[11])) {
                return false;
            }
            //Turn and break
            if (!MatcherUtil.matchesRangeDEC(params[12], 30, 1500)
                    || !MatcherUtil.matchesRangeDEC(params[13], 10, 50)) {
                return false;
            }
            //Speed compensation
            if (!MatcherUtil.matchesRangeDEC(params[14], 100, 400)//High Speed
                    || !MatcherUtil.matchesRangeDEC(params[15], 0, 100)//Delta High Speed Braking
                    || !MatcherUtil.matchesRangeDEC(params[16], 0, 100)//Delta High Speed Acceleration
                    || !MatcherUtil.matchesRangeDEC(params[17], 60, 100)//Medium Speed
                    || !MatcherUtil.matchesRangeDEC(params[18], 0, 100)//Delta Medium Speed Braking
                    || !MatcherUtil.matchesRangeDEC(params[19], 0, 100)//Delta Medium Speed Acceleration
                    || !MatcherUtil.matchesRangeDEC(params[20], 0, 100)//Delta Low Speed Braking
                    || !MatcherUtil.matchesRangeDEC(params[21], 0, 100))//Delta Low Speed Acceleration
            {
                return false;
            }
            //Report Mode
            if (!MatcherUtil.matchesRange0_2(params[22])) {
                return false;
            }

            NumberUtils.parseShort(params[2]);
            NumberUtils.parseShort(params[7]);

            return super.checkParams(params);
        }

        /**
         * Mirrors getParamsKeys slot for slot, with stored values or defaults in the keyed slots
         * and null in 2–4 and 7–9. It adds one trailing null, giving 23 entries against 22 keys.
         */
        @Override
        public String[] encodeParams() {
            return new String[]{
                    getModeStr(),
                    //Hard Acceleration
                    getAccelerationThreshold1Str(),
                    null,
                    null,
                    null,
                    getHarshAccelerationDurationStr(),
                    //Hard Braking
                    getBrakingThreshold1Str(),
                    null,
                    null,
                    null,
                    getHarshBrakingDurationStr(),
                    //Turn and brake
                    getTurnAndBrakeThresholdStr(),
                    getTurnAndBrakeDurationStr(),
                    //Speed compensation
                    getHighSpeedStr(),
                    getDeltaHighSpeedBrakingStr(),
                    getDeltaHighSpeedAccelerationStr(),
                    getMediumSpeedStr(),
                    getDeltaMediumSpeedBrakingStr(),
                    getDeltaMediumSpeedAccelerationStr(),
                    getDeltaLowSpeedBrakingStr(),
                    getDeltaLowSpeedAccelerationStr(),
                    //Report Mode
                    getReportModeStr(),
                    null
            };
        }

        //==============================================================================================
        //=====get Str
        //==============================================================================================
        public static String getModeStr() {
            // Each string getter passes the key and a default literal to TrackAirMMKV.get. The
            // default here, "0", is the mode used when nothing is stored.
            return TrackAirMMKV.instance().get("AT+GTHBMMODE", "0");
        }

        //Hard Acceleration
        public static String getAccelerationThreshold1Str() {
            // The default acceleration threshold of "200" lies inside the 100–1500 range that
            // checkParams applies to this slot.
            return TrackAirMMKV.instance().get("AT+GTHBMACCELERATION_THRESHOLD_1", "200");
        }

        /**
         * Thresholds 2 to 4 use keys that are not among the getParamsKeys slots. Their defaults of
         * 250, 300 and 350 step up by 50 from threshold 1.
         */
        public static String getAccelerationThreshold2Str() {
            return TrackAirMMKV.instance().get("AT+GTHBMACCELERATION_THRESHOLD_2", "250");
        }

        public static String getAccelerationThreshold3Str() {
            return TrackAirMMKV.instance().get("AT+GTHBMACCELERATION_THRESHOLD_3", "300");
        }

        public static String getAccelerationThreshold4Str() {
            return TrackAirMMKV.instance().get("AT+GTHBMACCELERATION_THRESHOLD_4", "350");
        }

        public static String getHarshAccelerationDurationStr() {
            // The raw default "50" is the top of the 10–50 duration range; the short getter turns
            // it into 500.
            return TrackAirMMKV.instance().get("AT+GTHBMHARSH_ACCELERATION_DURATION", "50");
        }

        //Hard Braking
        public static String getBrakingThreshold1Str() {
            // The default braking thresholds run 250, 300, 350 and 400, each 50 above the matching
            // acceleration default.
            return TrackAirMMKV.instance().get("AT+GTHBMBRAKING_THRESHOLD_1", "250");
        }

        public static String getBrakingThreshold2Str() {
            return TrackAirMMKV.instance().get("AT+GTHBMBRAKING_THRESHOLD_2", "300");
        }

        public static String getBrakingThreshold3Str() {
            return TrackAirMMKV.instance().get("AT+GTHBMBRAKING_THRESHOLD_3", "350");
        }

        public static String getBrakingThreshold4Str() {
            return TrackAirMMKV.instance().get("AT+GTHBMBRAKING_THRESHOLD_4", "400");
        }

        public static String getHarshBrakingDurationStr() {
            // The default "40" becomes 400 through getHarshBrakingDuration.
            return TrackAirMMKV.instance().get("AT+GTHBMHARSH_BRAKING_DURATION", "40");
        }

        //Turn and brake
        public static String getTurnAndBrakeThresholdStr() {
            // The default "50" falls within the 30–1500 range that checkParams applies to
            // params[12].
            return TrackAirMMKV.instance().get("AT+GTHBMTURN_AND_BRAKE_THRESHOLD", "50");
        }

        public static String getTurnAndBrakeDurationStr() {
            return TrackAirMMKV.instance().get("AT+GTHBMTURN_AND_BRAKE_DURATION", "50");
        }

        //Speed compensation
        public static String getHighSpeedStr() {
            // The high speed default "100" is the lowest value checkParams accepts for this slot.
            return TrackAirMMKV.instance().get("AT+GTHBMHIGH_SPEED", "100");
        }

        public static String getDeltaHighSpeedBrakingStr() {
            return TrackAirMMKV.instance().get("AT+GTHBMDELTA_HIGH_SPEED_BRAKING", "0");
        }

        public static String getDeltaHighSpeedAccelerationStr() {
            return TrackAirMMKV.instance().get("AT+GTHBMDELTA_HIGH_SPEED_ACCELERATION", "0");
        }

        public static String getMediumSpeedStr() {
            // The medium speed default "60" is likewise the lowest accepted value, and it equals
            // high speed's lower bound minus 40.
            return TrackAirMMKV.instance().get("AT+GTHBMMEDIUM_SPEED", "60");
        }

        public static String getDeltaMediumSpeedBrakingStr() {
            return TrackAirMMKV.instance().get("AT+GTHBMDELTA_MEDIUM_SPEED_BRAKING", "0");
        }

        public static String getDeltaMediumSpeedAccelerationStr() {
            return TrackAirMMKV.instance().get("AT+GTHBMDELTA_MEDIUM_SPEED_ACCELERATION", "0");
        }

        public static String getDeltaLowSpeedBrakingStr() {
            return TrackAirMMKV.instance().get("AT+GTHBMDELTA_LOW_SPEED_BRAKING", "0");
        }

        public static String getDeltaLowSpeedAccelerationStr() {
            return TrackAirMMKV.instance().get("AT+GTHBMDELTA_LOW_SPEED_ACCELERATION", "0");
        }

        //Report Mode
        public static String getReportModeStr() {
            // The default "0" equals ReportMode.ONLY_REPORT_HBM.
            return TrackAirMMKV.instance().get("AT+GTHBMREPORT_MODE", "0");
        }

        //==============================================================================================
        //=====get Short
        //==============================================================================================
        public static short getAccelerationThreshold1() {
            // The parse layer converts each string getter through NumberUtils. Values that passed
            // checkParams top out at 1500, well within a short.
            return NumberUtils.parseShort(getAccelerationThreshold1Str());
        }

        public static short getAccelerationThreshold2() {
            return NumberUtils.parseShort(getAccelerationThreshold2Str());
        }

        public static short getAccelerationThreshold3() {
            return NumberUtils.parseShort(getAccelerationThreshold3Str());
        }

        public static short getAccelerationThreshold4() {
            return NumberUtils.parseShort(getAccelerationThreshold4Str());
        }

        public static short getHarshAccelerationDuration() {
            // The multiply happens in int before narrowing to short. A stored "50" gives 500, and
            // the whole 10–50 range maps to 100–500, so the cast loses nothing.
            return (short) (10 * NumberUtils.parseShort(getHarshAccelerationDurationStr()));
        }

        //Hard Braking
        public static short getBrakingThreshold1() {
            return NumberUtils.parseShort(getBrakingThreshold1Str());
        }

        public static short getBrakingThreshold2() {
            return NumberUtils.parseShort(getBrakingThreshold2Str());
        }

        public static short getBrakingThreshold3() {
            return NumberUtils.parseShort(getBrakingThreshold3Str());
        }

        public static short getBrakingThreshold4() {
            return NumberUtils.parseShort(getBrakingThreshold4Str());
        }

        public static short getHarshBrakingDuration() {
            // The same scaling applies here: the default "40" returns 400.
            return (short) (10 * NumberUtils.parseShort(getHarshBrakingDurationStr()));
        }

        //Turn and brake
        public static short getTurnAndBrakeThreshold() {
            return NumberUtils.parseShort(getTurnAndBrakeThresholdStr());
        }

        public static short getTurnAndBrakeDuration() {
            // With checked inputs of 10–50, the scaled result spans 100–500.
            return (short) (10 * NumberUtils.parseShort(getTurnAndBrakeDurationStr()));
        }

        //==============================================================================================
        //=====get Byte
        //==============================================================================================
        public static byte getMode() {
            // Mode is parsed to a byte, since its stored value is a single small number.
            return NumberUtils.parseByte(getModeStr());
        }

        //Speed compensation
        public static short getHighSpeed() {
            // Speeds go up to 400 under checkParams, which is more than a byte holds, so they are
            // returned as short.
            return NumberUtils.parseShort(getHighSpeedStr());
        }

        public static short getDeltaHighSpeedBraking() {
            return NumberUtils.parseShort(getDeltaHighSpeedBrakingStr());
        }

        public static short getDeltaHighSpeedAcceleration() {
            return NumberUtils.parseShort(getDeltaHighSpeedAccelerationStr());
        }

        public static short getMediumSpeed() {
            return NumberUtils.parseShort(getMediumSpeedStr());
        }

        public static short getDeltaMediumSpeedBraking() {
            return NumberUtils.parseShort(getDeltaMediumSpeedBrakingStr());
        }

        public static short getDeltaMediumSpeedAcceleration() {
            return NumberUtils.parseShort(getDeltaMediumSpeedAccelerationStr());
        }

        public static short getDeltaLowSpeedBraking() {
            return NumberUtils.parseShort(getDeltaLowSpeedBrakingStr());
        }

        public static short getDeltaLowSpeedAcceleration() {
            return NumberUtils.parseShort(getDeltaLowSpeedAccelerationStr());
        }

        public static byte getReportMode() {
            // The result is meant to be compared with the ReportMode constants.
            return NumberUtils.parseByte(getReportModeStr());
        }
    }

    /**
     * Because of SOURCE retention, the annotation does not exist after compilation. The byte
     * constants themselves can still be used in comparisons against getReportMode.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReportMode {
        byte ONLY_REPORT_HBM = 0;
        byte BOTH_REPORT_HBM_HBE = 1;
        byte ONLY_REPORT_HBE = 2;
    }
}

/*
 * Holds the settings for the AT+GTCMS command family, each kept in the TrackAirMMKV store under
 * its key and read back with a default when absent. getParamsKeys and encodeParams return parallel
 * 17-slot arrays, so slot i of the encoded values belongs to key i. checkParams range-checks an
 * incoming parameter array, but only after the base class check passes. The attribute mask is
 * stored as hex and tested bit by bit: bit 0 for photo time, bit 1 for camera ID.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class MessageCMS extends BaseAtMessage {
    private static final String KEY_CAMERA_ID = "AT+GTCMSCAMERA_ID";
    private static final String KEY_NUMBER = "AT+GTCMSNUMBER";
    private static final String KEY_INTERVAL = "AT+GTCMSINTERVAL";
    private static final String KEY_PHOTO_COMPRESSION_RATIO = "AT+GTCMSPHOTO_COMPRESSION_RATIO";
    private static final String KEY_PHOTO_RESOLUTION = "AT+GTCMSPHOTO_RESOLUTION";
    private static final String KEY_DIGITAL_INPUT_ID = "AT+GTCMSDIGITAL_INPUT_ID";
    private static final String KEY_ATTRIBUTE_MASK = "AT+GTCMSATTRIBUTE_MASK";
    private static final String KEY_SERVER_TYPE = "AT+GTCMSSERVER_TYPE";
    private static final String KEY_EHD_SUPPORT = "AT+GTCMSEHD_SUPPORT";
    private static final String KEY_OUTPUT_ID = "AT+GTCMSOUTPUT_ID";
    private static final String KEY_OUTPUT_STATUS = "AT+GTCMSOUTPUT_STATUS";
    private static final String KEY_DURATION = "AT+GTCMSDURATION";
    private static final String KEY_TOGGLE_TIMES = "AT+GTCMSTOGGLE_TIMES";

    /**
     * The four trailing nulls have no stored key, and they keep this array as long as the one from
     * encodeParams so positions match one to one.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_CAMERA_ID,
                KEY_NUMBER,
                KEY_INTERVAL,
                KEY_PHOTO_COMPRESSION_RATIO,
                KEY_PHOTO_RESOLUTION,
                KEY_DIGITAL_INPUT_ID,
                KEY_ATTRIBUTE_MASK,
                KEY_SERVER_TYPE,
                KEY_EHD_SUPPORT,
                KEY_OUTPUT_ID,
                KEY_OUTPUT_STATUS,
                KEY_DURATION,
                KEY_TOGGLE_TIMES,
                null,
                null,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        // Each value is read fresh from the store at call time, so a setting saved under a key
        // shows up in the next encode; the null tail matches the key array.
        return new String[]{
                getCameraIdStr(),
                getNumberStr(),
                getIntervalStr(),
                getPhotoCompressionRatioStr(),
                getPhotoResolutionStr(),
                getDigitalInputIDStr(),
                getAttributeMaskStr(),
                getServerTypeStr(),
                getEHDSupportStr(),
                getOutputIDStr(),
                getOutputStatusStr(),
                getDurationStr(),
                getToggleTimesStr(),
                null,
                null,
                null,
                null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // The checks are joined with &&, so the first failure stops evaluation and returns false.
        // They begin at params[1] and follow the key order one slot later; for example, params[4]
        // must be 20 to 250, which the stored compression default 150 meets. params[9] has no
        // check of its own here.
        return super.checkParams(params)
                && MatcherUtil.matchesRange0_3(params[1])
                && MatcherUtil.matchesRange1_10(params[2])
                && MatcherUtil.matchesRangeDEC(params[3], 1, 60)
                && MatcherUtil.matchesRangeDEC(params[4], 20, 250)
                && MatcherUtil.matchesRange1_3(params[5])
                && MatcherUtil.matchesRange0_3(params[6])
                && MatcherUtil.matchesRange0_FFFF(params[7])
                && MatcherUtil.matchesRange0_1(params[8])
                && MatcherUtil.matchesRange0_1(params[10])
                && MatcherUtil.matchesRange0_1(params[11])
                && MatcherUtil.matchesRange0_255(params[12])
                && MatcherUtil.matchesRange0_255(params[13])
                ;
    }

    public static String getCameraIdStr() {
        return TrackAirMMKV.instance().get(KEY_CAMERA_ID, "0");
    }

    public static String getNumberStr() {
        return TrackAirMMKV.instance().get(KEY_NUMBER, "1");
    }

    public static String getIntervalStr() {
        return TrackAirMMKV.instance().get(KEY_INTERVAL, "5");
    }

    public static String getPhotoCompressionRatioStr() {
        return TrackAirMMKV.instance().get(KEY_PHOTO_COMPRESSION_RATIO, "150");
    }

    public static String getPhotoResolutionStr() {
        return TrackAirMMKV.instance().get(KEY_PHOTO_RESOLUTION, "2");
    }

    public static String getDigitalInputIDStr() {
        return TrackAirMMKV.instance().get(KEY_DIGITAL_INPUT_ID, "0");
    }

    public static String getAttributeMaskStr() {
        // The default "0003" parses as hex 3, binary 11, so both bit 0 and bit 1 start enabled.
        return TrackAirMMKV.instance().get(KEY_ATTRIBUTE_MASK, "0003");
    }

    public static String getServerTypeStr() {
        return TrackAirMMKV.instance().get(KEY_SERVER_TYPE, "0");
    }

    public static String getOutputIDStr() {
        return TrackAirMMKV.instance().get(KEY_OUTPUT_ID, "0");
    }

    public static String getOutputStatusStr() {
        return TrackAirMMKV.instance().get(KEY_OUTPUT_STATUS, "0");
    }

    public static String getDurationStr() {
        return TrackAirMMKV.instance().get(KEY_DURATION, "0");
    }

    public static String getToggleTimesStr() {
        return TrackAirMMKV.instance().get(KEY_TOGGLE_TIMES, "0");
    }

    /**
     * attribute_mask (hex)
     * - bit 0 -  Carry photo time
     * - bit 1 -  Carry CameraID
     */
    public static boolean isAttributeMaskEnable(int bitPos) {
        // Parses the stored mask in base 16 and passes the number with the bit position to
        // ByteUtils.isBitEnable; a mask of "0A" parses to 10.
        return ByteUtils.isBitEnable(NumberUtils.parseLong(getAttributeMaskStr(), 16), bitPos);
    }
    public static boolean isAttributeMaskPhotoTimeEnable() {
        return isAttributeMaskEnable(0);
    }
    public static boolean isAttributeMaskCameraIDEnable() {
        return isAttributeMaskEnable(1);
    }

    /**
     * 保留为0
     */
    public static String getEHDSupportStr() {
        // Not read from the store: the EHD support slot always encodes "0", whatever may be saved
        // under its key.
        return "0";
    }

    @Override
    public boolean isNeedPost() {
        return true;
    }
}

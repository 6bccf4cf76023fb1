/*
 * Keeps six settings stored in TrackAirProMMKV, whose keys name an AWS S3 mode, access key ID,
 * secret access key, bucket name, region and files path. getParamsKeys and encodeParams return
 * nine-slot arrays aligned slot for slot, with the six stored values in slots 1 to 6 and null in
 * the first slot and the last two. checkParams bounds an incoming array. The static getters
 * default the mode to AWSMode.DISABLE and every other value to an empty string.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class AT_AWSS3 extends BaseAT {

    /**
     * The check on params[2] matches against exactly these two codes, 0 and 1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AWSMode {
        String DISABLE = "0";
        String ENABLE = "1";
    }

    private static final String KEY_AWS_MODE = "KEY_TRACK_AIR_PRO_AWSS3_AWS_MODE";
    private static final String KEY_AWS_ACCESS_KEY_ID = "KEY_TRACK_AIR_PRO_AWSS3_AWS_ACCESS_KEY_ID";
    private static final String KEY_AWS_SECRET_ACCESS_KEY = "KEY_TRACK_AIR_PRO_AWSS3_AWS_SECRET_ACCESS_KEY";
    private static final String KEY_AWS_BUCKET_NAME = "KEY_TRACK_AIR_PRO_AWSS3_AWS_BUCKET_NAME";
    private static final String KEY_AWS_REGION = "KEY_TRACK_AIR_PRO_AWSS3_AWS_REGION";
    private static final String KEY_AWS_FILES_PATH = "KEY_TRACK_AIR_PRO_AWSS3_AWS_FILES_PATH";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_AWS_MODE,
                KEY_AWS_ACCESS_KEY_ID,
                KEY_AWS_SECRET_ACCESS_KEY,
                KEY_AWS_BUCKET_NAME,
                KEY_AWS_REGION,
                KEY_AWS_FILES_PATH,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getAWSModeStr(),
                getAWSAccessKeyIDStr(),
                getAWSSecretAccessKeyStr(),
                getAWSBucketNameStr(),
                getAWSRegionStr(),
                getAWSFilesPathStr(),
                null,
                null
        };
    }

    /**
     * params[2] is empty or one character matched against 0 and 1. params[3] and params[4] may
     * hold up to 40 characters, params[5] and params[6] up to 39, and params[7] up to 59. The text
     * slots are checked only for length, not for content.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params)
                && (params[2].length() == 1 || params[2].isEmpty())
                && params[3].length() <= 40
                && params[4].length() <= 40
                && params[5].length() <= 39
                && params[6].length() <= 39
                && params[7].length() <= 59
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[2]);
    }

    public static String getAWSModeStr() {
        return TrackAirProMMKV.instance().get(KEY_AWS_MODE, AWSMode.DISABLE);
    }

    public static String getAWSAccessKeyIDStr() {
        return TrackAirProMMKV.instance().get(KEY_AWS_ACCESS_KEY_ID, "");
    }

    public static String getAWSSecretAccessKeyStr() {
        return TrackAirProMMKV.instance().get(KEY_AWS_SECRET_ACCESS_KEY, "");
    }

    public static String getAWSBucketNameStr() {
        return TrackAirProMMKV.instance().get(KEY_AWS_BUCKET_NAME, "");
    }

    public static String getAWSRegionStr() {
        return TrackAirProMMKV.instance().get(KEY_AWS_REGION, "");
    }

    public static String getAWSFilesPathStr() {
        return TrackAirProMMKV.instance().get(KEY_AWS_FILES_PATH, "");
    }
}

/*
 * Stores which ignition-detection type is in use and exposes it as the single non-null positional
 * field. checkParams allows only the three Mode codes, and getModeStr falls back to the hard-wired
 * code when nothing has been saved.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * Detection method of ignition
 * 点火检测模式
 */
public class AT_IGN extends BaseAT {

    /**
     * Only index 1 is backed by a stored key; every other slot stays null, both here and in
     * encodeParams.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_MODE,
                null,
                null,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getModeStr(),
                null,
                null,
                null,
                null
        };
    }

    /**
     * The Mode constants are strings, but Integer.valueOf converts them before the membership
     * test, so the list holds 1, 2 and 3. The length check limits the field to one character or
     * none.
     */
    @Override
    public boolean checkParams(String[] params) {
        return super.checkParams(params) &&

                // 检查参数长度
                (params[2].length() == 1 || params[2].isEmpty()) &&

                // 判断参数范围
                MatcherUtil.matcherArr(Arrays.asList(
                        Integer.valueOf(Mode.HARD_WIRED),
                        Integer.valueOf(Mode.VIRTUAL),
                        Integer.valueOf(Mode.HARD_WIRED_OR_VIRTUAL)
                ), params[2]);
    }

    /**
     * Ignition detection type.
     */
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_IGN_MODE";

    /**
     * A source-retention annotation whose string constants double as the accepted mode codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        String HARD_WIRED = "1";
        String VIRTUAL = "2";
        String HARD_WIRED_OR_VIRTUAL = "3";
    }
    /**
     * Ignition detection type.
     * Default value is '1'.
     */
    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(
                KEY_MODE, "1"
        );
    }
}

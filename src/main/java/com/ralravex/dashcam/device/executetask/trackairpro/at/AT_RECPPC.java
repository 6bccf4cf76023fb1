/*
 * Holds the picture-capture settings for the AT+RECPPC command. These are a mode plus resolution
 * and compression quality for the front and interior cameras, each persisted as a string in
 * TrackAirProMMKV with a default in Parameters. getParamsKeys and encodeParams return arrays with
 * the same null gaps, so only the five stored fields are filled, and checkParams validates
 * incoming values.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.util.Arrays;

/**
 * AT+RECPPC 设置图片捕捉的参数
 */
public class AT_RECPPC extends BaseAT {

    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_RECPPC_MODE";
    private static final String KEY_FRONT_CAMERA_PICTURE_RESOLUTION =
            "KEY_TRACK_AIR_PRO_RECPPC_FRONT_CAMERA_PICTURE_RESOLUTION";
    private static final String KEY_FRONT_CAMERA_COMPRESSION_QUALITY =
            "KEY_TRACK_AIR_PRO_RECPPC_FRONT_CAMERA_COMPRESSION_QUALITY";
    private static final String KEY_INTERIOR_CAMERA_PICTURE_RESOLUTION =
            "KEY_TRACK_AIR_PRO_RECPPC_INTERIOR_CAMERA_PICTURE_RESOLUTION";
    private static final String KEY_INTERIOR_CAMERA_COMPRESSION_QUALITY =
            "KEY_TRACK_AIR_PRO_RECPPC_INTERIOR_CAMERA_COMPRESSION_QUALITY";

    @Override
    public String[] getParamsKeys() {
        // Slots 0, 2, 7, 8 and 9 are null here and in encodeParams. Those positions carry no
        // stored value, and index alignment between the two arrays must be kept when editing.
        return new String[]{null, KEY_MODE, null,
                KEY_FRONT_CAMERA_PICTURE_RESOLUTION, KEY_FRONT_CAMERA_COMPRESSION_QUALITY,
                KEY_INTERIOR_CAMERA_PICTURE_RESOLUTION, KEY_INTERIOR_CAMERA_COMPRESSION_QUALITY,
                null, null, null};
    }

    @Override
    public String[] encodeParams() {
        // Values come straight from the getters at call time. The null slots match the null keys
        // one for one.
        return new String[]{null, getModeStr(), null,
                getFrontCameraPictureResolutionStr(), getFrontCameraCompressionQualityStr(),
                getInteriorCameraPictureResolutionStr(), getInteriorCameraCompressionQualityStr(),
                null, null, null};
    }

    @Override
    public boolean checkParams(String[] params) {
        // The checks read params[n] for key slot n-1: params[2] is the mode (0 or 1), params[4]
        // and params[5] are the front resolution (0 to 3) and quality (0 to 2), and params[6] and
        // params[7] are the interior resolution (1 to 3) and quality (0 to 2). params[3] is
        // skipped because it lines up with the null key slot 2. The interior resolution list
        // starts at 1, so "0" is rejected there but accepted for the front camera.
        return super.checkParams(params)
                && (params[2].length() == 1 || params[2].isEmpty())
                && (params[4].length() == 1 || params[4].isEmpty())
                && (params[5].length() == 1 || params[5].isEmpty())
                && (params[6].length() == 1 || params[6].isEmpty())
                && (params[7].length() == 1 || params[7].isEmpty())
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[2]) && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2, 3), params[4])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2), params[5]) && MatcherUtil.matcherArr(Arrays.asList(1, 2, 3), params[6])
                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2), params[7]);
    }

    /**
     * Each default lies inside the set that checkParams accepts for its field; for example, the
     * interior resolution default "2" is in {1, 2, 3}.
     */
    private static final class Parameters {

        // default: 0
        private static final String MODE = "0";

        // default: 1
        private static final String FRONT_CAMERA_PICTURE_RESOLUTION = "1";

        // default: 2
        private static final String FRONT_CAMERA_COMPRESSION_QUALITY = "2";

        // default: 2
        private static final String INTERIOR_CAMERA_PICTURE_RESOLUTION = "2";

        // default: 2
        private static final String INTERIOR_CAMERA_COMPRESSION_QUALITY = "2";

    }

    /**
     * Reads the stored mode, or "0" when the key has never been written.
     */
    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, Parameters.MODE);
    }

    /**
     * The getters share one pattern: TrackAirProMMKV lookup by key, with the Parameters constant
     * as the fallback.
     */
    public static String getFrontCameraPictureResolutionStr() {
        return TrackAirProMMKV.instance().get(KEY_FRONT_CAMERA_PICTURE_RESOLUTION, Parameters.FRONT_CAMERA_PICTURE_RESOLUTION);
    }

    public static String getFrontCameraCompressionQualityStr() {
        return TrackAirProMMKV.instance().get(KEY_FRONT_CAMERA_COMPRESSION_QUALITY, Parameters.FRONT_CAMERA_COMPRESSION_QUALITY);
    }

    public static String getInteriorCameraPictureResolutionStr() {
        return TrackAirProMMKV.instance().get(KEY_INTERIOR_CAMERA_PICTURE_RESOLUTION, Parameters.INTERIOR_CAMERA_PICTURE_RESOLUTION);
    }

    public static String getInteriorCameraCompressionQualityStr() {
        return TrackAirProMMKV.instance().get(KEY_INTERIOR_CAMERA_COMPRESSION_QUALITY, Parameters.INTERIOR_CAMERA_COMPRESSION_QUALITY);
    }

}

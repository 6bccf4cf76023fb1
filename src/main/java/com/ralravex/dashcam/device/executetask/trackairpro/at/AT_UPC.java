/*
 * Describes a real-time command that carries a download timeout, a download URL and an optional
 * username and password, all stored in TrackAirProMMKV. It returns false from isSupportQRY, and
 * from isSupportReset for every type. checkParams reads each value one slot after its key. It
 * accepts the set only when every field is within its limits and the URL is an FTP or HTTP address
 * as judged by Utils.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

public class AT_UPC extends BaseRealTimeAT {

    private static final String KEY_DOWNLOAD_TIMEOUT = "KEY_TRACK_AIR_PRO_UPC_DOWNLOAD_TIMEOUT";
    private static final String KEY_DOWNLOAD_URL = "KEY_TRACK_AIR_PRO_UPC_DOWNLOAD_URL";
    private static final String KEY_AUTHENTICATION_USERNAME = "KEY_TRACK_AIR_PRO_UPC_AUTHENTICATION_USERNAME";
    private static final String KEY_AUTHENTICATION_PASSWORD = "KEY_TRACK_AIR_PRO_UPC_AUTHENTICATION_PASSWORD";

    @Override
    public boolean isSupportQRY() {
        return false;
    }

    @Override
    public boolean isSupportReset(byte type) {
        return false;
    }

    @Override
    public String[] getParamsKeys() {
        // Ten slots, with keys only at positions 1 to 4. encodeParams follows the same layout so
        // keys and values share indexes.
        String[] keys = {
                null,
                KEY_DOWNLOAD_TIMEOUT,
                KEY_DOWNLOAD_URL,
                KEY_AUTHENTICATION_USERNAME,
                KEY_AUTHENTICATION_PASSWORD,
                null, null, null, null, null
        };
        return keys;
    }

    @Override
    public String[] encodeParams() {
        String[] params = {
                null,
                getDownloadTimeoutStr(),
                getDownloadURLStr(),
                getAuthenticationUsernameStr(),
                getAuthenticationPasswordStr(),
                null, null, null, null, null
        };
        return params;
    }

    @Override
    public boolean checkParams(String[] params) {
        String url = params[3];
        boolean check = true;
        // The timeout must be 10 to 60 in at most two digits, and the URL at most 150 characters.
        // The username and password may each be up to six letters or digits, and empty is allowed
        // because the pattern uses '*'.
        check = super.checkParams(params)
                && (params[2].length() <= 2)
                && (url.length() <= 150)
                && (params[4].length() <= 6)
                && (params[5].length() <= 6)
                && (MatcherUtil.matchesRangeDEC(params[2], 10, 60))
                && (params[4].matches("[0-9a-zA-Z]*"))
                && (params[5].matches("[0-9a-zA-Z]*"));
        if (!check) {
            return false;
        }
        // After the field checks, the URL must satisfy Utils.isFtpUrl or Utils.isHttpUrl, or the
        // whole set is rejected.
        if (Utils.isFtpUrl(url) || Utils.isHttpUrl(url)) {
            return true;
        }
        return false;
    }

    public static String getDownloadTimeoutStr() {
        // The default '10' sits at the low end of the accepted 10 to 60 range.
        return TrackAirProMMKV.instance().get(KEY_DOWNLOAD_TIMEOUT, "10");
    }

    public static String getDownloadURLStr() {
        return TrackAirProMMKV.instance().get(KEY_DOWNLOAD_URL, "");
    }

    public static String getAuthenticationUsernameStr() {
        return TrackAirProMMKV.instance().get(KEY_AUTHENTICATION_USERNAME, "");
    }

    public static String getAuthenticationPasswordStr() {
        return TrackAirProMMKV.instance().get(KEY_AUTHENTICATION_PASSWORD, "");
    }

}

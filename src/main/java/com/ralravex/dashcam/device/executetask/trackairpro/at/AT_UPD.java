/*
 * Handles a real-time update command. It stores a sub-command, update type, download timeout, URL
 * and credentials in TrackAirProMMKV and validates incoming values. In decodeParams it hands the
 * stored type and sub-command to QmsUPD.At.upd. checkParams reads each value one slot after its
 * key, and it can refuse with nackReason 2 when UpdateManager reports an update in progress. The
 * reply carries params[1] back through getAckNackFlexibleParams, and the command reports no query
 * or reset support.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.qms.message.at.QmsUPD;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AT_UPD extends BaseRealTimeAT {

    private static final String KEY_SUB_COMMAND = "KEY_TRACK_AIR_PRO_UPD_SUB_COMMAND";
    private static final String KEY_UPDATE_TYPE = "KEY_TRACK_AIR_PRO_UPD_UPDATE_TYPE";
    private static final String KEY_DOWNLOAD_TIMEOUT = "KEY_TRACK_AIR_PRO_UPD_DOWNLOAD_TIMEOUT";
    private static final String KEY_DOWNLOAD_URL = "KEY_TRACK_AIR_PRO_UPD_DOWNLOAD_URL";
    private static final String KEY_AUTHENTICATION_USERNAME = "KEY_TRACK_AIR_PRO_UPD_AUTHENTICATION_USERNAME";
    private static final String KEY_AUTHENTICATION_PASSWORD = "KEY_TRACK_AIR_PRO_UPD_AUTHENTICATION_PASSWORD";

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
        // Slots 2 and 3 have no key, so the timeout, URL and credentials sit at positions 4 to 7.
        // encodeParams mirrors this order.
        String[] keys = {
                KEY_SUB_COMMAND,
                KEY_UPDATE_TYPE,
                null, null,
                KEY_DOWNLOAD_TIMEOUT,
                KEY_DOWNLOAD_URL,
                KEY_AUTHENTICATION_USERNAME,
                KEY_AUTHENTICATION_PASSWORD,
                null, null,
        };
        return keys;
    }

    @Override
    public String[] encodeParams() {
        String[] params = {
                getSubCommandStr(),
                getUpdateTypeStr(),
                null, null,
                getDownloadTimeoutStr(),
                getDownloadURLStr(),
                getAuthenticationUsernameStr(),
                getAuthenticationPasswordStr(),
                null, null,
        };
        return params;
    }

    @Override
    public boolean checkParams(String[] params) {
        String url = params[6];
        String updateType = params[1];
        boolean check = true;
        // params[1], held in updateType, must be a single 0 or 1, and params[2] must be 1, 9 or
        // 10, the codes that decodeParams remaps. params[5] is a timeout of 10 to 60, and the URL
        // is capped at 150 characters. Each credential may be up to six letters or digits, with
        // empty allowed.
        check = super.checkParams(params)
                && (updateType.length() == 1)
                && (params[2].length() <= 2)
                && (params[5].length() <= 2)
                && (url.length() <= 150)
                && (params[7].length() <= 6)
                && (params[8].length() <= 6)
                && (MatcherUtil.matchesRangeDEC(updateType, 0, 1))
                && (MatcherUtil.matcherArr(Arrays.asList(1, 9, 10), params[2]))
                && (MatcherUtil.matchesRangeDEC(params[5], 10, 60))
                && (params[7].matches("[0-9a-zA-Z]*"))
                && (params[8].matches("[0-9a-zA-Z]*"));
        if (!check) {
            return false;
        }
        // Only FTP or HTTP URLs, as judged by Utils, go on to the next check.
        if (Utils.isFtpUrl(url) || Utils.isHttpUrl(url)) {
        } else {
            return false;
        }
        // When params[1] is '1' and UpdateManager reports updating but not downloading, the
        // request is logged, nackReason is set to 2, and false is returned.
        if ("1".equals(updateType)) {
            if (!UpdateManager.isDownloading() && UpdateManager.isUpdating()) {
                LoggerUtil.f("05", AT_UPD.class.getSimpleName(), "upgrading");
                nackReason = (byte) 2;
                return false;
            }
        }
        return true;
    }

    @Override
    protected List<String> getAckNackFlexibleParams() {
        List<String> res = new ArrayList<String>();
        // Echoes params[1], the 0 or 1 value checked above, as the single flexible field of the
        // reply.
        res.add(params[1]);
        return res;
    }


    @Override
    public void decodeParams() {
        // Map the device update type (1, 9, 10) to the Qms update type (0, 1, 11)
        String updateType = getUpdateTypeStr();
        // Values other than 1, 9 and 10 are passed on unchanged; for example, a stored '9' is sent
        // as '1'.
        if (updateType.equals(String.valueOf(1))) {
            updateType = String.valueOf(0);
        } else if (updateType.equals(String.valueOf(9))) {
            updateType = String.valueOf(1);
        } else if (updateType.equals(String.valueOf(10))) {
            updateType = String.valueOf(11);
        }
        // The boolean is true only when the stored sub-command is '0'. An unset sub-command
        // defaults to '' and so gives false.
        QmsUPD.At.upd(protocolType, updateType, "0".equals(getSubCommandStr()));
    }

    public static String getSubCommandStr() {
        return TrackAirProMMKV.instance().get(KEY_SUB_COMMAND, "");
    }

    public static String getUpdateTypeStr() {
        return TrackAirProMMKV.instance().get(KEY_UPDATE_TYPE, "");
    }

    public static String getDownloadTimeoutStr() {
        // The default '10' equals the lowest timeout that checkParams accepts.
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

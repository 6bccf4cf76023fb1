/*
 * Stores FTP settings in TrackAirProMMKV and places them at slots 1–6 of a nine-position parameter
 * array: mode, server address or domain, port, file path, user name and password. checkParams
 * checks the incoming fields at indices 2–7 by length and range, then rejects '$' in the text
 * fields. FTPMode lists the mode values 0–3 that params[2] accepts.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class AT_FTP extends BaseAT {

    private static final String KEY_FTP_MODE = "KEY_TRACK_AIR_PRO_FTP_FTP_MODE";
    private static final String KEY_FTP_SERVER_IP_ADDRESS_DOMAIN_NAME = "KEY_TRACK_AIR_PRO_FTP_FTP_SERVER_IP_ADDRESS_DOMAIN_NAME";
    private static final String KEY_FTP_SERVER_PORT = "KEY_TRACK_AIR_PRO_FTP_FTP_SERVER_PORT";
    private static final String KEY_FILE_PATH = "KEY_TRACK_AIR_PRO_FTP_FILE_PATH";
    private static final String KEY_FTP_USER_NAME = "KEY_TRACK_AIR_PRO_FTP_FTP_USER_NAME";
    private static final String KEY_FTP_PASSWORD = "KEY_TRACK_AIR_PRO_FTP_FTP_PASSWORD";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                KEY_FTP_MODE,
                KEY_FTP_SERVER_IP_ADDRESS_DOMAIN_NAME,
                KEY_FTP_SERVER_PORT,
                KEY_FILE_PATH,
                KEY_FTP_USER_NAME,
                KEY_FTP_PASSWORD,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                getFTPModeStr(),
                getFTPServerIPAddressDomainNameStr(),
                getFTPServerPortStr(),
                getFilePathStr(),
                getFTPUserNameStr(),
                getFTPPasswordStr(),
                null,
                null
        };
    }

    @Override
    public boolean checkParams(String[] params) {
        // The server (params[3]) may be up to 128 characters and the port (params[4]) must be
        // 1–65535. The path (params[5]) may be up to 59 characters or empty, the user (params[6])
        // and password (params[7]) up to 32 each, and the mode must be 0–3.
        boolean baseCheck = super.checkParams(params)
                && (params[2].length() == 1 || params[2].isEmpty())
                && params[3].length() <= 128
                && params[4].length() <= 5
                && ((params[5].length() >= 1 && params[5].length() <= 59) || params[5].isEmpty())
                && params[6].length() <= 32
                && params[7].length() <= 32
                && MatcherUtil.matcherArr(Arrays.asList(0, 1, 2, 3), params[2])
                && MatcherUtil.matchesRangeDEC(params[4], 1, 65535);

        if (!baseCheck) return false;

        // '$' is not allowed in the server address, file path, user name or password
        return !params[3].contains("$") &&
                !params[5].contains("$") &&
                !params[6].contains("$") &&
                !params[7].contains("$");
    }

    public static String getFTPModeStr() {
        // The default "0" is FTPMode.DISABLE.
        return TrackAirProMMKV.instance().get(KEY_FTP_MODE, "0");
    }

    public static String getFTPServerIPAddressDomainNameStr() {
        // The default is empty, so no server is set until one is stored.
        return TrackAirProMMKV.instance().get(KEY_FTP_SERVER_IP_ADDRESS_DOMAIN_NAME, "");
    }

    public static String getFTPServerPortStr() {
        // The default 21 is inside the 1–65535 range that checkParams enforces for the port.
        return TrackAirProMMKV.instance().get(KEY_FTP_SERVER_PORT, "21");
    }

    public static String getFilePathStr() {
        return TrackAirProMMKV.instance().get(KEY_FILE_PATH, "ralravex");
    }

    public static String getFTPUserNameStr() {
        return TrackAirProMMKV.instance().get(KEY_FTP_USER_NAME, "");
    }

    public static String getFTPPasswordStr() {
        return TrackAirProMMKV.instance().get(KEY_FTP_PASSWORD, "");
    }

    /**
     * SOURCE retention drops the annotation at compile time, but its String constants stay usable
     * as AT_FTP.FTPMode values. They match the 0–3 range that checkParams allows for the mode.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FTPMode {
        public static final String DISABLE = "0";
        public static final String FTP = "1";
        public static final String FTPS = "2";
        public static final String FTPES = "3";
    }
}

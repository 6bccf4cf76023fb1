/*
 * Holds the server connection settings: address or domain name, a port that may be given as
 * "main|local", transmission and connection modes, stay time, connection times and a randomness
 * flag, all kept in TrackAirProMMKV. getParamsKeys and encodeParams return eleven-slot arrays
 * aligned slot for slot, with these seven values in slots 2 to 8. checkParams validates an
 * incoming array, including whether a requested local port is already in use. decodeParams
 * reconnects or resets the disconnect manager depending on what changed, and the static helpers
 * parse the stored strings.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirDisconnectManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AT_BSS extends BaseAT {

    /**
     * Connection-mode codes; checkParams accepts exactly 0, 2 and 10 for params[6].
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionMode {
        String AUTO = "0";
        String ALWAYS_ONLINE = "2";
        String OFFLINE = "10";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TransmissionMode {
        String TCP = "0";
        String UDP = "1";
    }

    private static final String KEY_IP_ADDRESS_DOMAIN_NAME = "KEY_TRACK_AIR_PRO_BSS_IP_ADDRESS_DOMAIN_NAME";
    private static final String KEY_PORT = "KEY_TRACK_AIR_PRO_BSS_PORT";
    private static final String KEY_TRANSMISSION_MODE = "KEY_TRACK_AIR_PRO_BSS_TRANSMISSION_MODE";
    private static final String KEY_CONNECTION_MODE = "KEY_TRACK_AIR_PRO_BSS_CONNECTION_MODE";
    private static final String KEY_STAY_TIME = "KEY_TRACK_AIR_PRO_BSS_STAY_TIME";
    private static final String KEY_CONNECTION_TIME = "KEY_TRACK_AIR_PRO_BSS_CONNECTION_TIME";
    private static final String KEY_CONNECTION_TIME_RANDOMNESS = "KEY_TRACK_AIR_PRO_BSS_CONNECTION_TIME_RANDOMNESS";

    @Override
    public String[] getParamsKeys() {
        return new String[]{
                null,
                null,
                KEY_IP_ADDRESS_DOMAIN_NAME,
                KEY_PORT,
                KEY_TRANSMISSION_MODE,
                KEY_CONNECTION_MODE,
                KEY_STAY_TIME,
                KEY_CONNECTION_TIME,
                KEY_CONNECTION_TIME_RANDOMNESS,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                null,
                null,
                getIPAddressDomainNameStr(),
                getPortStr(),
                getTransmissionModeStr(),
                getConnectionModeStr(),
                getStayTimeStr(),
                getConnectionTimeStr(),
                getConnectionTimeRandomnessStr(),
                null,
                null
        };
    }

    /**
     * Returns an immutable one-element list holding an empty string.
     */
    @Override
    public List<Object> getMultipleEncodeParamForGTC() {
        return Collections.singletonList((Object) "");
    }

    @Override
    public boolean checkParams(String[] params) {
        // The port and connection-time slots are read before super.checkParams runs, so indexes 4
        // and 8 must already hold non-null strings when this is called.
        String portParam = params[4];
        String connectionTimeParam = params[8];

        if (portInvalid(portParam)) {
            return false;
        }
        if (connectionTimeInvalid(connectionTimeParam)) {
            return false;
        }

        // params[5] and params[9] are empty or one of 0 and 1, params[6] is one of 0, 2 and 10,
        // and params[7] is in 0 to 3600. params[3] may hold up to 128 characters and params[8] up
        // to 14.
        boolean valid = super.checkParams(params)
                && params[3].length() <= 128
                && params[4].length() <= 11
                && (params[5].length() == 1 || params[5].isEmpty())
                && params[6].length() <= 2
                && params[7].length() <= 4
                && params[8].length() <= 14
                && (params[9].length() == 1 || params[9].isEmpty())
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[5])
                && MatcherUtil.matcherArr(Arrays.asList(0, 2, 10), params[6])
                && MatcherUtil.matchesRangeDEC(params[7], 0, 3600)
                && MatcherUtil.matcherArr(Arrays.asList(0, 1), params[9]);
        if (!valid) {
            return false;
        }
        // Only a "main|local" port string yields a local port. If that local port is all digits
        // and NetworkUtils reports it in use, nackReason is set to 2 before rejecting. A
        // non-numeric local part rejects without setting it. For "30059|5000" port 5000 is
        // checked; for a plain "30059" this step is skipped.
        String localPort = parseLocalPort(portParam);
        if (localPort != null) {
            if (TextUtils.isDigitsOnly(localPort) && NetworkUtils.isPortInUse(Integer.parseInt(localPort))) {
                nackReason = 2;
                return false;
            }
            valid = TextUtils.isDigitsOnly(localPort);
        }
        return valid;
    }

    @Override
    public void decodeParams() {
        // A change in any of params 3 to 6 starts a new connection on a worker thread, and a
        // change in param 7 resets the disconnect manager; both can happen in one call.
        if (isParamsChanged(3, 4, 5, 6)) {
            TrackAirConnectionManager.getInstance().startConnectInWorkerThread();
        }
        if (isParamChanged(7)) {
            TrackAirDisconnectManager.getInstance().reset();
        }
    }

    /**
     * An empty value counts as valid, and a one-character value is valid only as "0". A value
     * containing "|" fails at the first segment that does not pass DateTimeUtil.isHHMMValid. Any
     * other value must pass isHHMMValid as a whole.
     */
    public static boolean connectionTimeInvalid(String connectionTimeParam) {
        if (connectionTimeParam.isEmpty()) {
            return false;
        }
        if (connectionTimeParam.length() == 1) {
            return !connectionTimeParam.equals("0");
        } else if (connectionTimeParam.contains("|")) {
            String[] split = connectionTimeParam.split("\\|");
            for (String time : split) {
                if (!DateTimeUtil.isHHMMValid(time)) {
                    return true;
                }
            }
        } else {
            return !DateTimeUtil.isHHMMValid(connectionTimeParam);
        }
        return false;
    }

    /**
     * Empty counts as valid. A "main|local" value must split into exactly two parts, with the main
     * port in 1 to 65535 and the local port in 1024 to 65535, so "30059|80" and "1|2|3" fail. A
     * trailing "|", as in "30059|", splits into one part and fails. A single value must be in 1 to
     * 65535.
     */
    public static boolean portInvalid(String portParam) {
        if (portParam.isEmpty()) {
            return false;
        }
        if (portParam.contains("|")) {
            String[] split = portParam.split("\\|");
            if (split.length != 2) {
                return true;
            }
            if (!MatcherUtil.matchesRangeDEC(split[0], 1, 65535)) {
                return true;
            }
            return !MatcherUtil.matchesRangeDEC(split[1], 1024, 65535);
        } else {
            return !MatcherUtil.matchesRangeDEC(portParam, 1, 65535);
        }
    }

    public static String getIPAddressDomainNameStr() {
        return TrackAirProMMKV.instance().get(KEY_IP_ADDRESS_DOMAIN_NAME, "");
    }

    public static String getPortStr() {
        return TrackAirProMMKV.instance().get(KEY_PORT, "30059");
    }

    public static String getTransmissionModeStr() {
        return TrackAirProMMKV.instance().get(KEY_TRANSMISSION_MODE, TransmissionMode.TCP);
    }

    public static String getConnectionModeStr() {
        return TrackAirProMMKV.instance().get(KEY_CONNECTION_MODE, ConnectionMode.AUTO);
    }

    public static String getStayTimeStr() {
        return TrackAirProMMKV.instance().get(KEY_STAY_TIME, "10");
    }

    public static String getConnectionTimeStr() {
        return TrackAirProMMKV.instance().get(KEY_CONNECTION_TIME, "0");
    }

    public static String getConnectionTimeRandomnessStr() {
        return TrackAirProMMKV.instance().get(KEY_CONNECTION_TIME_RANDOMNESS, "0");
    }

    /**
     * True only when the stored flag is exactly "1"; the default "0" gives false.
     */
    public static boolean isConnectionTimeRandomness() {
        return "1".equals(getConnectionTimeRandomnessStr());
    }

    public static String getLocalPort() {
        return parseLocalPort(getPortStr());
    }

    /**
     * Parses the part before the first "|", or the whole string, with NumberUtils.parseInt.
     */
    public static int parseMainPort(String portParam) {
        if (portParam.contains("|")) {
            String[] split = portParam.split("\\|");
            return NumberUtils.parseInt(split[0]);
        } else {
            return NumberUtils.parseInt(portParam);
        }
    }

    /**
     * Returns the text after the last "|", or null when there is none; "30059|5000" gives "5000".
     */
    public static String parseLocalPort(String portParam) {
        if (portParam.contains("|")) {
            String[] split = portParam.split("\\|");
            return split[split.length - 1];
        }
        return null;
    }

    public static short getStayTime() {
        return NumberUtils.parseShort(getStayTimeStr());
    }

    /**
     * Returns null when the address or the port is empty. Otherwise it holds the address, the main
     * port and the local port, which is null without a "|". A stored port of "30059|5000" gives
     * (address, 30059, 5000).
     */
    public static Triple<String, Integer, Integer> getMainServer() {
        String domainName = getIPAddressDomainNameStr();
        String portStr = getPortStr();
        if (TextUtils.isEmpty(domainName) || TextUtils.isEmpty(portStr)) {
            return null;
        }
        String localPort = parseLocalPort(portStr);
        return new Triple<>(domainName, parseMainPort(portStr), localPort != null ? NumberUtils.parseInt(localPort) : null);
    }

    /**
     * Returns null for "0". With "|", only segments passing isHHMMValid are kept, so the list can
     * come back empty. A single value goes to getRandomnessTime without that check. Each entry
     * comes from getRandomnessTime with the arguments 0, 0 and 30 and the randomness flag.
     */
    public static List<Pair<Byte, Byte>> getConnectionTime() {
        String connectionTimeStr = getConnectionTimeStr();
        if ("0".equals(connectionTimeStr)) {
            return null;
        } else if (connectionTimeStr.contains("|")) {
            String[] split = connectionTimeStr.split("\\|");
            List<Pair<Byte, Byte>> list = new ArrayList<>(split.length);
            for (String time : split) {
                if (DateTimeUtil.isHHMMValid(time)) {
                    list.add(DateTimeUtil.getRandomnessTime(time, 0, 0, 30, isConnectionTimeRandomness()));
                }
            }
            return list;
        } else {
            Pair<Byte, Byte> t = DateTimeUtil.getRandomnessTime(connectionTimeStr, 0, 0, 30, isConnectionTimeRandomness());
            return Collections.singletonList(t);
        }
    }
}

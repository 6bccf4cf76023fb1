/*
 * Handles QLCANRSP response lines from the CAN device and turns each into a callback on
 * CAN100Communication. A response needs flag 00 in params[0], and params[1] is the command.
 * Commands are checked in a fixed order: CAR subcommands for setting, reading and searching the
 * car model, then a VERSION/SN line, then REBOOT, @FLASH, and the START and UPGRADE steps of @FRM
 * and @CFG. OkErrResponseParse reads OK or ERR results in two layouts, and its listener classes
 * route each layout to the matching callback. Anything unmatched is logged as a wrong command.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageQLCANRSP extends BaseMessageCAN {
    private static final String TAG = "MessageQLCANRSP";
    private static final String CAR = "CAR";
    private static final String SET = "SET";
    private static final String ACTIVE = "ACTIVE";
    private static final String SEARCH = "SEARCH";
    /**
     * The colon forms mark a subcommand that carries its result inline, such as SET:OK, as opposed
     * to a bare SET whose value sits in the next field.
     */
    private static final String SET_ = SET + ":";
    private static final String ACTIVE_ = ACTIVE + ":";
    private static final String ACTIVE_S = ACTIVE + ":S";
    private static final String ACTIVE_C = ACTIVE + ":C";
    private static final String SEARCH_ = SEARCH + ":";

    public static final String REBOOT = "REBOOT";
    public static final String START = "START";
    public static final String UPGRADE = "UPGRADE";

    private static final String OK = "OK";
    private static final String ERR = "ERR";
    /**
     * ERR# is tested before ERR so that ERR#7 yields the code 7 rather than #7.
     */
    private static final String ERR$ = "ERR#";

    /**
     * Holds the previous parameter array, used only to decide whether to log a response.
     */
    private String[] lastParams;

    @Override
    public void onDataChanged(String[] params) {
        if (!Arrays.equals(params, lastParams)) {
            LoggerUtil.i("0612", TAG, "QLCANRSP=" + source);
        }
        lastParams = params;

        // Any null element aborts the whole response before indexing, so the branches below can
        // call methods on every element.
        for (String s : params) {
            if (s == null) {
                LoggerUtil.e("0612", TAG, "wrong command=" + Arrays.toString(params));
                return;
            }
        }

        String flag = params[0];
        if (!"00".equals(flag)) {
            LoggerUtil.e("0612", TAG, "wrong flag=" + Arrays.toString(params));
            return;
        }

        String command = params[1];

        // CAR needs a subcommand in params[2]. A CAR response with fewer fields skips this block
        // and ends in the wrong-command log.
        if (command.equals(CAR) && params.length >= 3) {
            String subCommand = params[2];
            if (subCommand.startsWith(SET_)) {
                // replace strips the prefix, so SET:ERR#12 becomes ERR#12 and then the error code
                // 12. The response carries no model id, so the last id sent, kept in
                // CAN100Communication.Command, is reported instead.
                String responseOfSet = subCommand.replace(SET_, "");
                if (OK.equals(responseOfSet)) {
                    CAN100Communication.INSTANCE.onSetCarSuccess(CAN100Communication.Command.lastCarModelID);
                } else if (responseOfSet.startsWith(ERR$)) {
                    String errCode = responseOfSet.replace(ERR$, "");
                    CAN100Communication.INSTANCE.onSetCarError(CAN100Communication.Command.lastCarModelID, errCode);
                }
                // A SET: result other than OK or ERR# is dropped silently.
                return;
            }

            // A bare SET carries the confirmed model id in params[3].
            if (subCommand.equals(SET)) {
                if (params.length < 4) {
                    return;
                }
                String carModelId = params[3];
                CAN100Communication.INSTANCE.onSetCarSuccess(getCarModelID(carModelId));
                return;
            }

            // ACTIVE:C and ACTIVE:S are 8 characters long, so substring(8) is the id that follows
            // the prefix. These checks must come before the ACTIVE: check, which would also match
            // them.
            if (subCommand.startsWith(ACTIVE_C)) {
                String carModelId = subCommand.substring(8);
                String carName = params.length >= 4 ? params[3] : "";
                CAN100Communication.INSTANCE.onGetCarIDAndName(carModelId, carName);
                return;
            }

            if (subCommand.startsWith(ACTIVE_S)) {
                String carModelId = subCommand.substring(8);
                String searchResult = params.length >= 4 ? params[3] : "";
                CAN100Communication.INSTANCE.onGetCarID(carModelId);
                CAN100Communication.INSTANCE.onSearchResult(searchResult);
                return;
            }

            // Any other ACTIVE: form reports an empty id and an empty name.
            if (subCommand.startsWith(ACTIVE_)) {
                CAN100Communication.INSTANCE.onGetCarIDAndName("", "");
                return;
            }

            if (subCommand.equals(ACTIVE)) {
                if (params.length < 4) {
                    return;
                }
                // A bare ACTIVE puts the id in params[3] and an optional name in params[4].
                String carModelId = getCarModelID(params[3]);
                String carName = params.length >= 5 ? params[4] : "";
                CAN100Communication.INSTANCE.onGetCarIDAndName(carModelId, carName);
                return;
            }

            if (subCommand.startsWith(SEARCH_)) {
                String searchResult = subCommand.replace(SEARCH_, "");
                CAN100Communication.INSTANCE.onSearchResult(searchResult);
                return;
            }

            // Unknown CAR subcommands end here without logging.
            return;
        }

        //"VERSION ###### SN#######",
        Pattern pattern = Pattern.compile("VERSION (.*?) SN(.*?)\r\n");
        // Appending CRLF gives the lazy SN group an end to stop at, so for VERSION 1.2 SN0042 the
        // two groups are 1.2 and 0042.
        Matcher matcher = pattern.matcher(command + "\r\n");
        if (matcher.find()) {
            int cnt = matcher.groupCount();
            if (cnt == 2) {
                String version = matcher.group(1);
                String sn = matcher.group(2);
                CAN100Communication.INSTANCE.onGetCarVerAndSN(version, sn);
                return;
            }
        }

        // reboot
        if (OkErrResponseParse.parse(command, REBOOT, null, params, new CommandParseListener() {
            @Override
            public void onCommandOk() {
                CAN100Communication.INSTANCE.onRebootOK();
            }

            @Override
            public void onCommandErr(String errCode) {
                CAN100Communication.INSTANCE.onRebootErr(errCode);
            }
        })) {
            // This is reached for either layout. The status layout hits the listener's empty
            // default callbacks but still counts as handled.
            LoggerUtil.w("0612", TAG, "reboot=" + Arrays.toString(params));
            return;
        }

        // flash
        if (command.startsWith("@FLASH")) {
            // @FLASH responses are accepted with no callback and no log.
            return;
        }

        // A bare @FRM:OK or @FRM:ERR is consumed by this START call through the shared
        // FRMParseListener command callbacks. The UPGRADE call below therefore only sees status
        // layouts whose params[2] starts with UPGRADE:.
        if (OkErrResponseParse.parse(command, "@FRM", START, params, new FRMParseListener() {
            @Override
            public void onStatusOk() {
                CAN100Communication.INSTANCE.onFrameStartOK();
            }

            @Override
            public void onStatusErr(String errCode) {
                CAN100Communication.INSTANCE.onFrameStartErr(errCode);
            }
        })) {
            return;
        }

        if (OkErrResponseParse.parse(command, "@FRM", UPGRADE, params, new FRMParseListener() {
            @Override
            public void onStatusOk() {
                CAN100Communication.INSTANCE.onFrameUpgradeOK();
            }

            @Override
            public void onStatusErr(String errCode) {
                CAN100Communication.INSTANCE.onFrameUpgradeErr(errCode);
            }
        })) {
            return;
        }

        if (OkErrResponseParse.parse(command, "@CFG", START, params, new CFGParseListener() {
            @Override
            public void onStatusOk() {
                CAN100Communication.INSTANCE.onConfigStartOK();
            }

            @Override
            public void onStatusErr(String errCode) {
                CAN100Communication.INSTANCE.onConfigStartErr(errCode);
            }
        })) {
            return;
        }

        if (OkErrResponseParse.parse(command, "@CFG", UPGRADE, params, new CFGParseListener() {
            @Override
            public void onStatusOk() {
                CAN100Communication.INSTANCE.onConfigUpgradeOK();
            }

            @Override
            public void onStatusErr(String errCode) {
                CAN100Communication.INSTANCE.onConfigUpgradeErr(errCode);
            }
        })) {
            return;
        }

        // Reached when no parser recognized the command, including result words other than OK or
        // ERR.
        LoggerUtil.e("0612", TAG, "wrong command=" + Arrays.toString(params));
    }

    /**
     * Returns the first run of digits in the string, for example 42 from ab42c7, or an empty
     * string when there is none.
     */
    private static String getCarModelID(String str) {
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return matcher.group();
        } else {
            LoggerUtil.e("0612", TAG, "wrong car model id=" + str);
            return "";
        }
    }

    private static class OkErrResponseParse {
        public static boolean parse(String srcCommand, String targetCommand, String targetStatus, String[] params, CommandParseListener listener) {
            // A null status becomes an empty string, which makes the status prefix a lone colon.
            if (targetStatus == null) {
                targetStatus = "";
            }
            String cmdPreStr = targetCommand + ":";
            if (srcCommand.startsWith(cmdPreStr)) {
                String statusStr = srcCommand.replace(cmdPreStr, "");
                if (OK.equals(statusStr)) {
                    listener.onCommandOk();
                    return true;
                } else {
                    if (statusStr.startsWith(ERR$)) {
                        String errCode = statusStr.replace(ERR$, "");
                        listener.onCommandErr(errCode);
                        return true;
                    } else if (statusStr.startsWith(ERR)) {
                        String errCode = statusStr.replace(ERR, "");
                        listener.onCommandErr(errCode);
                        return true;
                    }
                    return false;
                }
            } else if (srcCommand.equals(targetCommand) && params.length >= 3) {
                String subCommand = params[2];
                String statusPreStr = targetStatus + ":";
                if (subCommand.startsWith(statusPreStr)) {
                    String statusStr = subCommand.replace(statusPreStr, "");
                    if (OK.equals(statusStr)) {
                        listener.onStatusOk();
                        return true;
                    } else {
                        if (statusStr.startsWith(ERR$)) {
                            String errCode = statusStr.replace(ERR$, "");
                            listener.onStatusErr(errCode);
                            return true;
                        } else if (statusStr.startsWith(ERR)) {
                            String errCode = statusStr.replace(ERR, "");
                            listener.onStatusErr(errCode);
                            return true;
                        }
                        return false;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Every callback defaults to doing nothing, so a listener overrides only the layouts it
     * handles.
     */
    private interface CommandParseListener {
        default void onCommandOk() {

        }

        default void onCommandErr(String errCode) {

        }

        default void onStatusOk() {

        }

        default void onStatusErr(String errCode) {

        }

    }

    private static abstract class CFGParseListener implements CommandParseListener {
        @Override
        public void onCommandOk() {
            CAN100Communication.INSTANCE.onConfigOK();
        }

        @Override
        public void onCommandErr(String errCode) {
            CAN100Communication.INSTANCE.onConfigErr(errCode);
        }
    }

    private static abstract class FRMParseListener implements CommandParseListener {
        @Override
        public void onCommandOk() {
            CAN100Communication.INSTANCE.onFrameOK();
        }

        @Override
        public void onCommandErr(String errCode) {
            CAN100Communication.INSTANCE.onFrameErr(errCode);
        }
    }
}

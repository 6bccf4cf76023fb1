/*
 * Parses, validates and stores accessory firmware or configuration update requests, and starts or
 * cancels the update they describe. A request is first checked by checkParams, then handled by
 * decodeParams, which uses one UpdateAccessoryManager shared by every instance and created on
 * first use. Before an update starts, isCANBUSError can refuse it and send an error reply through
 * the manager. The static getters read the stored values from TrackAirMMKV, falling back to
 * defaults when a key was never stored.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.CAN100Communication;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.update.CANUpdateTask;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.update.CFUCode;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateAccessoryManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * Accessory Firmware Update By FTP/HTTP
 */


public class MessageCFU extends BaseAtMessage {
    private final static String TAG = "MessageCFU";
    private static final String KEY_RETRY_TIMES = "AT+GTCFURETRY_TIMES";
    private static final String KEY_TIMEOUT = "AT+GTCFUTIMEOUT";
    private static final String KEY_PROTOCOL_TYPE = "AT+GTCFUPROTOCOL_TYPE"; //0:FTP 2:HTTP
    private static final String KEY_SERVER_USER_NAME = "AT+GTCFUSERVER_USER_NAME";
    private static final String KEY_SERVER_PASSWORD = "AT+GTCFUSERVER_PASSWORD";
    private static final String KEY_SERVER_URL = "AT+GTCFUSERVER_URL";
    private static final String KEY_UPDATE_TYPE = "AT+GTCFUUPDATE_TYPE"; //0:Firmware 1:Configure
    private static final String KEY_CANCEL = "AT+GTCFUCANCEL"; //0:no cancel 1:cancel update

    /**
     * Static and created lazily inside decodeParams under the class lock, so getManager returns
     * null until the first request has been decoded.
     */
    private static UpdateAccessoryManager manager;

    /**
     * The last two positions have no storage key; encodeParams returns null at the same positions
     * so both arrays keep the same length.
     */
    @Override
    public String[] getParamsKeys() {
        return new String[]{
                KEY_RETRY_TIMES,
                KEY_TIMEOUT,
                KEY_PROTOCOL_TYPE,
                KEY_SERVER_USER_NAME,
                KEY_SERVER_PASSWORD,
                KEY_SERVER_URL,
                KEY_UPDATE_TYPE,
                KEY_CANCEL,
                null,
                null
        };
    }

    @Override
    public String[] encodeParams() {
        return new String[]{
                getRetryTimesStr(),
                getTimeoutStr(),
                getProtocolTypeStr(),
                getServerUserNameStr(),
                getServerPasswordStr(),
                getServerURLStr(),
                getUpdateTypeStr(),
                getCancelStr(),
                null,
                null
        };
    }

    /**
     * The checked values sit one index after their key in getParamsKeys: params[1] is checked
     * against KEY_RETRY_TIMES's rules (one digit, 0..3) and params[8] against KEY_CANCEL's (0 or
     * 1). An empty value passes the length checks, but it passes overall only if the MatcherUtil
     * range check also accepts it. A URL such as an FTP or HTTP address of up to 100 characters is
     * required, because an empty string fails both URL tests.
     */
    @Override
    public boolean checkParams(String[] params) {
        String serverUrl = params[6];
        return super.checkParams(params)
                && (params[1].length() == 1 || params[1].isEmpty())
                && (params[2].length() == 2 || params[2].isEmpty())
                && (params[3].length() == 1 || params[3].isEmpty())
                && params[4].length() <= 6
                && params[5].length() <= 6
                && serverUrl.length() <= 100
                && (params[7].length() == 1 || params[7].isEmpty())
                && params[8].length() <= 1
                && MatcherUtil.matchesRange0_3(params[1])
                && MatcherUtil.matchesRangeDEC(params[2], 10, 30)
                && MatcherUtil.matcherArr(Arrays.asList(0, 2), params[3])
                && params[4].matches("[a-zA-Z0-9\\-_]{0,6}")
                && params[5].matches("[a-zA-Z0-9\\-_]{0,6}")
                && MatcherUtil.matchesRange0_1(params[7])
                && MatcherUtil.matchesRange0_1(params[8])
                && (Utils.isFtpUrl(serverUrl) || Utils.isHttpUrl(serverUrl))
                ;
    }

    public static UpdateAccessoryManager getManager() {
        return manager;
    }

    @Override
    public void decodeParams(String[] params) {
        String updateTypeS = params[7];
        // An empty cancel field counts as a normal update request, so only an explicit value other
        // than "0" cancels.
        boolean update = "0".equals(params[8]) || "".equals(params[8]);
        LoggerUtil.f("05", "QmsUPD.At", "cur protocol type=" + protocolType + ", update=" + update);
        // The lock makes sure only one manager is created, and it keeps the busy check and the
        // start of an update from interleaving with another request.
        synchronized (MessageCFU.class) {
            if (null == manager) {
                manager = new UpdateAccessoryManager(ProtocolControl.get(IProtocolConfig.CFU.class), new CFUCode(), new CANUpdateTask());
            }

            if (!update) {
                //cancel
                manager.setCurProtocolType(protocolType);
                // A running download is cancelled through the backend path, and any other state
                // goes through cancelUpdate. The protocol type is set first so that the
                // cancellation uses the current protocol.
                if (manager.isDownloading()) {
                    LoggerUtil.f("05", "QmsUPD.At", "Current status=" + (int) manager.getUpdateStatus());
                    manager.cancelUpdateByBackendServer();
                } else {
                    manager.cancelUpdate();
                }
                return;
            }

            // params[7] holds the update type, 0 or 1 after checkParams, matching
            // UpdateType.FIRMWARE and UpdateType.CONFIG.
            byte updateType = NumberUtils.parseByte(updateTypeS);

            // A request that arrives while busy only gets a processing reply for the requested
            // type. The running update keeps its update type and protocol type, because
            // setUpdateType and setCurProtocolType come after this check.
            if (manager.isUpdating()) {
                LoggerUtil.f("05", "QmsUPD.At", "updating");
                manager.send(manager.getUpdateAccessoryCode().processing(updateType)); //Duplicate update
                return;
            }
            manager.setUpdateType(updateType);
            manager.setCurProtocolType(protocolType);
            // The update type and protocol type are set before this check, so an error reply from
            // isCANBUSError already carries the requested type.
            if (isCANBUSError(updateType, manager)) return;
            manager.update(updateType);
        }
    }

    /**
     * Returns true and sends an error reply with update status 1 when the CAN link cannot take an
     * update, and returns false when the update may go on. The first test short-circuits, so
     * queryVersionAndSN is not called when the serial-port case already fails. The manager's code
     * object must be a CFUCode, as it is for the manager built in decodeParams.
     */
    public static boolean isCANBUSError(byte updateType, UpdateAccessoryManager manager) {
        CFUCode updateAccessoryCode;
        // Fails when the CAN device is on the serial port, the communication type is not BLE, and
        // the working mode is not "12".
        if (CAN100Communication.INSTANCE.isConnectedBySerialPort() && !MessageCAN.isCommunicationTypeBLE()
                && !"12".equals(MessageURT.getWorkingModeStr())) {
            updateAccessoryCode = (CFUCode) manager.getUpdateAccessoryCode();
            manager.setUpdateStatus((byte) 1);
            manager.send(updateAccessoryCode.baudRateError(updateType));
            return true;
        }
        if (!CAN100Communication.Command.queryVersionAndSN()) {
            updateAccessoryCode = (CFUCode) manager.getUpdateAccessoryCode();
            manager.setUpdateStatus((byte) 1);
            manager.send(updateAccessoryCode.responseAbnormal(updateType));
            return true;
        }
        return false;
    }

    /**
     * Source retention only: the constants are plain bytes at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UpdateType {
        byte FIRMWARE = 0;
        byte CONFIG = 1;
    }

    ////////
    ///// Get Param
    ///////

    public static String getRetryTimesStr() {
        return TrackAirMMKV.instance().get(KEY_RETRY_TIMES, "0");
    }

    public static String getTimeoutStr() {
        // The default of "10" is the lowest value that checkParams allows for this field, which is
        // 10 to 30.
        return TrackAirMMKV.instance().get(KEY_TIMEOUT, "10");
    }

    public static String getProtocolTypeStr() {
        return TrackAirMMKV.instance().get(KEY_PROTOCOL_TYPE, "0");
    }

    public static String getServerUserNameStr() {
        return TrackAirMMKV.instance().get(KEY_SERVER_USER_NAME, "");
    }

    public static String getServerPasswordStr() {
        return TrackAirMMKV.instance().get(KEY_SERVER_PASSWORD, "");
    }

    public static String getServerURLStr() {
        return TrackAirMMKV.instance().get(KEY_SERVER_URL, "");
    }

    public static String getUpdateTypeStr() {
        return TrackAirMMKV.instance().get(KEY_UPDATE_TYPE, "0");
    }

    public static String getCancelStr() {
        return TrackAirMMKV.instance().get(KEY_CANCEL, "0");
    }

}

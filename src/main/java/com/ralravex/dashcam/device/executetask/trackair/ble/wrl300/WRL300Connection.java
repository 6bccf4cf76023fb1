/*
 * Drives one relay sensor over BLE with text commands. The constructor and refreshParams load the
 * per-MAC password, notification flag and read interval from the BAS protocol config, and on
 * connection-state code 1000 a password auth is written. Each notification is decoded as text and
 * routed by onResponse into onSet or onGet, which chain the next command: a successful auth leads
 * to a password change when pwd and newPwd differ, otherwise to a state query. Relay state lives
 * in relayState, seeded from the advertised device info, and changes or failures are reported as
 * BAA events through sendBAA unless notification is off.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.wrl300;

import android.bluetooth.BluetoothDevice;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseBleConnection;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBAA;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class WRL300Connection extends BaseBleConnection<WRL300DeviceInfo> {

    private static final String TAG = "WRL300Connection";

    /**
     * Values of the second response field; handlers compare only against the success code, so any
     * other value counts as failure.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
        String COMMAND_EXECUTED_SUCCESSFUL = "0";
        String OPERATION_NOT_ALLOWED = "1";
        String INVALID_PARAMETER = "2";
    }

    private static final String UUID_WRITE = "00002e21-0000-1000-8000-00805f9b34fb";
    private static final String UUID_NOTIFY = "00002e22-0000-1000-8000-00805f9b34fb";

    /**
     * Both response prefixes are five characters, which is why onResponse cuts the body at index
     * 5.
     */
    private static final String SET_START = "@SET:";
    private static final String GET_START = "@GET:";

    /**
     * Last known relay output: seeded from the device info on each connection state change,
     * updated from state replies, and copied into every BAA alarm.
     */
    public volatile int relayState = 0;
    /**
     * Null when the config has no entry for this MAC; every reader checks for null before use.
     */
    private volatile MessageBAS.RelaySensorParams relaySensorParams;

    public WRL300Connection(BluetoothDevice device, WRL300DeviceInfo deviceInfo) {
        super(device, deviceInfo);
        relaySensorParams = ProtocolControl.get(IProtocolConfig.BAS.class).getRelaySensorParams(device.getAddress());
    }

    @Override
    public String getWriteUUID() {
        return UUID_WRITE;
    }

    /**
     * Snapshots the old passwords before reloading so the comparison can tell which one changed. A
     * changed pwd takes priority and triggers a fresh auth, whose success sends the change if
     * newPwd still differs. Nothing is written while disconnected, and the return value only says
     * whether params exist for this device.
     */
    @Override
    public boolean paramsChanged() {
        String pwd = null;
        String newPwd = null;
        if (relaySensorParams != null) {
            pwd = relaySensorParams.pwd;
            newPwd = relaySensorParams.newPwd;
        }
        refreshParams();
        if (relaySensorParams != null && isConnected()) {
            if (!Objects.equals(pwd, relaySensorParams.pwd)) {
                write(Setter.pwdAuth(relaySensorParams.pwd));
            } else if (!Objects.equals(newPwd, relaySensorParams.newPwd)) {
                write(Setter.changePwd(relaySensorParams.newPwd));
            }
        }
        return relaySensorParams != null;
    }

    private void refreshParams() {
        relaySensorParams = ProtocolControl.get(IProtocolConfig.BAS.class).getRelaySensorParams(
                getBluetoothDevice().getAddress());
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status) {
        super.onConnectionStateChange(device, status);
        // Re-seeds from the last advertised value so a later state reply is compared against it.
        relayState = getDeviceInfo().getRelayOutputState();
        // 状态 1000 时发起密码认证
        if (status == 1000) {
            if (relaySensorParams == null) {
                LoggerUtil.e("0611", TAG, "relaySensorParams is null");
                return;
            }
            write(Setter.pwdAuth(relaySensorParams.pwd));
        }
    }

    @Override
    public void onConnectFailed(BluetoothDevice device) {
        // Result code 1 marks a failed connection in the BAA report.
        sendBAA(1);
    }

    @Override
    public List<String> getNotifyUUIDs() {
        return Collections.singletonList(UUID_NOTIFY);
    }

    @Override
    public Boolean onDataReceiver(BluetoothDevice device, byte[] data) {
        // Bytes are decoded with the platform default charset, and the method returns true for
        // every packet.
        onResponse(new String(data));
        return true;
    }

    /**
     * Ignored while disconnected; onSet answers a successful reply with a state query, so the new
     * output gets reported.
     */
    public void enabled(boolean isEnabled) {
        if (!isConnected()) {
            return;
        }
        if (isEnabled) {
            write(Setter.enable());
        } else {
            write(Setter.disable());
        }
    }

    @Override
    public int getReadInterval() {
        // Zero when no params are configured.
        return relaySensorParams != null ? relaySensorParams.readInterval : 0;
    }

    @Override
    public List<String> getProtocolStartAndEnd() {
        return Arrays.asList("@", "#");
    }

    @Override
    public void onReadInterval() {
        // Periodic poll whose reply updates relayState in onGet.
        write(Getter.getState());
    }

    /**
     * relayConfigResult codes used here: 0 password changed, 1 connect failed, 2 auth rejected, 3
     * password change rejected, 4 enable or disable rejected, Integer.MIN_VALUE a plain state
     * change. The report is skipped only when params exist and notification is false, so a missing
     * config still reports.
     */
    private void sendBAA(int relayConfigResult) {
        if (relaySensorParams != null && !relaySensorParams.notification) {
            return;
        }
        ProtocolControl.INSTANCE.REPORT.sendBAAByBAS(getBluetoothDevice().getAddress(),
                getStatus(), 21, getAlarmInfo(relayConfigResult));
    }

    private void sendBAA() {
        sendBAA(Integer.MIN_VALUE);
    }

    private RespEventBAA.AlarmInfo getAlarmInfo(int relayConfigResult) {
        RespEventBAA.AlarmInfo alarmInfo = new RespEventBAA.AlarmInfo();
        alarmInfo.relayState = relayState;
        alarmInfo.relayConfigResult = relayConfigResult;
        return alarmInfo;
    }

    private void onResponse(String response) {
        if (response.length() < 9) {
            LoggerUtil.e("0611", TAG, "length error");
            return;
        }
        String[] params = null;
        boolean setMode = false;
        if (response.startsWith(SET_START)) {
            setMode = true;
            params = response.substring(5, response.length() - 1).split(",");
        } else if (response.startsWith(GET_START)){
            params = response.substring(5, response.length() - 1).split(",");
        }
        if (params == null || params.length < 2) {
            LoggerUtil.e("0611", TAG, "params error");
            return;
        }
        String commandID = params[0];
        String errorCode = params[1];
        if (setMode) {
            onSet(commandID, errorCode, params);
        } else {
            onGet(commandID, errorCode, params);
        }
    }

    private void onSet(String commandID, String errorCode, String[] params) {
        switch (commandID) {
            case Setter.COMMAND_ID_PWD_AUTH: {
                if (ErrorCode.COMMAND_EXECUTED_SUCCESSFUL.equals(errorCode)) {
                    if (relaySensorParams != null) {
                        // Equal passwords mean no change is needed, so the flow goes straight to
                        // the state query; the break skips that query when a change is sent,
                        // because the change reply sends it.
                        if (!Objects.equals(relaySensorParams.pwd, relaySensorParams.newPwd)) {
                            write(Setter.changePwd(relaySensorParams.newPwd));
                            break;
                        }
                        write(Getter.getState());
                    }
                } else {
                    sendBAA(2);
                }
                break;
            }
            case Setter.COMMAND_ID_CHANGE_PWD: {
                if (ErrorCode.COMMAND_EXECUTED_SUCCESSFUL.equals(errorCode)) {
                    sendBAA(0);
                    LoggerUtil.e("0611", TAG, "changeRelayPwdToNewPwd");
                    // Makes newPwd the stored password in the config, then reloads so this
                    // connection holds what the config now stores.
                    ProtocolControl.get(IProtocolConfig.BAS.class).changeRelayPwdToNewPwd(
                            getBluetoothDevice().getAddress());
                    refreshParams();
                } else {
                    sendBAA(3);
                }
                // Sent after both success and failure so the reported relay state stays current.
                write(Getter.getState());
                break;
            }
            case Setter.COMMAND_ID_DISABLE:
            case Setter.COMMAND_ID_ENABLE: {
                if (ErrorCode.COMMAND_EXECUTED_SUCCESSFUL.equals(errorCode)) {
                    write(Getter.getState());
                } else {
                    sendBAA(4);
                }
                break;
            }
        }
    }

    private void onGet(String commandID, String errorCode, String[] params) {
        switch (commandID) {
            case Getter.COMMAND_ID_GET_STATE: {
                // A state reply needs a third field: "@GET:3,0,1#" splits into 3, 0, 1, so output
                // 1 is parsed, and only a value different from relayState is reported.
                if (ErrorCode.COMMAND_EXECUTED_SUCCESSFUL.equals(errorCode) && params.length >= 3) {
                    int relayOutputState = NumberUtils.parseInt(params[2]);
                    if (relayState != relayOutputState) {
                        relayState = relayOutputState;
                        sendBAA();
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds set commands as AT@SET=<id>,<argument>#, for example pwdAuth("1234") gives
     * "AT@SET=1,1234#"; disable and enable leave the argument after the comma empty. Reply command
     * IDs are matched against these same constants in onSet.
     */
    public static class Setter {

        private static final String PREFIX = "AT@SET=";
        private static final String SUFFIX = "#";

        private static final String COMMAND_ID_PWD_AUTH = "1";
        private static final String COMMAND_ID_CHANGE_PWD = "2";
        private static final String COMMAND_ID_DISABLE = "5";
        private static final String COMMAND_ID_ENABLE = "6";

        public static String pwdAuth(String pwd) {
            return PREFIX + COMMAND_ID_PWD_AUTH + "," + pwd + SUFFIX;
        }

        public static String changePwd(String newPwd) {
            return PREFIX + COMMAND_ID_CHANGE_PWD + "," + newPwd + SUFFIX;
        }

        public static String disable() {
            return PREFIX + COMMAND_ID_DISABLE + "," + SUFFIX;
        }

        public static String enable() {
            return PREFIX + COMMAND_ID_ENABLE + "," + SUFFIX;
        }
    }

    /**
     * Builds argument-free queries, for example getState() gives "AT@GET=3#"; onGet handles only
     * the state reply.
     */
    public static class Getter {

        public static final String PREFIX = "AT@GET=";
        public static final String SUFFIX = "#";

        private static final String COMMAND_ID_GET_PWD = "1";
        private static final String COMMAND_ID_GET_VER = "2";

        private static final String COMMAND_ID_GET_STATE = "3";

        public static String getPwd() {
            return PREFIX + COMMAND_ID_GET_PWD + SUFFIX;
        }

        public static String getVer() {
            return PREFIX + COMMAND_ID_GET_VER + SUFFIX;
        }

        public static String getState() {
            return PREFIX + COMMAND_ID_GET_STATE + SUFFIX;
        }

    }
}

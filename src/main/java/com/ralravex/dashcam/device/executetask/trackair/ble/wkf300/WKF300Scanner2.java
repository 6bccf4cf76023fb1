/*
 * Handles the same filtered frames as WKF300Scanner, but under per-address WKF300Params read from
 * the BID config. Addresses are scanned when any param enables the push button, or when ignition
 * is on, the vehicle is moving and some param has a detection mode other than "0". onStartScan
 * groups the params by detection mode and interval and starts WKF300Interval, or clears it when
 * there are no params or the vehicle is off or stationary. Each accepted frame updates the device
 * info, may send BAA/BTN on a key press, runs a low-voltage check and feeds the interval
 * collector. The frame is then copied into the last-device record used for later comparisons.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.wkf300;

import android.bluetooth.le.ScanResult;

import androidx.collection.ArrayMap;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.dispatch.KeyActionHandler;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerManager;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.ble.BaseScanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.LowVoltageChecker;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID.WKF300Params;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;
import com.ralravex.dashcam.device.executetask.utils.keyfob.AdvertisementDataFactory;
import com.ralravex.dashcam.device.executetask.utils.keyfob.BaseAdvertisementData;
import com.ralravex.dashcam.device.executetask.utils.keyfob.EddystoneUID;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * BID: WKF300按键触发, 支持配置Detection Mode
 */
public class WKF300Scanner2 extends BaseScanner<WKF300DeviceInfo> {
    private static final String TAG = "WKF300Advertising";

    private static final byte DEVICE_STATE_ACTIVATED = 0x01;

    private static final byte EVENT_TYPE_HEARTBEAT_EVENT = 0x00;
    private static final byte EVENT_TYPE_KEY_EVENT = 0x01;

    public static final byte DEV_TYPE_WKF300 = 0x00;
    public static final byte DEV_TYPE_WPB300 = 0x01;

    private static final String SCAN_RECORD_NID = new String(new byte[]{0x00, 0x71, 0x75, 0x65, 0x63, 0x6C, 0x69, 0x6E, 0x6B, 0x00});

    public static final WKF300Scanner2 INSTANCE = new WKF300Scanner2();

    private final IProtocolConfig.BID bid = ProtocolControl.get(IProtocolConfig.BID.class);

    private WKF300Scanner2() {
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOff() {
                // Interval state is cleared whenever ignition turns off, matching the rule in
                // onStartScan that intervals run only while ignition is on.
                WKF300Interval.clear();
            }
        }, false);
    }

    @Override
    public void onBluetoothTurnOff() {
        // 蓝牙关闭, 清空所有缓存
        WKF300Interval.clear();
    }

    @Override
    public void onScanFilterNoChange() {
        // Even with an unchanged filter, the interval setup is recomputed, so changes in ignition
        // or motion state take effect.
        onStartScan();
    }

    @Override
    public void onStartScan() {
        List<WKF300Params> wkf300ParamsList = bid.getAvailableWkf300ParamsList();
        if (CollectionUtils.isEmpty(wkf300ParamsList)) {
            WKF300Interval.clear();
        } else {
            boolean ignitionOn = IgnitionManager.getInstance().isIgnitionOn();
            // Interval timers run only while ignition is on and the vehicle is moving; any other
            // state clears them.
            if (ignitionOn && MotionStateManager.getInstance().isMoving()) {
                ArrayMap<WKF300Interval.IntervalKey, List<WKF300Params>> intervalParamsMap = new ArrayMap<>();
                for (WKF300Params wkf300Params : wkf300ParamsList) {
                    // Params with detection mode "0" are left out of interval grouping entirely.
                    if (!"0".equals(wkf300Params.keyDetectionMode)) {
                        // Params whose keys from (mode, interval) compare equal share one list, so
                        // each distinct pair is handed to WKF300Interval as one group.
                        WKF300Interval.IntervalKey intervalKey = new WKF300Interval.IntervalKey(wkf300Params.keyDetectionMode, wkf300Params.keyDetectionInterval);
                        List<WKF300Params> params = intervalParamsMap.get(intervalKey);
                        if (params == null) {
                            params = new ArrayList<>();
                            intervalParamsMap.put(intervalKey, params);
                        }
                        params.add(wkf300Params);
                    }
                }
                WKF300Interval.start(intervalParamsMap);
            } else {
                WKF300Interval.clear();
            }
        }
    }

    @Override
    public List<String> getDeviceAddress() {
        // Returns null when no param enables the push button and detection mode does not apply; an
        // empty param list also clears interval state.
        List<WKF300Params> wkf300ParamsList = bid.getAvailableWkf300ParamsList();
        if (CollectionUtils.isEmpty(wkf300ParamsList)) {
            WKF300Interval.clear();
            return null;
        }

        // 存在按键检测
        for (WKF300Params wkf300Params : wkf300ParamsList) {
            // One push-button-enabled param is enough to return the MACs of all available params,
            // not only its own.
            if (wkf300Params.isPushBtnEnable()) {
                return getMacList(wkf300ParamsList);
            }
        }
        // 不存在按键检测, 检查Detection Mode
        boolean ignitionOn = IgnitionManager.getInstance().isIgnitionOn();
        if (ignitionOn && MotionStateManager.getInstance().isMoving()) {
            for (WKF300Params wkf300Params : wkf300ParamsList) {
                if (!"0".equals(wkf300Params.keyDetectionMode)) {
                    return getMacList(wkf300ParamsList);
                }
            }
        }
        return null;
    }

    /**
     * Concatenates the MAC lists in param order; a MAC listed in two params appears twice.
     */
    private static List<String> getMacList(List<WKF300Params> wkf300ParamsList) {
        List<String> macList = new ArrayList<>();
        for (WKF300Params wkf300Params : wkf300ParamsList) {
            macList.addAll(wkf300Params.macList);
        }
        return macList;
    }

    @Override
    public Boolean onScanResult(ScanResult result) {
        byte[] data = result.getScanRecord().getBytes();
        String address = result.getDevice().getAddress();
        BaseAdvertisementData adverData = AdvertisementDataFactory.getInstance(data);
        if (adverData instanceof EddystoneUID) {
            EddystoneUID eddystoneUID = (EddystoneUID) adverData;
            if (eddystoneUID.deviceType != WKF300Scanner2.DEV_TYPE_WKF300 && eddystoneUID.deviceType != WKF300Scanner2.DEV_TYPE_WPB300) {
                LoggerUtil.d("0605", TAG, "device type error, address = " + address + " data = " + ByteUtils.byteToHexString(data));
                return false;
            }
            if (!SCAN_RECORD_NID.equals(eddystoneUID.namespace)) {
                LoggerUtil.d("0605", TAG, "NID error, address = " + address + " data = " + ByteUtils.byteToHexString(data));
                return false;
            }
            WKF300DeviceInfo deviceInfo = getDeviceInfo(result.getDevice());
            // RSSI is updated before handling so the interval collector receives the current
            // value.
            deviceInfo.rssi = result.getRssi();
            handleDeviceInfoChange(deviceInfo, result.getDevice().getAddress(), eddystoneUID);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void handleDeviceInfoChange(WKF300DeviceInfo deviceInfo, String address) {
        // Reruns the handling with the frame already stored on the device info instead of a new
        // scan result.
        handleDeviceInfoChange(deviceInfo, address, deviceInfo.getEddystoneUID());
    }

    private void handleDeviceInfoChange(WKF300DeviceInfo deviceInfo, String address, EddystoneUID eddystoneUID) {
        // A null result means this address has no available params, which leads to the cleanup
        // branch below.
        WKF300Params wkf300Params = bid.getAvailableWkf300Params(address);
        if (wkf300Params != null) {
            WKF300DeviceInfo lastDeviceInfo = getLastDeviceInfo(address);
            // Press detection compares against the frame still stored on deviceInfo, so it must
            // run before setEddystoneUID below overwrites it. On the first frame only a key event
            // reports; later, any keyPressCount change reports, for example stored 7 and new 8.
            if (eddystoneUID.activeState == DEVICE_STATE_ACTIVATED && wkf300Params.isPushBtnEnable()) {
                // 按键按下
                if (lastDeviceInfo.getEddystoneUID() == null || deviceInfo.getEddystoneUID() == null) {
                    // 第一次获取到数据
                    if (eddystoneUID.eventType == EVENT_TYPE_KEY_EVENT) {
                        // 第一次出现时, 必须是按键事件才上报
                        sendBAA(wkf300Params, deviceInfo, address, eddystoneUID);
                    }
                } else {
                    // 按键计数变化即上报
                    if (deviceInfo.getEddystoneUID().keyPressCount != eddystoneUID.keyPressCount) {
                        sendBAA(wkf300Params, deviceInfo, address, eddystoneUID);
                    }
                }
            }

            // 低电压报警
            if (wkf300Params.lowVoltage > 0) {
                // The checker is created once, but its threshold and listener are refreshed on
                // every frame, so config changes apply without recreating it.
                if (deviceInfo.lowVoltageChecker == null) {
                    deviceInfo.lowVoltageChecker = new LowVoltageChecker(wkf300Params.lowVoltage, address);
                }
                deviceInfo.lowVoltageChecker.setLowVoltage(wkf300Params.lowVoltage);
                deviceInfo.lowVoltageChecker.setListener(deviceInfo);
                deviceInfo.lowVoltageChecker.checkVoltage(eddystoneUID.batteryVoltage);
            } else {
                // A threshold of zero or less turns low-voltage checking off and frees the
                // checker.
                releaseLowVoltageChecker(deviceInfo);
            }

            // interval 定时策略
            WKF300Interval.collect(new WKF300Interval.IntervalKey(wkf300Params.keyDetectionMode, wkf300Params.keyDetectionInterval)
                    , address, deviceInfo.rssi, eddystoneUID);

            // Stored only after the press, voltage and interval steps, then copied into the last
            // device info that the next frame's first-time check reads.
            deviceInfo.setEddystoneUID(eddystoneUID);
            deviceInfo.cloneTo(lastDeviceInfo);
        } else {
            // 移除interval缓存, 释放LowVoltageChecker
            WKF300Interval.remove(address);
            // Unconfigured addresses also drop their interval cache entry.
            releaseLowVoltageChecker(deviceInfo);
        }
    }

    private static void sendBAA(WKF300Params wkf300Params, WKF300DeviceInfo deviceInfo, String address, EddystoneUID eddystoneUID) {
        // A screen-on request is made on an IO thread for every detected press, whichever of BAA
        // or BTN is enabled; the two triggers are independent.
        RxUtil.runOnIo(s -> ScreenOnOffManager.getInstance().tryScreenOn());
        if (wkf300Params.isTriggerBAA()) {
            LoggerUtil.d("0605", TAG, "sendBAA by wkf300 pushed");
            ProtocolControl.INSTANCE.REPORT.sendBAAByBID(address, 255,
                    deviceInfo.getStatus(), 4, deviceInfo.getAlarmInfo(eddystoneUID));
        }
        if (wkf300Params.isTriggerBTN()) {
            // BTN goes to the registered listener with event code 2 from
            // WKF300Scanner.getBtnIntent and is skipped silently when no listener is set.
            KeyActionHandler.KeyActionListener btnListener = KeyListenerManager.BTN_KEY.getKeyActionListener();
            if (btnListener != null) {
                LoggerUtil.d("0605", TAG, "sendBTN by wkf300 pushed");
                btnListener.onPress(WKF300Scanner.getBtnIntent(address, eddystoneUID));
            }
        }
    }

    private static void releaseLowVoltageChecker(WKF300DeviceInfo deviceInfo) {
        if (deviceInfo.lowVoltageChecker != null) {
            deviceInfo.lowVoltageChecker.release();
        }
        // Always cleared, so the next low-voltage frame creates a fresh checker.
        deviceInfo.lowVoltageChecker = null;
    }
}

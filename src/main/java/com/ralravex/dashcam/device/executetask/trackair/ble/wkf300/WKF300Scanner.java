/*
 * Filters BLE scan results for EddystoneUID frames that carry device type 0x00 or 0x01 and the
 * expected namespace, and turns them into key and report events from a single shared instance.
 * When an activated key-event frame shows a changed press counter for its address, a
 * key-down/key-up broadcast pair goes to KeyListenerReceiver on an IO thread. Unless the config
 * limits detection to button events, heartbeat frames and changed records are reported through
 * sendBTN with event code 0, and low battery with code 1. onStartScan can arm a detection timer
 * that sets isDetectOnce once it expires. After that, getDeviceAddress and onScanResult stop
 * supplying addresses and results until ignition turns on again.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.wkf300;

import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.ralravex.bluetooth.LeScanCallback;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.dispatch.KeyListenerReceiver;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_KEYFOB;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.keyfob.AdvertisementDataFactory;
import com.ralravex.dashcam.device.executetask.utils.keyfob.BaseAdvertisementData;
import com.ralravex.dashcam.device.executetask.utils.keyfob.EddystoneUID;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 按键: WKF300按键触发
 */
public class WKF300Scanner implements LeScanCallback {
    private static final String TAG = "WKF300Advertising";

    private static final byte DEVICE_STATE_ACTIVATED = 0x01;

    private static final byte EVENT_TYPE_HEARTBEAT_EVENT = 0x00;
    private static final byte EVENT_TYPE_KEY_EVENT = 0x01;

    public static final byte DEV_TYPE_WKF300 = 0x00;
    public static final byte DEV_TYPE_WPB300 = 0x01;
    public static final String KEY_ADDRESS = "android.intent.action.RALRAVEX_KEY_ADDRESS";
    public static final String KEY_DEVICE_TYPE = "android.intent.action.RALRAVEX_DEVICE_TYPE";
    public static final String KEY_EVENT_CODE = "android.intent.action.RALRAVEX_EVENT_CODE";
    public static final String KEY_VOLTAGE = "android.intent.action.RALRAVEX_KEY_VOLTAGE";

    private static final String KEY_ACTION = "android.intent.action.RALRAVEX_KEY";

    private static final String SCAN_RECORD_NID = new String(new byte[]{0x00, 0x71, 0x75, 0x65, 0x63, 0x6C, 0x69, 0x6E, 0x6B, 0x00});
    /**
     * Last keyPressCount seen per MAC address, shared statically; it is read and written only
     * inside the synchronized parseData.
     */
    private static final HashMap<String, Integer> sCounterMap = new HashMap<>();

    /**
     * True while a press/release broadcast sequence is running, which takes roughly 1.15 s of
     * sleeps; counter changes arriving meanwhile are stored but not broadcast.
     */
    private static volatile boolean sIsSendingEvent = false;

    public static final WKF300Scanner INSTANCE = new WKF300Scanner();
    /**
     * Raw record of the last accepted frame from any address, so a record differing from the
     * previous device's record also counts as changed.
     */
    private volatile byte[] mLastAdvertisementData;

    private Disposable mDetectDisposable;

    IProtocolConfig.BMK bmk = ProtocolControl.get(IProtocolConfig.BMK.class);
    /**
     * Set when the detection timer fires and cleared only by the ignition-on listener registered
     * in the constructor.
     */
    private volatile boolean isDetectOnce = false;

    private WKF300Scanner() {
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOn() {
                isDetectOnce = false;
            }
        });
    }

    @Override
    public void onStartScan() {
        startDetectTimer();
    }

    @Override
    public List<String> getDeviceAddress() {
        // Returns null when the detection window has ended, the BMK config is disabled, or its MAC
        // list is empty; otherwise returns the configured list.
        if (isDetectOnce) {
            return null;
        }
        if (!bmk.isEnable()) {
            return null;
        }
        List<String> macList = bmk.getMacList();
        if (!CollectionUtils.isEmpty(macList)) {
            return macList;
        }
        return null;
    }

    @Override
    public Boolean onScanResult(ScanResult result) {
        if (isDetectOnce) {
            return false;
        }
        byte[] data = result.getScanRecord().getBytes();
        String address = result.getDevice().getAddress();
        BaseAdvertisementData adverData = AdvertisementDataFactory.getInstance(data);
        if (adverData instanceof EddystoneUID) {
            EddystoneUID eddystoneUID = (EddystoneUID) adverData;
            // Any device type other than 0x00 or 0x01 rejects the frame before the namespace
            // check.
            if (eddystoneUID.deviceType != WKF300Scanner.DEV_TYPE_WKF300 && eddystoneUID.deviceType != WKF300Scanner.DEV_TYPE_WPB300) {
                LoggerUtil.d("0605", TAG, "device type error, addr = " + address + " data = " + ByteUtils.byteToHexString(data));
                return false;
            }
            if (!SCAN_RECORD_NID.equals(eddystoneUID.namespace)) {
                LoggerUtil.d("0605", TAG, "NID error, addr = " + address + " data = " + ByteUtils.byteToHexString(data));
                return false;
            }
            // Heartbeat frames and frames from non-activated devices never reach parseData, so
            // they cannot trigger a key broadcast.
            if (eddystoneUID.activeState == WKF300Scanner.DEVICE_STATE_ACTIVATED &&
                    eddystoneUID.eventType == EVENT_TYPE_KEY_EVENT) {
                parseData(result.getDevice().getAddress(), eddystoneUID);
            }
            if (!bmk.isOnlyDetectBtnEvent()) {
                boolean isDataChanged = !Arrays.equals(data, mLastAdvertisementData);
                // A heartbeat is reported with code 0 on every frame; a key event is reported only
                // when its bytes differ from mLastAdvertisementData.
                if (eddystoneUID.eventType == EVENT_TYPE_HEARTBEAT_EVENT || isDataChanged)
                {
                    Intent intent = getEventIntent(address, eddystoneUID, 0);
                    ProtocolControl.INSTANCE.REPORT.sendBTN(System.currentTimeMillis(), intent);
                }
                if (isDataChanged) {
                    int lowVoltage = AT_KEYFOB.getLowVoltageThreshold();
                    // For example, threshold 3000 and voltage 2800 sends code 1. A threshold or
                    // voltage of 0 skips the check, and the check runs only on changed data.
                    if (lowVoltage > 0 && eddystoneUID.batteryVoltage > 0 && eddystoneUID.batteryVoltage < lowVoltage) {
                        Intent intent = getEventIntent(address, eddystoneUID, 1);
                        ProtocolControl.INSTANCE.REPORT.sendBTN(System.currentTimeMillis(), intent);
                    }
                }
            }
            // Stored after the comparisons above so the next frame is compared against this one.
            mLastAdvertisementData = data;
            LoggerUtil.d("0605", TAG, "---onScanResult--- addr = " + address + " data = " + ByteUtils.byteToHexString(data));
            return true;
        } else {
            Log.d(TAG, "---onScanResult---check fail data addr = " + address + " data = " + ByteUtils.byteToHexString(data));
            return false;
        }
    }

    public static Intent getBtnIntent(String address, EddystoneUID eddystoneUID) {
        // Event code 2 marks a button press, unlike 0 for reports and 1 for low voltage used in
        // onScanResult.
        return getEventIntent(address, eddystoneUID, 2);
    }

    /**
     * The device-type extra is always the string "11"; the voltage extra is added only when a
     * frame is given.
     */
    public static Intent getEventIntent(String address, EddystoneUID eddystoneUID, int eventType) {
        Intent intent = new Intent();
        intent.putExtra(KEY_ADDRESS, address);
        intent.putExtra(KEY_DEVICE_TYPE, "11");
        if (eddystoneUID != null)
            intent.putExtra(KEY_VOLTAGE, eddystoneUID.batteryVoltage);
        intent.putExtra(KEY_EVENT_CODE, eventType);
        return intent;
    }

    /**
     * Synchronized so concurrent scan callbacks cannot interleave the counter read, the sending
     * check and the counter update.
     */
    private synchronized void parseData(String address, EddystoneUID eddystoneUuid) {
        Integer lastCounter = sCounterMap.get(address);
        if (eddystoneUuid != null) {
            // For example, stored count 5 and new count 6 start a sequence. If a sequence is
            // already running, 6 is still stored below, so that press is never broadcast later.
            if ((lastCounter == null || lastCounter != eddystoneUuid.keyPressCount)
                    && !sIsSendingEvent) {
                // Set before scheduling, so a frame arriving before the IO task starts cannot
                // schedule a second sequence.
                sIsSendingEvent = true;
                RxUtil.runOnIo(s -> {
                    LoggerUtil.d("0605", TAG, "---parseAdverData---bluetooth button send '09'event action---start, address=" + address);
                    LoggerUtil.f("0605", TAG, "Perform bluetooth '09'event (address = " + address + ", lastCounter = " + lastCounter
                            + ", newCounter = " + eddystoneUuid.keyPressCount + ") record = " + ByteUtils.byteToHexString(eddystoneUuid.sourceData));
                    sIsSendingEvent = true;
                    sendKeyBroadcast(true, address, eddystoneUuid);
                    try {
                        // Holds the simulated key down for 150 ms before the key-up broadcast.
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendKeyBroadcast(false, address, eddystoneUuid);

                    try {
                        // Keeps the flag set for one more second after key up, which blocks
                        // further presses during that time.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sIsSendingEvent = false;
                    LoggerUtil.d("0605", TAG, "---parseAdverData---bluetooth button send '09'event action---end,  address=" + address);
                });
            }
            // Updated whether or not a sequence was started.
            sCounterMap.put(address, eddystoneUuid.keyPressCount);
        }

    }

    /**
     * The timer runs only when not limited to button events, the detection mode is "1" and the
     * duration is positive.
     */
    private void startDetectTimer() {
        if (bmk.isOnlyDetectBtnEvent()) {
            return;
        }
        String detectionModeStr = AT_KEYFOB.getDetectionModeStr();
        short duration = AT_KEYFOB.getDetectionDuration();
        if (!"1".equals(detectionModeStr) || duration <= 0) {
            return;
        }

        // Any earlier timer is disposed first, so each scan start restarts the window instead of
        // stacking timers.
        cancelDetectTimer();
        LoggerUtil.i("0605", TAG, "startDetectTimer");
        mDetectDisposable = RxUtil.timer(duration, TimeUnit.SECONDS, t -> {
            LoggerUtil.i("0605", TAG, "stop scan by DetectTimer");
            isDetectOnce = true;
        });
    }

    private void cancelDetectTimer() {
        if (mDetectDisposable != null) {
            mDetectDisposable.dispose();
            mDetectDisposable = null;
        }
    }

    public static void sendKeyBroadcast(boolean pressing, String address, EddystoneUID eddystoneUuid) {
        Intent intent = getBtnIntent(address, eddystoneUuid);
        intent.setAction(KEY_ACTION);
        // The explicit component and package deliver the broadcast only to KeyListenerReceiver
        // within this app.
        intent.setComponent(new ComponentName(Utils.getApp(), KeyListenerReceiver.class));
        intent.setPackage(Utils.getApp().getPackageName());
        // 0 = key down, 1 = key up
        intent.putExtra("android.intent.extra.RALRAVEX_KEY_ACTION", pressing ? 0 : 1);
        intent.putExtra("android.intent.extra.RALRAVEX_KEY_CODE", 142);
        Utils.getApp().sendBroadcast(intent);
    }
}

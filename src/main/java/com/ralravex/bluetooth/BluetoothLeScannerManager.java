/*
 * Singleton that powers the Bluetooth adapter on and off and runs LE scanning and advertising to
 * meet the combined needs of the registered LeScanCallback listeners. updateStatus records the
 * requested state and posts work to a dedicated LeHandler thread. That work merges every
 * listener's addresses, service UUIDs and advertising data through ScanConsumer; scan() then
 * decides whether to advertise, keep, restart or stop the scan, and calls operateBluetooth to
 * power the adapter. MyScanCallback hands each result to the handler thread, which throttles
 * logging through a soft-referenced cache and routes the result to matching listeners. Scan
 * failures and a stalled handler thread both lead back to updateStatus or to a full Bluetooth
 * restart.
 */
package com.ralravex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.data.SystemDateTimeManager;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.systemapi.Ble;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listeners are held by BaseStateManager and visited with forEach and forEach2. The single shared
 * INSTANCE owns the adapter, the handler thread and the scan callback.
 */
public class BluetoothLeScannerManager extends BaseStateManager<LeScanCallback> {

    /**
     * Bit flags that scan() combines into one status value. FLAG_SCAN is 1 and FLAG_ADVERTISING is
     * 2, so scanning plus advertising is 3, and FLAG_NONE (0) means the adapter may be turned off.
     */
    interface LeUsageStatus {
        int FLAG_NONE = 0;
        int FLAG_SCAN = 1 << 0;
        int FLAG_ADVERTISING = 1 << 1;
    }

    private static final String TAG = "BleScannerManager";

    public static final BluetoothLeScannerManager INSTANCE = new BluetoothLeScannerManager();

    /**
     * When true, each scan payload is logged as hex, throttled per address by the check in
     * MyScanCallback.onScanResult.
     */
    public static boolean sIsShowBluetoothDebugLog = false;//是否打印设备上报数据

    public static void openBluetoothDebugLog(boolean isShow) {
        sIsShowBluetoothDebugLog = isShow;
    }

    /**
     * Goes through the default adapter on every call; getRemoteDevice throws
     * IllegalArgumentException for a malformed MAC string.
     */
    public static BluetoothDevice getDevice(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    private final BluetoothAdapter mAdapter;
    /**
     * Becomes true the first time setScanMode finds the adapter enabled. Nothing here resets it,
     * so the name and scan mode are applied at most once per process.
     */
    private boolean mAlreadySetScanMode;

    /**
     * Per-address cache of the last payload and last log time. It is read and written only inside
     * runnables on mHandler, and is rebuilt whenever the soft reference has been cleared.
     */
    private SoftReference<ArrayMap<String, ScanInfo>> mScanRecord;

    /**
     * Created lazily by updateStatus(true) and set to null by LeHandler.release. It is volatile
     * because scan callbacks and the date/time probe read it from other threads; readers copy it
     * to a local before use.
     */
    private volatile LeHandler mHandler;

    /**
     * Last requested state, replayed by every retry path (operateBluetooth timeouts, onScanFailed)
     * through updateStatus(mLastEnableState, true).
     */
    private boolean mLastEnableState = false;
    private Object[] mLastExtraArgs = null;

    /**
     * Non-null only while a scan started by scan() is live, so isScanning depends on scan()
     * clearing it whenever it stops scanning.
     */
    private volatile MyScanCallback mScanCallback;
    /**
     * Addresses followed by service UUIDs of the last scan that was started. scan() compares it
     * with mCurrentScanFilterList to skip a needless restart; clearing it forces the next pass to
     * restart.
     */
    private final List<String> mLastScanFilterList = new ArrayList<>();
    private final List<String> mCurrentScanFilterList = new ArrayList<>();
    /**
     * Consecutive scan failures. Any scan result resets it, and onScanFailed resets it after the
     * third failure triggers a restart.
     */
    private int onScanFailedTimes = 0;

    private BluetoothLeScannerManager() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mAlreadySetScanMode = false;
    }

    public LeHandler getHandler() {
        return mHandler;
    }

    public boolean isScanning() {
        return mScanCallback != null;
    }

    /**
     * Synchronized so the recorded state and the handler's creation or release never interleave.
     * If a first extra argument is given, it must be a Boolean. When it is true, the last filter
     * list and the advertiser's last data are cleared, so the next scan pass restarts even if its
     * filters have not changed.
     */
    public synchronized void updateStatus(boolean isEnabled, Object... extraArgs) {
        mLastEnableState = isEnabled;
        mLastExtraArgs = extraArgs;
        if (extraArgs != null && extraArgs.length > 0 && (boolean) extraArgs[0]) {
            mLastScanFilterList.clear();
            BluetoothLeAdvertiserManager.INSTANCE.clearLastAdvertisingDataList();
        }

        // Disable path: releases the handler thread and turns the adapter off, then returns
        // without posting a scan pass.
        if (!isEnabled) {
            Runnable task = () -> {
                LoggerUtil.i("0611", TAG, "turn off");
                // Holds the manager lock so that reading mLastEnableState and releasing the
                // handler cannot interleave with a concurrent updateStatus call.
                synchronized (BluetoothLeScannerManager.this) {
                    // A newer enable request may already have queued work on this handler.
                    if (mHandler != null && !mLastEnableState) {
                        mHandler.release();
                    }
                }

                // Still runs after release(): quitting the looper drops pending messages but lets
                // this running task finish on the handler thread.
                operateBluetooth(false);
            };

            // With no handler, the task runs on the caller's thread. The caller then blocks for up
            // to 5 s waiting for the adapter to turn off, plus 100 ms per bonded device that is
            // unpaired.
            if (mHandler == null) {
                LoggerUtil.i("0611", TAG, "disable BT");
                task.run();
            } else {
                LoggerUtil.i("0611", TAG, "try disable BT");
                mHandler.postRunnable(task);
            }

            // Cleared at once, before the posted task runs, so a scan pass that follows
            // immediately cannot treat its filters as unchanged.
            mLastScanFilterList.clear();

            return;
        }

        // After a release, the next enable request builds a fresh thread and handler.
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread("BluetoothHandler");
            thread.start();
            mHandler = new LeHandler(thread.getLooper());
            LoggerUtil.i("0611", TAG, "new Handler");
        }

        // The listener snapshot is taken when the task runs, not when it is posted. This keeps
        // scan()'s blocking waits and sleeps on the handler thread and off the caller's thread.
        mHandler.postRunnable(() -> {
            ScanConsumer consumer = new ScanConsumer();
            BluetoothLeScannerManager.this.forEach(consumer);
            scan(consumer.getLeUsageStatus(), consumer.getAddress(), consumer.getAdvertising(), consumer.getServiceUuid());
        });

        LoggerUtil.i("0611", TAG, "post mission to handler");
    }

    /**
     * Returns a receiver and a latch that counts down only when the adapter reaches the target
     * state (ON for enable, OFF for disable). Listeners are told of every ON and OFF either way.
     * The caller must unregister the receiver.
     */
    private Pair<BroadcastReceiver, CountDownLatch> registerBtReceiver(boolean enable) {
        CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    // A missing extra yields 0, which matches no adapter state and is logged as
                    // unknown.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LoggerUtil.i("0611", TAG, "turning_on");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LoggerUtil.i("0611", TAG, "turning_off");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LoggerUtil.i("0611", TAG, "on");
                            BluetoothLeScannerManager.this.forEach(LeScanCallback::onBluetoothTurnOn);
                            if (enable) {
                                latch.countDown();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            LoggerUtil.i("0611", TAG, "off");
                            BluetoothLeScannerManager.this.forEach(LeScanCallback::onBluetoothTurnOff);
                            if (!enable) {
                                latch.countDown();
                            }
                            break;
                        default:
                            LoggerUtil.w("0611", TAG, "unknown=" + state);
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        Utils.getApp().registerReceiver(receiver, filter);

        return new Pair<>(receiver, latch);
    }

    /**
     * A broadcast receiver is registered only when the adapter must actually change state, and
     * always before enable() or disable() is called, so the state broadcast cannot be missed. When
     * nothing changes, pair stays null and the method does not wait.
     */
    private void operateBluetooth(boolean enable) {
        Pair<BroadcastReceiver, CountDownLatch> pair = null;

        if (enable) {
            if (!mAdapter.isEnabled()) {
                pair = registerBtReceiver(true);
                LoggerUtil.i("0611", TAG, "operateBluetooth, enable");
                mAdapter.enable();
            }
        } else {
            if (mAdapter.isEnabled()) {
                pair = registerBtReceiver(false);
                LoggerUtil.i("0611", TAG, "operateBluetooth, disable");
                // Before disabling, each bonded device is unpaired, and its connection manager
                // released, with a 100 ms pause between devices. All remaining connections are
                // then released.
                Set<BluetoothDevice> list = mAdapter.getBondedDevices();
                if (!CollectionUtils.isEmpty(list)) {
                    for (BluetoothDevice i : list) {
                        unpair(i);

                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                BluetoothLeConnectManager.releaseAll();
                mAdapter.disable();
            }
        }

        if (pair != null && pair.first != null && pair.second != null) {
            try {
                // Waits 10 s for enable and 5 s for disable. On a timeout, listeners are notified
                // from the adapter's real state. If that state is still wrong, updateStatus
                // replays the last request with a forced restart; for example, an enable that
                // times out with the adapter still off queues another full scan pass.
                if (!pair.second.await(enable ? 10 : 5, TimeUnit.SECONDS)) {
                    LoggerUtil.e("0611", TAG, "operateBluetooth, failed, enable=" + enable);

                    // 等待超时，按实际状态通知，否则重试
                    if (enable) {
                        if (mAdapter.isEnabled()) {
                            forEach(LeScanCallback::onBluetoothTurnOn);
                        } else {
                            LoggerUtil.i("0611", TAG, "operateBluetooth, retry");
                            updateStatus(mLastEnableState, true);
                        }
                    } else {
                        if (!mAdapter.isEnabled()) {
                            forEach(LeScanCallback::onBluetoothTurnOff);
                        } else {
                            LoggerUtil.i("0611", TAG, "operateBluetooth, retry");
                            updateStatus(mLastEnableState, true);
                        }
                    }
                } else {
                    LoggerUtil.i("0611", TAG, "operateBluetooth, enable=" + enable + " success");

                    try {
                        // Gives the adapter 500 ms to settle after a confirmed state change before
                        // scanning or advertising uses it.
                        Thread.sleep(500L);
                    } catch (InterruptedException ie) {
                        LoggerUtil.e("0611", TAG, "operateBluetooth=" + LoggerUtil.getStackTraceString(ie));
                    }
                }
            } catch (InterruptedException e) {
                LoggerUtil.e("0611", TAG, "operateBluetooth, interrupted, enable=" + enable);
            } finally {
                // The receiver is unregistered on every outcome, including a timeout or an
                // interrupted wait.
                Utils.getApp().unregisterReceiver(pair.first);
            }

            // Both branches try setScanMode, but it only acts once and only while the adapter is
            // enabled.
            setScanMode();
        } else {
            setScanMode();
        }
    }

    /**
     * Sets the adapter's name to a fixed value and applies the connectable-and-discoverable scan
     * mode through Ble.setScanMode; that call's result is only logged.
     */
    private void setScanMode() {
        if (!mAlreadySetScanMode) {
            if (mAdapter.isEnabled()) {
                mAdapter.setName("CV200");
                LoggerUtil.i("0611", TAG, "setScanMode=" + Ble.setScanMode(mAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE,
                        1));
                mAlreadySetScanMode = true;
            }
        }
    }

    /**
     * Synchronized, and normally run on the handler thread. Lists may be null. First the usage
     * flags are trimmed to what the lists can support. Then advertising is started or stopped, a
     * live scan is kept or stopped, and finally the adapter is turned off or a new scan is
     * started.
     */
    private synchronized void scan(int leUsageStatus, List<String> address, List<LeAdvertisingData> advertising,
                                   List<String> serviceUuids) {
        LoggerUtil.i("0611", TAG, "leUsageStatus=" + Integer.toBinaryString(leUsageStatus));

        // 关闭扫描和广播
        if (CollectionUtils.isEmpty(address) && CollectionUtils.isEmpty(serviceUuids)) {
            LoggerUtil.i("0611", TAG, "all scan list is empty");
            leUsageStatus = ByteUtils.removeFlags(leUsageStatus, LeUsageStatus.FLAG_SCAN);
        }

        if (CollectionUtils.isEmpty(advertising)) {
            LoggerUtil.i("0611", TAG, "advertising is empty");
            leUsageStatus = ByteUtils.removeFlags(leUsageStatus, LeUsageStatus.FLAG_ADVERTISING);
        }

        // 开启广播
        if (ByteUtils.containsFlag(leUsageStatus, LeUsageStatus.FLAG_ADVERTISING) && advertising != null) {
            operateBluetooth(true);
            BluetoothLeAdvertiserManager.INSTANCE.start(advertising);
        } else {
            // 关闭广播
            BluetoothLeAdvertiserManager.INSTANCE.stop();
        }

        // 停止当前扫描
        if (mScanCallback != null && mAdapter.isEnabled()) {
            mCurrentScanFilterList.clear();
            if (address != null) {
                mCurrentScanFilterList.addAll(address);
            }
            if (serviceUuids != null) {
                mCurrentScanFilterList.addAll(serviceUuids);
            }

            // 判断是否需要重新发出扫描请求
            if (!mLastScanFilterList.isEmpty() && !mCurrentScanFilterList.isEmpty() &&
                    CollectionUtils.isEqualCollection(mCurrentScanFilterList, mLastScanFilterList)) {
                LoggerUtil.i("0611", TAG, "don't restart scan");
                forEach(LeScanCallback::onScanFilterNoChange);
                return;
            }

            LoggerUtil.i("0611", TAG, "stop scan");
            mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            mScanCallback = null;
            forEach(LeScanCallback::onStopScan);

            try {
                // Pauses 800 ms between stopping the old scan and starting the new one.
                Thread.sleep(800L);
            } catch (InterruptedException e) {
                LoggerUtil.e("0611", TAG, "error=" + LoggerUtil.getStackTraceString((e)));
            }
        }

        // Cleared again for the case where the adapter was off and the stopScan branch did not
        // run.
        mScanCallback = null;
        // Neither scanning nor advertising is needed, so the adapter is turned off.
        if ((leUsageStatus == LeUsageStatus.FLAG_NONE)) {
            LoggerUtil.i("0611", TAG, "try disable bt");
            operateBluetooth(false);
            mLastScanFilterList.clear();
        } else {
            operateBluetooth(true);
            // operateBluetooth may already have queued a retry on a timeout, so this pass simply
            // gives up.
            if (!mAdapter.isEnabled()) {
                LoggerUtil.e("0611", TAG, "adapter not enabled, skip scan");
                return;
            }

            // 清理缓存扫描地址和上次扫描地址列表，重新扫描
            if (!ByteUtils.containsFlag(leUsageStatus, LeUsageStatus.FLAG_SCAN)) {
                LoggerUtil.i("0611", TAG, "don't need to scan");
                return;
            }

            if (mScanCallback == null) {
                mScanCallback = new MyScanCallback();
            }
            final ScanSettings.Builder scanBuilder = new ScanSettings.Builder();
            // On API 26 and above, setLegacy(false) lets extended advertisements be reported as
            // well as legacy ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                scanBuilder.setLegacy(false);
            }
            scanBuilder.setReportDelay(0);
            scanBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings scanSettings = scanBuilder.build();

            // Rebuilt in the same order as mCurrentScanFilterList (addresses, then UUIDs), which
            // the next pass compares against it.
            mLastScanFilterList.clear();
            List<ScanFilter> filters = new ArrayList<>();
            if (!CollectionUtils.isEmpty(address)) {
                mLastScanFilterList.addAll(address);
                for (String i : address) {
                    final ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                    filterBuilder.setDeviceAddress(i);
                    filters.add(filterBuilder.build());
                }
            }
            if (!CollectionUtils.isEmpty(serviceUuids)) {
                mLastScanFilterList.addAll(serviceUuids);
                for (String i : serviceUuids) {
                    final ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
                    // ParcelUuid.fromString throws IllegalArgumentException for a malformed UUID
                    // string, which would abort this pass.
                    filterBuilder.setServiceUuid(ParcelUuid.fromString(i));
                    filters.add(filterBuilder.build());
                }
            }

            LoggerUtil.i("0611", TAG, "address=" + address + ",service uuid=" + serviceUuids);
            LoggerUtil.i("0611", TAG, "start scan");
            mAdapter.getBluetoothLeScanner().startScan(filters.isEmpty() ? null : filters, scanSettings, mScanCallback);
            forEach(LeScanCallback::onStartScan);
            LoggerUtil.i("0611", TAG, "forEach start scan finished");

            // 连接系统缓存的设备
            Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
            if (!CollectionUtils.isEmpty(bondedDevices) && !CollectionUtils.isEmpty(address)) {
                for (BluetoothDevice bondedDevice : bondedDevices) {
                    if (bondedDevice == null) {
                        continue;
                    }

                    if (!address.contains(bondedDevice.getAddress())) {
                        unpair(bondedDevice);
                    } else {
                        BluetoothLeConnectManager le = BluetoothLeConnectManager.getInstance(bondedDevice.getAddress());
                        if (le != null && le.isConnectingOrConnected()) {
                            continue;
                        }

                        LeHandler handler = mHandler;
                        // If the handler was released meanwhile, the loop stops and any remaining
                        // bonded devices are skipped.
                        if (handler == null) {
                            return;
                        }

                        handler.postRunnable(() -> connectBondedDevice(bondedDevice));
                    }
                }
            }

            LoggerUtil.i("0611", TAG, "start scan completed");
        }
    }

    /**
     * Releases the device's connection manager, if one exists, before removing the bond.
     */
    private static void unpair(BluetoothDevice device) {
        BluetoothLeConnectManager le = BluetoothLeConnectManager.getInstance(device.getAddress());
        if (le != null) {
            le.release();
        }

        Ble.unpair(device);
    }

    /**
     * Offers the bonded device only to listeners whose real address list contains it. The answer
     * from onScanBondedDevice goes through handleOnScanResult, the same path used for scan
     * results.
     */
    public void connectBondedDevice(BluetoothDevice bondedDevice) {
        forEach2(scanCallback -> {
            List<String> realDeviceAddress = scanCallback.getRealDeviceAddress();
            if (!CollectionUtils.isEmpty(realDeviceAddress)
                    && realDeviceAddress.contains(bondedDevice.getAddress())) {
                return handleOnScanResult(
                        scanCallback.onScanBondedDevice(bondedDevice), bondedDevice, scanCallback);
            }

            return false;
        });
    }

    /**
     * A null answer from a listener asks the manager to connect. It obtains the connection manager
     * for the address, sets the listener's connect callback and connects on mHandler unless it is
     * already connecting or connected, and then reports true. A non-null answer is returned
     * unchanged.
     */
    private boolean handleOnScanResult(Boolean onScanCallback, BluetoothDevice device, LeScanCallback scanCallback) {
        if (onScanCallback == null) {
            BluetoothLeConnectManager gatt = BluetoothLeConnectManager.instance(device.getAddress());
            if (!gatt.isConnectingOrConnected()) {
                gatt.setListener(scanCallback.getLeConnectCallback(device));
                gatt.connect(device, mHandler);
            }
            return true;
        } else {
            return onScanCallback;
        }
    }

    /**
     * Adding a listener starts nothing by itself; a later updateStatus call is needed before its
     * needs are scanned for.
     */
    @Override
    protected void onAddListener(LeScanCallback callback) {
    }

    /**
     * Merges every listener's needs. A list stays null if no listener contributes to it, and
     * scan() treats null the same as empty. Duplicates are kept: two listeners asking for the same
     * address give that address twice, and so two identical filters.
     */
    private static final class ScanConsumer implements Consumer<LeScanCallback> {

        private List<String> address;
        private List<LeAdvertisingData> advertising;
        private List<String> serviceUuid;

        @Override
        public void accept(LeScanCallback listener) {
            List<String> listenerAddress = listener.getRealDeviceAddress();
            if (!CollectionUtils.isEmpty(listenerAddress)) {
                if (address == null) {
                    address = new ArrayList<>();
                }
                address.addAll(listenerAddress);
            }

            List<String> listenerServiceUuid = listener.getServiceUuid();
            if (!CollectionUtils.isEmpty(listenerServiceUuid)) {
                if (serviceUuid == null) {
                    serviceUuid = new ArrayList<>();
                }
                serviceUuid.addAll(listenerServiceUuid);
            }

            LeAdvertisingData data = listener.getLeAdvertisingData();
            if (data != null) {
                if (advertising == null) {
                    advertising = new ArrayList<>();
                }
                advertising.add(data);
            }
        }

        /**
         * For example, addresses present with no advertising data gives 1 (scan only); adding
         * advertising data gives 3.
         */
        public int getLeUsageStatus() {
            int state = LeUsageStatus.FLAG_NONE;
            if (!CollectionUtils.isEmpty(address) || !CollectionUtils.isEmpty(serviceUuid)) {
                state |= LeUsageStatus.FLAG_SCAN;
            }

            if (!CollectionUtils.isEmpty(advertising)) {
                state |= LeUsageStatus.FLAG_ADVERTISING;
            }

            return state;
        }

        public List<String> getAddress() {
            return address;
        }

        public List<LeAdvertisingData> getAdvertising() {
            return advertising;
        }

        public List<String> getServiceUuid() {
            return serviceUuid;
        }
    }

    /**
     * Last raw scan record seen for an address and the elapsedRealtime at which it was last
     * logged.
     */
    private static class ScanInfo {
        public long lastLogSystemClock;
        public byte[] data;
    }

    /**
     * Handler on the dedicated scanning thread. It registers for date/time changes on construction
     * and unregisters in release.
     */
    public static class LeHandler extends Handler implements SystemDateTimeManager.OnDateTimeChangedListener {

        private final AtomicInteger failTimes = new AtomicInteger(0);

        public LeHandler(Looper looper) {
            super(looper);
            SystemDateTimeManager.INSTANCE.addListener(this);
        }

        /**
         * Handler.post returns false once the looper is quitting, so a false result means the
         * thread has been released.
         */
        public synchronized boolean postRunnable(Runnable r) {
            boolean postSuccess = super.post(r);
            if (!postSuccess) {
                LoggerUtil.e("0611", TAG, "post failed");
            }
            return postSuccess;
        }

        /**
         * Quitting drops pending messages, and clearing INSTANCE.mHandler makes the next enable
         * request create a new thread.
         */
        public void release() {
            SystemDateTimeManager.INSTANCE.removeListener(this);
            getLooper().quit();
            INSTANCE.mHandler = null;
        }

        /**
         * Each date/time change probes whether the thread is still running tasks: it posts a latch
         * countdown and waits 10 s. failTimes is never decremented, so failures need not be
         * consecutive; the third one on this handler releases it and restarts Bluetooth. The
         * class-level lock serializes overlapping probes.
         */
        @Override
        public synchronized void onDateTimeChanged(int type) {
            RxUtil.runOnIo(__ -> {
                synchronized (LeHandler.class) {
                    // 确认handler没被阻塞
                    CountDownLatch latch = new CountDownLatch(1);
                    boolean postSuccess = postRunnable(latch::countDown);
                    if (!postSuccess) {
                        failTimes.incrementAndGet();
                    } else {
                        if (!latch.await(10, TimeUnit.SECONDS)) {
                            failTimes.incrementAndGet();
                            LoggerUtil.e("0611", TAG, "execute fail");
                        }
                    }

                    if (failTimes.get() > 2) {
                        Thread thread = getLooper().getThread();
                        LoggerUtil.e("0611", TAG, "Bt handler properly error, try restart bt, handler="
                                + this + ", thread=" + thread + ", state=" + thread.getState() +
                                ", name=" + thread.getName() + ", interrupted=" + thread.isInterrupted()
                                + ", alive=" + thread.isAlive() + ", priority=" + thread.getPriority() +
                                ", daemon=" + thread.isDaemon() + ", postSuccess=" + postSuccess +
                                ", stack=" + Arrays.toString(thread.getStackTrace()));

                        release();
                        restartBt();
                    }
                }
            });
        }
    }

    /**
     * An inner class, so callbacks can reach the manager's handler, cache and listeners. Each
     * result is re-posted to mHandler, so all cache and dispatch work runs on that one thread.
     */
    private class MyScanCallback extends ScanCallback {

        public static final String TAG = "MyScanCallback";

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Any delivered result ends a run of failures, so onScanFailed's count starts again
            // from zero.
            onScanFailedTimes = 0;

            switch (callbackType) {
                case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                    break;
                case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                    LoggerUtil.i("0611", TAG, "onScanResult: callbackType=FIRST_MATCH, result=" + result);
                    break;
                case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                    LoggerUtil.i("0611", TAG, "onScanResult: callbackType=MATCH_LOST, result=" + result);
                    break;
                default:
                    LoggerUtil.i("0611", TAG, "onScanResult: callbackType=" + callbackType + ", result=" + result);
                    break;
            }

            // Results without a device address or raw scan record bytes are dropped, because both
            // caching and routing need them.
            if (result == null || result.getDevice() == null || TextUtils.isEmpty(result.getDevice().getAddress())
                    || result.getScanRecord() == null || result.getScanRecord().getBytes() == null) {
                LoggerUtil.e("0611", TAG, "onScanResult error, result=" + result);
                return;
            }

            LeHandler handler = mHandler;
            if (handler == null) {
                return;
            }

            handler.postRunnable(() -> {
                ArrayMap<String, ScanInfo> record = mScanRecord == null ? null : mScanRecord.get();
                if (record == null) {
                    record = new ArrayMap<>();
                    mScanRecord = new SoftReference<>(record);
                    LoggerUtil.i("0611", TAG, "new SoftReference");
                }
                String address = result.getDevice().getAddress();
                byte[] bytes = result.getScanRecord().getBytes();
                ScanInfo info = record.get(address);
                if (info == null) {
                    info = new ScanInfo();
                    record.put(address, info);
                }
                // Logs when the payload is new or changed, or when 20 s have passed since the last
                // log for that address. A device repeating the same bytes every second is
                // therefore logged about once every 20 s, while the cache always holds the latest
                // bytes.
                if (info.data == null || !Arrays.equals(info.data, bytes) ||
                        (SystemClock.elapsedRealtime() - info.lastLogSystemClock) > 20_000L) {
                    if (sIsShowBluetoothDebugLog) {
                        LoggerUtil.i("0611", TAG, LeUtils.removeColon(address) + "=" + ByteUtils.byteToHexString(bytes).trim());
                    }

                    info.lastLogSystemClock = SystemClock.elapsedRealtime();
                }
                info.data = bytes;

                // 通知指定设备的扫描结果
                BluetoothLeScannerManager.this.forEach2(scanCallback -> {
                    List<String> listenerAddress = scanCallback.getRealDeviceAddress();
                    if (!CollectionUtils.isEmpty(listenerAddress)
                            && listenerAddress.contains(result.getDevice().getAddress())) {
                        return handleOnScanResult(
                                scanCallback.onScanResult(result), result.getDevice(), scanCallback);
                    }

                    List<String> targetServiceUuid = scanCallback.getServiceUuid();
                    if (targetServiceUuid != null && !targetServiceUuid.isEmpty()) {
                        List<String> targetDeviceAddressPrefix = scanCallback.getDeviceAddressPrefix();
                        if (targetDeviceAddressPrefix != null && !targetDeviceAddressPrefix.isEmpty()) {
                            String deviceAddress = LeUtils.removeColon(result.getDevice().getAddress());
                            for (String prefix : targetDeviceAddressPrefix) {
                                if (prefix.isEmpty() || deviceAddress.startsWith(prefix)) {
                                    return handleOnScanResult(
                                            scanCallback.onScanResult(result), result.getDevice(), scanCallback);
                                }
                            }
                        }
                    }

                    return false;
                });
            });
        }

        /**
         * Report delay is 0 in scan(), so batches are not expected; they are only logged.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            LoggerUtil.i("0611", TAG, "onBatchScanResults: size=" + results.size());
            for (ScanResult result : results) {
                LoggerUtil.i("0611", TAG, "onBatchScanResults: result=" + result);
            }
        }

        /**
         * Listeners are told of each failure. The first and second failures retry the scan 1 s
         * later with a forced restart. The third resets the counter and power-cycles the adapter,
         * then rescans 500 ms later. Without a handler, no retry is made.
         */
        @Override
        public void onScanFailed(int errorCode) {
            onScanFailedTimes++;

            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:
                    LoggerUtil.e("0611", TAG, "ScanFailed: error=ALREADY_STARTED, times=" + onScanFailedTimes);
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    LoggerUtil.e("0611", TAG, "ScanFailed: error=FEATURE_UNSUPPORTED, times=" + onScanFailedTimes);
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    LoggerUtil.e("0611", TAG, "ScanFailed: error=INTERNAL_ERROR, times=" + onScanFailedTimes);
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    LoggerUtil.e("0611", TAG, "ScanFailed: error=APPLICATION_REGISTRATION_FAILED, times=" + onScanFailedTimes);
                    break;
                default:
                    LoggerUtil.e("0611", TAG, "ScanFailed: error=" + errorCode + ", times=" + onScanFailedTimes);
                    break;
            }

            forEach(scanCallback -> scanCallback.onScanFailed(errorCode));

            LeHandler handler = mHandler;
            if (handler != null) {
                if (onScanFailedTimes < 3) {
                    handler.postDelayed(() -> updateStatus(mLastEnableState, true), 1_000L);
                } else {
                    onScanFailedTimes = 0;

                    handler.postRunnable(() -> {
                        LoggerUtil.w("0611", TAG, "restart bt");
                        // Runs on the handler thread and blocks it for up to 5 s plus 10 s while
                        // the adapter turns off and on.
                        operateBluetooth(false);
                        operateBluetooth(true);

                        handler.postDelayed(() -> updateStatus(mLastEnableState, true), 500L);
                    });
                }
            }
        }
    }

    /**
     * Forces a full off/on cycle with cleared filter state and a 1 s pause on the caller's thread.
     * When called from the handler probe after release(), mHandler is null, so the disable runs
     * synchronously and the enable builds a new handler thread.
     */
    public static void restartBt() {
        INSTANCE.updateStatus(false, true);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
        }
        INSTANCE.updateStatus(true, true);
    }
}

/*
 * Runs a connectable BLE peripheral. start merges the GATT services of the given LeAdvertisingData
 * entries, opens a GATT server, adds the services one at a time and then starts advertising, while
 * stop tears both down. The singleton keeps the last started list so that an unchanged request is
 * skipped, and it tracks connected devices from server callbacks. Each characteristic or
 * descriptor read or write is offered to registered LeAdvertiserCallback listeners whose service
 * UUIDs match. Listeners decide whether a device may stay connected and what bytes go back, and a
 * null reply drops the link.
 */
package com.ralravex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BluetoothLeAdvertiserManager extends BaseStateManager<BluetoothLeAdvertiserManager.LeAdvertiserCallback> {
    /**
     * The private constructor runs during class initialization and fetches the BluetoothManager
     * through the application context.
     */
    public static final BluetoothLeAdvertiserManager INSTANCE = new BluetoothLeAdvertiserManager();
    private static final String TAG = "BluetoothLeAdvertise";

    /**
     * Filled and emptied by onConnectionStateChange. Copy-on-write iteration works on a snapshot,
     * so removeDevice can remove entries inside its loop and getConnectedDevices can copy while
     * callbacks modify the list.
     */
    private final CopyOnWriteArrayList<BluetoothDevice> connectedDevices = new CopyOnWriteArrayList<>();
    /**
     * Holds the list given to the last start that reached addGattServer. It is cleared again if
     * the server fails to open, and stop and clearLastAdvertisingDataList empty it, which forces
     * the next start to run.
     */
    private final List<LeAdvertisingData> mLastAdvertisingDataList = new ArrayList<>();

    /**
     * Callbacks copy this into a local before the null check, so a concurrent stop that nulls it
     * cannot slip in between the check and the call.
     */
    private volatile BluetoothGattServer mGattServer;
    /**
     * Recreated for each server, so every server gets its own add-service latch.
     */
    private MyBluetoothGattServerCallback mGattServerCallback;
    private final BluetoothManager mBluetoothManager;

    /**
     * Set by start once the server is open and cleared by stop. It is the only state isAdverting
     * looks at, and stop passes the same instance to stopAdvertising.
     */
    private volatile MyAdvertiseCallback mAdvertiseCallback;

    private BluetoothLeAdvertiserManager() {
        mBluetoothManager = (BluetoothManager) Utils.getApp().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Connectable so that centrals can reach the GATT server. A timeout of 0 keeps advertising
     * until stopAdvertising is called.
     */
    private AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        builder.setConnectable(true);
        builder.setTimeout(0);
        return builder.build();
    }

    /**
     * Carries only the TX power and the device name, so service UUIDs are not advertised; centrals
     * discover them after connecting.
     */
    private AdvertiseData buildAdvertiseData() {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.setIncludeTxPowerLevel(true);
        builder.setIncludeDeviceName(true);
        return builder.build();
    }

    /**
     * Repeats the same two fields as the advertising packet.
     */
    private AdvertiseData buildScanResponseData() {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.setIncludeTxPowerLevel(true);
        builder.setIncludeDeviceName(true);
        return builder.build();
    }

    /**
     * Can return null, for example when Bluetooth is off, which is why every caller checks the
     * result.
     */
    private BluetoothLeAdvertiser getBluetoothLeAdvertiser() {
        return mBluetoothManager.getAdapter().getBluetoothLeAdvertiser();
    }

    /**
     * Nothing is replayed to a newly added listener.
     */
    @Override
    protected void onAddListener(LeAdvertiserCallback callback) {

    }

    /**
     * Returns a copy, so callers cannot alter the tracked list.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(connectedDevices);
    }

    /**
     * Lets the next start run even when its list equals the last one.
     */
    public void clearLastAdvertisingDataList() {
        this.mLastAdvertisingDataList.clear();
    }

    /**
     * Blocks while adding, waiting up to 10 s per service. A timeout or interruption is only
     * logged, and the loop moves on to the next service. If this runs on the thread that delivers
     * onServiceAdded, every wait lasts the full timeout. When openGattServer fails, mGattServer
     * stays null, because start has already called stop.
     */
    private void addGattServer(List<BluetoothGattService> bluetoothGattServices) {
        if (bluetoothGattServices.isEmpty()) {
            return;
        }
        mGattServerCallback = new MyBluetoothGattServerCallback();
        mGattServer = mBluetoothManager.openGattServer(Utils.getApp(), mGattServerCallback);
        if (mGattServer == null) {
            LoggerUtil.i("0611", TAG, "openGattServer failed");
            return;
        }
        for (BluetoothGattService gattService : bluetoothGattServices) {
            // Getting the latch releases any earlier one and arms a fresh latch before addService,
            // so an onServiceAdded that arrives early still finds it.
            CountDownLatch addServiceCountDownLatch = mGattServerCallback.getAddServiceCountDownLatch();
            BluetoothGattServer gattServer = mGattServer;
            if (gattServer != null) {
                gattServer.addService(gattService);
            }
            try {
                // wait for onServiceAdded before adding the next service
                if (!addServiceCountDownLatch.await(10, TimeUnit.SECONDS)) {
                    LoggerUtil.i("0611", TAG, "addService failed, uuid=" + gattService.getUuid());
                }
            } catch (Exception e) {
                LoggerUtil.i("0611", TAG, "addService failed, uuid=" + gattService.getUuid() + ", " + LoggerUtil.getStackTraceString(e));
            }
            // Drops the latch whether it fired, timed out or threw, before the next service arms
            // its own.
            mGattServerCallback.releaseAddServiceCountDownLatch();
        }
    }


    /**
     * LeAdvertisingData defines no equals, so entries count as unchanged only when they are the
     * same objects. For example, start([a]) twice logs "not changed" the second time, while
     * start([]) after start([a]) stops everything and returns. The saved list is written before
     * the server opens and is cleared again on failure, so a failed start is retried on the next
     * call.
     */
    public void start(List<LeAdvertisingData> advertisingDatas) {
        if (CollectionUtils.isEqualCollection(advertisingDatas, mLastAdvertisingDataList)) {
            LoggerUtil.w("0611", TAG, "not changed, don't restart");
            return;
        }
        // Always tears down the previous session first. This also empties the saved list and fires
        // onStopAdvertising if advertising had been started.
        stop();
        if (CollectionUtils.isEmpty(advertisingDatas)) {
            LoggerUtil.i("0611", TAG, "advertising is empty");
            return;
        }
        List<BluetoothGattService> services = new ArrayList<>();
        for (LeAdvertisingData advertisingData : advertisingDatas) {
            services.addAll(advertisingData.gattServices);
        }
        // Entries without services add nothing; if every entry is empty, nothing starts and the
        // saved list stays empty.
        if (services.isEmpty()) {
            LoggerUtil.i("0611", TAG, "gatt services is empty");
            return;
        }
        mLastAdvertisingDataList.clear();
        mLastAdvertisingDataList.addAll(advertisingDatas);
        LoggerUtil.i("0611", TAG, "addGattServer");
        addGattServer(services);
        if (mGattServer == null) {
            mLastAdvertisingDataList.clear();
            return;
        }
        AdvertiseSettings settings = buildAdvertiseSettings();
        AdvertiseData advertiseData = buildAdvertiseData();
        AdvertiseData scanResponseData = buildScanResponseData();
        // Created before startAdvertising so that stop can later pass the same instance. From here
        // on isAdverting is true, even before onStartSuccess arrives.
        mAdvertiseCallback = new MyAdvertiseCallback();

        BluetoothLeAdvertiser advertiser = getBluetoothLeAdvertiser();
        if (advertiser != null) {
            advertiser.startAdvertising(settings, advertiseData, scanResponseData, mAdvertiseCallback);
        }
        LoggerUtil.i("0611", TAG, "startAdvertising " + Thread.currentThread().getName());
    }

    /**
     * Each half is skipped on its own when its state is already null, so a second stop only logs.
     * onStopAdvertising reaches listeners only if an advertise callback had been set.
     * onStartFailure also calls this, which resets the state after a failed start.
     */
    void stop() {
        mLastAdvertisingDataList.clear();
        BluetoothGattServer gattServer = mGattServer;
        if (gattServer != null) {
            // Uses the system's list of GATT connections rather than connectedDevices.
            List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            if (devices != null) {
                for (BluetoothDevice device : devices) {
                    gattServer.cancelConnection(device);
                }
            }
            gattServer.clearServices();
            gattServer.close();
            LoggerUtil.i("0611", TAG, "close gatt server");
            mGattServer = null;
        } else {
            LoggerUtil.w("0611", TAG, "gatt server is null.");
        }

        if (mAdvertiseCallback != null) {
            LoggerUtil.i("0611", TAG, "stopAdvertising");
            BluetoothLeAdvertiser advertiser = getBluetoothLeAdvertiser();
            if (advertiser != null) {
                advertiser.stopAdvertising(mAdvertiseCallback);
            }
            mAdvertiseCallback = null;
            forEach(LeAdvertiserCallback::onStopAdvertising);
        } else {
            LoggerUtil.w("0611", TAG, "callback is null");
        }
    }

    /**
     * onStartFailure calls stop, so this turns false after a failed start.
     */
    public boolean isAdverting() {
        return mAdvertiseCallback != null;
    }

    public void send(byte[] data) {

    }

    /**
     * Belongs to one server instance. It holds the latch addGattServer waits on and passes every
     * read and write request on to request().
     */
    private class MyBluetoothGattServerCallback extends BluetoothGattServerCallback {
        /**
         * At most one latch is armed at a time, and it is swapped under this object's lock.
         */
        private CountDownLatch addServiceCountDownLatch;

        /**
         * Counts down any earlier latch first so its waiter is not left blocked, then arms a new
         * one-shot latch.
         */
        public synchronized CountDownLatch getAddServiceCountDownLatch() {
            releaseAddServiceCountDownLatch();
            addServiceCountDownLatch = new CountDownLatch(1);
            return addServiceCountDownLatch;
        }

        /**
         * Nulling after countDown makes a second call do nothing.
         */
        public synchronized void releaseAddServiceCountDownLatch() {
            if (addServiceCountDownLatch != null) {
                addServiceCountDownLatch.countDown();
                addServiceCountDownLatch = null;
            }
        }

        /**
         * Connected removes any entry with the same address before adding, so each address is
         * listed at most once. With no listeners registered, every connection is cancelled.
         * Listeners that return null or true from isValid hear the state change, and those that
         * return false do not. For example, if one listener returns null and another returns
         * false, the first gets the callback, no one accepts, and the device is cancelled and
         * removed, even on a disconnect event.
         */
        @Override

        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            StringBuilder logSb = new StringBuilder();
            logSb.append("onConnectionStateChange, device=").append(device.getAddress()).append(",Thread=").append(Thread.currentThread().getName())
                    .append(",status=");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logSb.append("success");
            } else {
                logSb.append("failure=").append(status);
            }
            logSb.append(", newState=");
            switch (newState) {
                case BluetoothGattServer.STATE_CONNECTED:
                    logSb.append("onConnected");
                    removeDevice(device);
                    connectedDevices.add(device);
                    break;
                case BluetoothGattServer.STATE_CONNECTING:
                    logSb.append("connecting");
                    break;
                case BluetoothGattServer.STATE_DISCONNECTED:
                    logSb.append("disconnected");
                    removeDevice(device);
                    break;
                case BluetoothGattServer.STATE_DISCONNECTING:
                    logSb.append("disconnecting");
                    break;
                default:
                    logSb.append("unknown state=").append(newState);
                    break;
            }
            // the device is kept only if at least one callback explicitly accepts it
            final boolean[] deviceVaild = {false};
            forEach(callback -> {
                Boolean valid = callback.isValid(device);
                if (valid == null
                        || valid) {
                    callback.onConnectionStateChange(device, newState);
                }
                if (valid != null && valid) {
                    deviceVaild[0] = true;
                }
            });
            if (!deviceVaild[0]) {
                BluetoothGattServer server = mGattServer;
                if (server != null) {
                    LoggerUtil.w("0611", TAG, "invalid device");
                    server.cancelConnection(device);
                } else {
                    LoggerUtil.e("0611", TAG, "invalid device,gatt server is null,remove it");
                }
                removeDevice(device);
            }
            LoggerUtil.i("0611", TAG, "onConnectionStateChange: " + logSb);
        }

        /**
         * Matches by address, removes at most the first match, and relies on the copy-on-write
         * iterator to allow removal inside the loop.
         */
        private synchronized void removeDevice(BluetoothDevice device) {
            for (BluetoothDevice d : connectedDevices) {
                if (d.getAddress().equals(device.getAddress())) {
                    connectedDevices.remove(d);
                    break;
                }
            }
        }

        /**
         * The characteristic's stored value is what the listener receives as its default reply.
         */
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            LoggerUtil.i("0611", TAG, "onCharReadRequest, device=" + device.getAddress() + ", requestId=" + requestId
                    + ", offset=" + offset + ", uuid=" + characteristic.getUuid() + ", value=" + Arrays.toString(value));
            characteristicRequest(device, requestId, characteristic, offset, value, true);
        }

        /**
         * A null descriptor is what makes request() pick the characteristic callbacks.
         */
        private void characteristicRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, int offset, byte[] value, boolean read) {
            request(device, requestId, offset, null, value, read, characteristic);
        }

        /**
         * The written bytes go to the listener as they arrive; the characteristic's stored value
         * is not updated here.
         */
        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattCharacteristic characteristic,
                                                 final boolean preparedWrite, final boolean responseNeeded, final int offset, final byte[] value) {
            LoggerUtil.i("0611", TAG, "onCharWriteRequest: device=" + device.getAddress() + ", requestId=" + requestId + ", offset=" + offset + ", responseNeeded=" + responseNeeded
                    + ", preparedWrite=" + preparedWrite + ", uuid=" + characteristic.getUuid() + ", value=" + Arrays.toString(value));
            characteristicRequest(device, requestId, characteristic, offset, value, false);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            byte[] value = descriptor.getValue();
            LoggerUtil.i("0611", TAG, "onDesReadRequest, device=" + device.getAddress() + ", requestId=" + requestId + ", offset=" + offset
                    + ", uuid=" + descriptor.getUuid() + ", value=" + Arrays.toString(value));
            descriptorRequest(device, requestId, offset, descriptor, value, true);
        }

        /**
         * A descriptor that is not attached to a characteristic gets no response, because
         * request() finds the service through the characteristic.
         */
        private void descriptorRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor, byte[] value, boolean read) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            if (characteristic == null) {
                return;
            }
            request(device, requestId, offset, descriptor, value, read, characteristic);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            LoggerUtil.i("0611", TAG, "onDesWriteRequest, device=" + device.getAddress() + ", requestId=" + requestId + ", uuid=" + descriptor.getUuid()
                    + ", preparedWrite=" + preparedWrite + ", responseNeeded=" + responseNeeded + ", offset=" + offset + ", value=" + Arrays.toString(value));
            // Storing the value first means later reads of this descriptor return it through
            // onDescriptorReadRequest's default echo.
            descriptor.setValue(value);
            descriptorRequest(device, requestId, offset, descriptor, value, false);
        }

        /**
         * Both execute and cancel are answered with success and no payload.
         */
        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            LoggerUtil.i("0611", TAG, "onExecuteWrite: device=" + device.getAddress() + ", requestId=" + requestId + ", execute=" + execute);
            BluetoothGattServer gattServer = mGattServer;
            if (gattServer != null) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            LoggerUtil.i("0611", TAG, "onMtuChanged: mtu=" + mtu + ", device=" + device.getAddress());
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            BluetoothLeConnectManager.MyGattCallback.logStatus(TAG, "onNotificationSent, device=" + device.getAddress(), status, true);
        }

        @Override
        public void onPhyUpdate(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            BluetoothLeConnectManager.MyGattCallback.logStatus(TAG, "onPhyUpdate, device=" + device.getAddress() + ", txPhy=" + txPhy + ", rxPhy=" + rxPhy, status, true);
        }

        @Override
        public void onPhyRead(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            BluetoothLeConnectManager.MyGattCallback.logStatus(TAG, "onPhyRead, device=" + device.getAddress() + ", txPhy=" + txPhy + ", rxPhy=" + rxPhy, status, true);
        }

        /**
         * The latch is released before listeners are notified, so addGattServer moves on to the
         * next service whatever the status.
         */
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            BluetoothLeConnectManager.MyGattCallback.logStatus(TAG, "onServiceAdded, uuid=" + service.getUuid() + ", Thread=" + Thread.currentThread().getName(), status, true);
            synchronized (this) {
                releaseAddServiceCountDownLatch();
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                forEach(callback -> callback.onServiceAddSuccess(service));
            } else {
                forEach(callback -> callback.onServiceAddFailed(service, status));
            }
        }

        /**
         * Each listener's lambda returns true once it has answered the request or dropped the
         * device, and false when it passes. A listener qualifies only if getServiceUUIDs contains
         * the service UUID in UUID.toString form, which is lowercase.
         */
        private void request(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor,
                             byte[] toSend, boolean read, BluetoothGattCharacteristic characteristic) {
            BluetoothGattService service = characteristic.getService();
            if (service == null || service.getUuid() == null) {
                return;
            }
            BluetoothGattServer gattServer = mGattServer;
            if (gattServer != null) {
                forEach2(callback -> {
                    List<String> list = callback.getServiceUUIDs();
                    if (CollectionUtils.isEmpty(list)) {
                        return false;
                    }
                    if (list.contains(service.getUuid().toString())) {
                        // Only an explicit false cancels the connection; null is treated like true
                        // here.
                        Boolean valid = callback.isValid(device);
                        if (valid != null
                                && !valid) {
                            LoggerUtil.w("0611", TAG, "invalid device, cancel connection");
                            gattServer.cancelConnection(device);
                            return false;
                        } else {
                            final byte[] newData;
                            if (descriptor == null) {
                                if (read) {
                                    newData = callback.onCharacteristicReadRequest(device, characteristic, toSend);
                                } else {
                                    newData = callback.onCharacteristicWriteRequest(device, characteristic, toSend);
                                }
                            } else {
                                if (read) {
                                    newData = callback.onDescriptorReadRequest(device, descriptor, toSend);
                                } else {
                                    newData = callback.onDescriptorWriteRequest(device, descriptor, toSend);
                                }
                            }
                            // The link is dropped and the request is marked handled with no
                            // response sent.
                            if (newData == null) {
                                LoggerUtil.w("0611", TAG, "invalid data, cancel connection");
                                gattServer.cancelConnection(device);
                                return true;
                            }
                            // No response is sent, and false reports the request as not handled by
                            // this listener.
                            if (newData == LeAdvertiserCallback.IGNORE) {
                                return false;
                            }
                            String opsName = read ? "read" : "write";
                            // The status is always GATT_SUCCESS, and the listener's bytes are sent
                            // as returned, starting at the requested offset for reads.
                            final byte[] response = read && offset > 0
                                    ? Arrays.copyOfRange(newData, Math.min(offset, newData.length), newData.length) : newData;
                            // A 30-byte reply read at offset 22 sends bytes 22 to 29. At offset
                            // 40, min clamps the start to 30 and an empty array is sent. Writes
                            // echo the listener's bytes whole along with the request's offset.
                            final boolean successful = gattServer.sendResponse(device, requestId,
                                    // responses for read/write requests
                                    BluetoothGatt.GATT_SUCCESS, offset, response);
                            LoggerUtil.i("0611", TAG, "send=" + ByteUtils.byteToHexString(response) + " for " + opsName + "=" + successful);
                            return true;
                        }
                    }
                    return false;
                });
            } else {
                LoggerUtil.w("0611", TAG, "gatt server is null");
            }
        }
    }

    /**
     * Relays the result of the advertising start to listeners.
     */
    private class MyAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            LoggerUtil.i("0611", TAG, "onStartSuccess: " + settingsInEffect + ", Thread=" + Thread.currentThread().getName());
            forEach(LeAdvertiserCallback::onStartSuccess);
        }

        @Override
        public void onStartFailure(int errorCode) {
            // Runs before notifying listeners so the server is closed and isAdverting is false by
            // then. Because mAdvertiseCallback is still set, listeners get onStopAdvertising
            // before onStartFailure.
            stop();
            switch (errorCode) {
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    LoggerUtil.e("0611", TAG, "onStartFailure: already_started");
                    break;
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    LoggerUtil.e("0611", TAG, "onStartFailure: data_too_large");
                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    LoggerUtil.e("0611", TAG, "onStartFailure: too_many_advertisers");
                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    LoggerUtil.e("0611", TAG, "onStartFailure: feature_unsupported");
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    LoggerUtil.e("0611", TAG, "onStartFailure: internal_error");
                    break;
                default:
                    LoggerUtil.e("0611", TAG, "onStartFailure: unknown=" + errorCode);
                    break;
            }
            forEach(callback -> callback.onStartFailure(errorCode));
        }
    }

    /**
     * The return values of the request methods decide the GATT response, and getServiceUUIDs
     * limits which requests a listener sees.
     */
    public interface LeAdvertiserCallback {
        /**
         * request() compares against this by reference, so only this shared instance skips a
         * response; any other empty array is sent as an empty reply.
         */
        byte[] IGNORE = new byte[0];

        default void onStartSuccess() {
        }

        default void onStartFailure(int errorCode) {
        }

        default void onStopAdvertising() {
        }

        default void onServiceAddSuccess(BluetoothGattService service) {
        }

        default void onServiceAddFailed(BluetoothGattService service, int status) {
        }

        /**
         * Null means no opinion: the listener still gets callbacks but does not keep the device
         * connected by itself.
         */
        default Boolean isValid(BluetoothDevice device) {
            return null;
        }

        /**
         * @param newState - CONNECTED: 2; DISCONNECTED: 0.
         */
        default void onConnectionStateChange(BluetoothDevice device, int newState) {
        }

        /**
         * @return null 断开连接。{@link #IGNORE} 忽略本次读写。
         */
        byte[] onCharacteristicReadRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value);

        /**
         * @return null 断开连接。{@link #IGNORE} 忽略本次读写。
         */
        byte[] onCharacteristicWriteRequest(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value);

        /**
         * @return null 断开连接。{@link #IGNORE} 忽略本次读写。
         */
        default byte[] onDescriptorReadRequest(BluetoothDevice device, BluetoothGattDescriptor descriptor, byte[] value) {
            // Echoes the descriptor's stored value back to the reader.
            return value;
        }

        /**
         * @return null 断开连接。{@link #IGNORE} 忽略本次读写。
         */
        default byte[] onDescriptorWriteRequest(BluetoothDevice device, BluetoothGattDescriptor descriptor, byte[] value) {
            // Echoes the written bytes in the write response.
            return value;
        }

        /**
         * Entries must match UUID.toString output exactly. An empty list means this listener never
         * receives read or write requests.
         */
        List<String> getServiceUUIDs();
    }
}

/*
 * Keeps one Bluetooth LE GATT connection manager per device address in a static map, which
 * instance() fills and release() or releaseAll() empties. connect() opens the GATT link with a
 * fresh MyGattCallback; that callback tracks the connection state, discovers services, enables
 * notifications by writing the matching descriptors one at a time, and then reports
 * STATE_CONNECTED_WITH_DISCOVERED_SERVICES to the single listener. Incoming notifications go to a
 * lazily started ReceiverThread built from the listener's start and end markers, and the thread
 * hands results back through onReceiver to the listener. write() sends to the listener's write
 * characteristic and blocks for up to three seconds until onCharacteristicWrite wakes it. While a
 * PIN is set and the device is not yet bonded, a broadcast receiver answers pairing requests;
 * after a disconnect with a PIN, a reconnect timer is scheduled.
 */
package com.ralravex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.ralravex.bluetooth.protocol.ProtocolInfo;
import com.ralravex.bluetooth.protocol.ReceiverThread;
import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.data.BaseListenerManager;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.systemapi.Ble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance serves one address and one listener, which comes from BaseListenerManager; the
 * instance's monitor is shared by connect, write, release and the write-complete callback.
 */
public class BluetoothLeConnectManager extends BaseListenerManager<LeConnectCallback<?>>
        implements ReceiverThread.OnReceiverListener {
    /**
     * This value lies outside the BluetoothProfile states (0 to 3), so it can share mState and the
     * listener's state callback with them; it is reported only after service discovery and any
     * notification descriptor writes are done.
     */
    public static final int STATE_CONNECTED_WITH_DISCOVERED_SERVICES = 1000;
    /**
     * The key is the address after LeUtils.removeColon, so lookups must normalize the same way;
     * the map allows concurrent reads, and creation and removal also lock the class.
     */
    private static final ConcurrentHashMap<String, BluetoothLeConnectManager> DEVICE_MAP = new ConcurrentHashMap<>();

    private final String mAddress;

    private volatile BluetoothGatt mBluetoothGatt;
    /**
     * This holds a BluetoothProfile state or STATE_CONNECTED_WITH_DISCOVERED_SERVICES. It is
     * volatile because GATT callbacks on the connect handler write it while callers of connect or
     * getConnectedDevices read it.
     */
    private volatile int mState;
    /**
     * The first list holds start markers and the second holds end markers; setProtocolStartEnd
     * keeps both non-null and of equal size, or allows the whole pair to be null.
     */
    private Pair<List<byte[]>, List<byte[]>> mProtocolStartEnd;

    /**
     * This is created on the first notification in receiveData and is interrupted and cleared by
     * release.
     */
    private volatile ReceiverThread mReceiverThread;
    private BroadcastReceiver mReceiver;
    private final String TAG;
    /**
     * write() sets this, and onCharacteristicWrite compares it to decide whether to wake the
     * waiting writer.
     */
    private volatile String mLastWriteCharUUID = null;

    private BluetoothLeConnectManager(String address) {
        mAddress = address;
        TAG = "LeConnect-" + mAddress;
    }

    /**
     * This only looks up an existing manager and returns null when none was created or it was
     * released; it never creates one.
     */
    public static BluetoothLeConnectManager getInstance(String address) {
        address = LeUtils.removeColon(address);
        return DEVICE_MAP.get(address);
    }

    /**
     * This uses double-checked creation: the second get inside the class lock stops two threads
     * from each building a manager for the same address, where the later put would replace the
     * first.
     */
    static BluetoothLeConnectManager instance(String address) {
        address = LeUtils.removeColon(address);
        BluetoothLeConnectManager manager = DEVICE_MAP.get(address);
        if (manager == null) {
            synchronized (BluetoothLeConnectManager.class) {
                manager = DEVICE_MAP.get(address);
                if (manager == null) {
                    manager = new BluetoothLeConnectManager(address);
                    DEVICE_MAP.put(address, manager);
                }
            }
        }
        return manager;
    }

    /**
     * A manager counts as connected in both the raw connected state and the discovered-services
     * state; connecting and disconnecting managers are skipped, as are managers without a GATT or
     * device.
     */
    public static List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        Collection<BluetoothLeConnectManager> values = DEVICE_MAP.values();
        for (BluetoothLeConnectManager value : values) {
            int state = value.getState();
            BluetoothGatt gatt = value.mBluetoothGatt;
            if ((state == STATE_CONNECTED_WITH_DISCOVERED_SERVICES || state == BluetoothProfile.STATE_CONNECTED)
                    && gatt != null && gatt.getDevice() != null) {
                devices.add(gatt.getDevice());
            }
        }
        return devices;
    }

    /**
     * This is used only for log text; any other value prints as "unknown=" followed by the number.
     */
    private static String getBondStateStr(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "none";
            case BluetoothDevice.BOND_BONDING:
                return "bonding";
            case BluetoothDevice.BOND_BONDED:
                return "bonded";
            default:
                return "unknown=" + bondState;
        }
    }

    /**
     * Unregistering first keeps at most one receiver registered per manager when connect calls
     * this repeatedly.
     */
    private synchronized void register() {
        unregister();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                LoggerUtil.i("0611", TAG, "action:" + action);

                LeConnectCallback<?> listener = getListener();
                //pairing needs the listener's pin
                if (listener == null) {
                    LoggerUtil.e("0611", TAG, "listener is null");
                    return;
                }
                // With no listener or an empty PIN, every action is ignored, including bond state
                // changes.
                String pin = listener.getPin();
                if (TextUtils.isEmpty(pin)) {
                    LoggerUtil.e("0611", TAG, "pin is empty=" + pin);
                    return;
                }

                // Bond changes for other devices are dropped, because the broadcast arrives for
                // every device on the phone.
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    LoggerUtil.i("0611", TAG, "onReceive:" + "device=" + device);
                    if (device == null || !isManagedDevice(device)) {
                        return;
                    }
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int preState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                    LoggerUtil.i("0611", TAG, "onReceive:"
                            + "preState=" + getBondStateStr(preState) + ", curr=" + getBondStateStr(bondState));
                    // A change to BOND_NONE is reported as a bond error; the reason comes from an
                    // extra read by its string key, defaulting to ERROR, and Ble.getUnbondMessage
                    // turns it into text.
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", BluetoothDevice.ERROR);
                        String message = Ble.getUnbondMessage(reason);
                        LoggerUtil.i("0611", TAG, "onReceive:" + "unbound reason=" + message);
                        listener.onBondError(bondState, reason, message);
                    } else if (bondState == BluetoothDevice.BOND_BONDING) {
                        listener.onBondStateChanged(bondState);
                    } else if (bondState == BluetoothDevice.BOND_BONDED) {
                        listener.onBondStateChanged(bondState);
                        unregister();
                    }
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }
                    if (!isManagedDevice(device)) {
                        LoggerUtil.w("0611", TAG, "onReceive:" + "pairing request for other device=" + device);
                        return;
                    }
                    int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                    // Passkey confirmation and consent are accepted automatically, while a PIN
                    // request is answered with the listener's PIN encoded through the platform
                    // default charset by getBytes().
                    if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                        LoggerUtil.i("0611", TAG, "onReceive:" + "passkey_confirmation, setPairingConfirmation");
                        device.setPairingConfirmation(true);
                    } else if (variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        LoggerUtil.i("0611", TAG, "onReceive:" + "request pin");
                        device.setPin(pin.getBytes());
                    } else if (Ble.isPairingVariantConsent(variant)) {
                        LoggerUtil.i("0611", TAG, "onReceive:" + "consent, setPairingConfirmation");
                        device.setPairingConfirmation(true);
                    } else {
                        LoggerUtil.e("0611", TAG, "onReceive:" + "unknown pairingVariant=" + variant);
                    }
                }
            }
        };
        // Only bond state changes and pairing requests are acted on; the other actions in this
        // filter reach onReceive, pass the listener and PIN checks, and then match neither branch.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        Utils.getApp().registerReceiver(mReceiver, filter);
        LoggerUtil.i("0611", TAG, "registerReceiver");
    }

    /**
     * This compares the saved address with the device address after removeColon, ignoring case,
     * and returns false when either address is null.
     */
    private boolean isManagedDevice(BluetoothDevice device) {
        String address = device.getAddress();
        return address != null && mAddress != null
                && mAddress.equalsIgnoreCase(LeUtils.removeColon(address));
    }

    /**
     * After the first call mReceiver is null, so repeated calls from register, connect and release
     * do nothing.
     */
    private synchronized void unregister() {
        if (mReceiver != null) {
            Utils.getApp().unregisterReceiver(mReceiver);
            LoggerUtil.i("0611", TAG, "unregisterReceiver");
            mReceiver = null;
        }
    }

    /**
     * Because this is synchronized and checks isConnectingOrConnected first, a second call made
     * while a link is pending or up returns without opening another GATT.
     */
    synchronized void connect(BluetoothDevice device, Handler handler) {
        if (device != null) {
            if (isConnectingOrConnected()) {
                LoggerUtil.w("0611", TAG, "state=" + getState());
                return;
            }
            // The state is set to connecting before connectGatt, so later calls stop at the check
            // above even before the first callback arrives.
            setState(BluetoothProfile.STATE_CONNECTING);

            LeConnectCallback<?> listener = getListener();
            if (listener != null) {
                // The pairing receiver is needed only when a PIN exists and the device is not
                // bonded yet; otherwise any earlier receiver is removed.
                if (TextUtils.isEmpty(listener.getPin())
                        || device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    unregister();
                } else {
                    register();
                }
            }

            LoggerUtil.e("0611", TAG, "start connect " + LeUtils.removeColon(device.getAddress()));
            // This removes the device from BondedDeviceReconnectionManager, which the disconnect
            // path schedules with timer, before a new connection starts.
            BondedDeviceReconnectionManager.INSTANCE.remove(device);
            // autoConnect is false, transport is AUTO and the PHY mask is LE 1M; GATT callbacks
            // arrive on the given handler. Each connect creates a new MyGattCallback, so its
            // descriptor queue starts empty.
            BluetoothGatt gatt = device.connectGatt(Utils.getApp(), false,
                    new MyGattCallback(device.getAddress()), BluetoothDevice.TRANSPORT_AUTO, BluetoothDevice.PHY_LE_1M_MASK, handler);

            setBluetoothGatt(gatt);
        } else {
            LoggerUtil.e("0611", TAG, "bluetooth device is null");
        }
    }

    /**
     * This scans every service and writes to the first characteristic whose UUID string equals
     * listener.getWriteUUID(). It returns false when the GATT, listener or services are missing or
     * nothing matches; otherwise it returns writeCharacteristic's result, which says whether the
     * write was queued, not whether the peer acknowledged it.
     */
    synchronized boolean write(byte[] data) {
        BluetoothGatt bluetoothGatt = mBluetoothGatt;
        if (bluetoothGatt == null) {
            LoggerUtil.w("0611", TAG, "write:gatt is null");
            return false;
        }
        LeConnectCallback<?> listener = getListener();
        if (listener == null) {
            LoggerUtil.w("0611", TAG, "write:listener is null");
            return false;
        }

        List<BluetoothGattService> services = bluetoothGatt.getServices();
        if (CollectionUtils.isEmpty(services)) {
            LoggerUtil.w("0611", TAG, "write:services is empty");
            return false;
        }

        for (BluetoothGattService service : services) {
            if (service != null) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                if (CollectionUtils.isEmpty(characteristics)) {
                    continue;
                }
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    // UUID.toString() gives lowercase hex, so the listener's write UUID must be
                    // lowercase to match.
                    if (characteristic.getUuid().toString().equals(listener.getWriteUUID())) {

                        characteristic.setValue(data);
                        Log.e(TAG, "write before");
                        boolean write = mBluetoothGatt.writeCharacteristic(characteristic);
                        Log.e(TAG, "write after");

                        mLastWriteCharUUID = characteristic.getUuid().toString();
                        // wait until onCharacteristicWrite reports this characteristic, at most 3 seconds
                        try {
                            // wait releases this manager's monitor, which lets
                            // onCharacteristicWrite enter its synchronized block and call
                            // notifyAll. Other synchronized calls on this manager can also run
                            // during the wait. After 3000 ms the method continues as if woken, and
                            // the return value is the same either way.
                            this.wait(3000);
                        } catch (InterruptedException e) {
                            // This restores the interrupt flag so the caller can still see the
                            // interrupt after the early wake.
                            Thread.currentThread().interrupt();
                        }
                        LoggerUtil.e("0611", TAG, "write=" + write
                                + ", data=" + new String(data).trim());
                        return write;
                    }
                }
            }
        }

        return false;
    }

    /**
     * One callback object exists per connect; it keeps the notification descriptors still being
     * enabled for that connection.
     */
    public class MyGattCallback extends BluetoothGattCallback {
        private final String TAG;
        /**
         * These are the UUID strings of descriptors whose write has not been confirmed; the list
         * stays null until discovery queues one, and onDescriptorWrite ignores writes while it is
         * null.
         */
        private List<String> notifyDescriptorUUID;
        /**
         * The next descriptor is written only from onDescriptorWrite, so one descriptor write is
         * outstanding at a time.
         */
        private final List<BluetoothGattDescriptor> pendingDescriptors = new ArrayList<>();

        private MyGattCallback(String address) {
            TAG = "Gatt-" + LeUtils.removeColon(address);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            logStatus("onConnectionChange", status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    setState(newState);
                    if (getListener() != null) {
                        getListener().onConnectionStateChange(gatt.getDevice(), newState);
                    }

                    // Clearing here drops anything left from an earlier discovery on this callback
                    // before discoverServices fills the lists again.
                    notifyDescriptorUUID = null;
                    pendingDescriptors.clear();
                    boolean discoverServices = gatt.discoverServices();
                    LoggerUtil.i("0611", TAG, "onConnectionChange:connected, discoverServices=" + discoverServices);
                    // If discovery cannot start, the listener hears of the failure, but mState
                    // stays at STATE_CONNECTED.
                    if (!discoverServices && getListener() != null) {
                        getListener().onConnectFailed(gatt.getDevice());
                    }
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    LoggerUtil.i("0611", TAG, "onConnectionChange:connecting");
                    setState(newState);
                    if (getListener() != null) {
                        getListener().onConnectionStateChange(gatt.getDevice(), newState);
                    }
                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    LoggerUtil.w("0611", TAG, "onConnectionChange:disconnecting");
                    setState(newState);
                    if (getListener() != null) {
                        getListener().onConnectionStateChange(gatt.getDevice(), newState);
                    }
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    LoggerUtil.w("0611", TAG, "onConnectionChange:disconnected");
                    // release(true) closes the GATT, stops the receiver thread and removes this
                    // manager from DEVICE_MAP before the listener is told, so getInstance for this
                    // address returns null from then on.
                    release();
                    setState(newState);

                    LeConnectCallback<?> listener = getListener();
                    if (listener != null) {
                        listener.onConnectionStateChange(gatt.getDevice(), newState);

                        String pin = listener.getPin();
                        int bondState = gatt.getDevice().getBondState();
                        LoggerUtil.w("0611", TAG, "hasPin=" + !TextUtils.isEmpty(pin)
                                + ", bondState=" + getBondStateStr(bondState));
                        // A reconnect timer is scheduled whenever a PIN is set, whatever the bond
                        // state; bondState is only logged. The delay comes from the listener.
                        if (!TextUtils.isEmpty(pin)) {
                            long delay = listener.bondedDeviceReconnectInterval();
                            BondedDeviceReconnectionManager.INSTANCE.timer(
                                    gatt.getDevice(), delay);
                        }
                    }
                    break;

                default:
                    LoggerUtil.e("0611", TAG, "onConnectionChange:unknown state=" + newState);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            logStatus("onServicesDiscovered", status);
            // This records whether any descriptor was queued, which decides whether readiness is
            // reported at the end of this method or later from onDescriptorWrite.
            boolean descriptorsQueued = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                if (services == null) {
                    LoggerUtil.d("0611", TAG, "onServicesDiscovered:services is null");
                    if (getListener() != null) {
                        getListener().onConnectFailed(gatt.getDevice());
                    }
                    return;
                } else if (services.isEmpty()) {
                    LoggerUtil.d("0611", TAG, "onServicesDiscovered:services is empty");
                    if (getListener() != null) {
                        getListener().onConnectFailed(gatt.getDevice());
                    }
                    return;
                }
                if (getListener() == null) {
                    LoggerUtil.d("0611", TAG, "onServicesDiscovered:listener is null");
                    return;
                }
                // Notify UUIDs are matched against UUID.toString(), which is lowercase, so
                // listener entries must be lowercase.
                List<String> uuids = getListener().getNotifyUUIDs();
                if (CollectionUtils.isEmpty(uuids)) {
                    LoggerUtil.d("0611", TAG, "onServicesDiscovered:don't need enable notify");
                    // With no notify UUIDs the connection is reported ready at once, and the
                    // return skips the final readiness check.
                    getListener().onConnectionStateChange(gatt.getDevice(), STATE_CONNECTED_WITH_DISCOVERED_SERVICES);
                    return;
                }

                for (BluetoothGattService service : services) {
                    LoggerUtil.d("0611", TAG, "service uuid=" + service.getUuid() + ", service type=" + service.getType());
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    if (characteristics == null) {
                        continue;
                    }

                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        LoggerUtil.d("0611", TAG, "characteristic uuid=" + characteristic.getUuid()
                                + ", characteristic proper=" + characteristic.getProperties());
                        // For each matching characteristic, local notification is enabled and each
                        // of its descriptors is queued with ENABLE_NOTIFICATION_VALUE. Duplicate
                        // UUID strings are kept: two matching characteristics with one descriptor
                        // each give two equal entries, each onDescriptorWrite removes one entry,
                        // and the second callback empties the list and reports ready.
                        if (uuids.contains(characteristic.getUuid().toString())) {
                            gatt.setCharacteristicNotification(characteristic, true);
                            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                            if (descriptors == null) {
                                continue;
                            }

                            for (BluetoothGattDescriptor descriptor : descriptors) {
                                descriptorsQueued = true;
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                pendingDescriptors.add(descriptor);
                                if (notifyDescriptorUUID == null) {
                                    notifyDescriptorUUID = new ArrayList<>();
                                }
                                notifyDescriptorUUID.add(descriptor.getUuid().toString());
                            }

                            LoggerUtil.i("0611", TAG, "onServicesDiscovered:enable notify");
                        }
                    }
                }
                // Only the head of the queue is written here; onDescriptorWrite writes the rest.
                if (!pendingDescriptors.isEmpty()) {
                    gatt.writeDescriptor(pendingDescriptors.remove(0));
                }
            } else if (getListener() != null) {
                getListener().onConnectFailed(gatt.getDevice());
            }

            // without pending descriptor writes the connection is ready now
            if (status == BluetoothGatt.GATT_SUCCESS && !descriptorsQueued && getListener() != null) {
                getListener().onConnectionStateChange(gatt.getDevice(), STATE_CONNECTED_WITH_DISCOVERED_SERVICES);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The bytes are decoded with the default charset only for logging.
            LoggerUtil.i("0611", TAG, "onRead:" + new String(characteristic.getValue()).trim());

            logStatus("onCharacteristicRead", status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LoggerUtil.i("0611", TAG, "onWrite:" + new String(characteristic.getValue()).trim());

            // Only a write to the characteristic that write() last targeted wakes the writer, and
            // the status is not checked, so a failed write also ends the wait. notifyAll wakes
            // every thread waiting on this manager.
            if (characteristic.getUuid().toString().equals(mLastWriteCharUUID)) {
                Log.e(TAG, "write complete1");
                synchronized (BluetoothLeConnectManager.this) {
                    BluetoothLeConnectManager.this.notifyAll();
                }
                Log.e(TAG, "write complete2");
            }

            logStatus("onWrite", status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LoggerUtil.i("0611", TAG, "onChanged:" + new String(characteristic.getValue()).trim());

            // Notification bytes go to the framing thread; when no start and end markers are set,
            // receiveData drops them.
            receiveData(characteristic.getValue());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            logStatus("onDesRead", status);
            LoggerUtil.i("0611", TAG, "onDesRead:value=" + new String(descriptor.getValue()).trim());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LoggerUtil.i("0611", TAG, "onDesWrite:, value=" + new String(descriptor.getValue()).trim());

            logStatus("onDesWrite", status);

            // The UUID entry is removed and the next queued descriptor is written whatever the
            // status, so a failed write does not stop the chain.
            if (notifyDescriptorUUID != null) {
                notifyDescriptorUUID.remove(descriptor.getUuid().toString());
                if (!pendingDescriptors.isEmpty()) {
                    gatt.writeDescriptor(pendingDescriptors.remove(0));
                }
                // Readiness is reported only after the last confirmed descriptor empties the list.
                if (notifyDescriptorUUID.isEmpty() && getListener() != null) {
                    getListener().onConnectionStateChange(gatt.getDevice(), STATE_CONNECTED_WITH_DISCOVERED_SERVICES);
                }
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            logStatus("onReliableWrite", status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LoggerUtil.i("0611", TAG, "onRssi:rssi=" + rssi);

            logStatus("onReadRemoteRssi", status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LoggerUtil.i("0611", TAG, "onMtu: mtc=" + mtu);
            logStatus("onMtuChanged", status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            LoggerUtil.i("0611", TAG, "onPhyUpdate: txPhy=" + txPhy + ", rxPhy=" + rxPhy);
            logStatus("onPhyUpdate", status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            LoggerUtil.i("0611", TAG, "onPhyRead:txPhy=" + txPhy + ", rxPhy=" + rxPhy);
            logStatus("onPhyRead", status);
        }


        /**
         * This uses the callback's own device-specific tag.
         */
        private void logStatus(String message, int status) {
            logStatus(this.TAG, message, status);
        }

        /**
         * By default a success status is not logged.
         */
        public static void logStatus(String TAG, String message, int status) {
            logStatus(TAG, message, status, false);
        }

        /**
         * This maps a GATT status to its name and logs it at info level; GATT_SUCCESS is logged
         * only when showSuccess is true, and unknown codes print as numbers.
         */
        public static void logStatus(String TAG, String message, int status, boolean showSuccess) {
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (showSuccess) {
                        LoggerUtil.i("0611", TAG, message + ":SUCCESS");
                    }
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    LoggerUtil.i("0611", TAG, message + ":FAILURE");
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    LoggerUtil.i("0611", TAG, message + ":INSUFFICIENT_AUTHENTICATION");
                    break;
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    LoggerUtil.i("0611", TAG, message + ":INSUFFICIENT_ENCRYPTION");
                    break;
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    LoggerUtil.i("0611", TAG, message + ":INVALID_ATTRIBUTE_LENGTH");
                    break;
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    LoggerUtil.i("0611", TAG, message + ":INVALID_OFFSET");
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    LoggerUtil.i("0611", TAG, message + ":READ_NOT_PERMITTED");
                    break;
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    LoggerUtil.i("0611", TAG, message + ":REQUEST_NOT_SUPPORTED");
                    break;
                case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                    LoggerUtil.i("0611", TAG, message + ":CONNECTION_CONGESTED");
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    LoggerUtil.i("0611", TAG, message + ":WRITE_NOT_PERMITTED");
                    break;
                case BluetoothGatt.GATT_SERVER:
                    LoggerUtil.i("0611", TAG, message + ":SERVER");
                    break;
                default:
                    LoggerUtil.i("0611", TAG, message + ":unknown status=" + status);
                    break;
            }
        }
    }

    /**
     * This is true when every bit of check is set in i; for example, i = 0x1A and check = 0x0A
     * give 0x0A, so it is true, while check = 0x05 gives 0x00, so it is false.
     */
    private static boolean isProperty(int i, int check) {
        return (i & check) == check;
    }

    /**
     * Disconnecting and disconnected states both count as not connected, so connect() may proceed
     * while a disconnect is still in progress.
     */
    boolean isConnectingOrConnected() {
        return getState() == BluetoothProfile.STATE_CONNECTING
                || getState() == STATE_CONNECTED_WITH_DISCOVERED_SERVICES
                || getState() == BluetoothProfile.STATE_CONNECTED;
    }

    private void setBluetoothGatt(BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
    }

    @Override
    public void setListener(LeConnectCallback<?> listener) {
        super.setListener(listener);
        setProtocolStartEnd(listener.getProtocolStartEnd());
    }

    /**
     * A null pair means no framing. A pair with a null side, or with two start markers but one end
     * marker, throws. An already running ReceiverThread keeps the markers it was started with.
     */
    void setProtocolStartEnd(Pair<List<byte[]>, List<byte[]>> protocolStartEnd) {
        if (protocolStartEnd != null) {
            if (protocolStartEnd.first == null || protocolStartEnd.second == null) {
                throw new RuntimeException("protocol start or end is null");
            } else if (protocolStartEnd.first.size() != protocolStartEnd.second.size()) {
                throw new RuntimeException("protocol start and end size must be same.");
            }
        }
        mProtocolStartEnd = protocolStartEnd;
    }

    private int getState() {
        return mState;
    }

    private void setState(int state) {
        mState = state;
    }

    /**
     * The thread starts lazily on the first notification, and only when both marker lists are
     * non-empty. It is read into a local variable because release may clear the volatile field at
     * any time.
     */
    private void receiveData(byte[] bytes) {
        if (mReceiverThread == null) {
            if (mProtocolStartEnd != null) {
                if (!CollectionUtils.isEmpty(mProtocolStartEnd.first) && !CollectionUtils.isEmpty(mProtocolStartEnd.second)) {
                    mReceiverThread = ReceiverThread.start(
                            new ProtocolInfo(mProtocolStartEnd.first, mProtocolStartEnd.second));
                    mReceiverThread.setOnReceiverListener(this);
                }
            }
        }
        ReceiverThread receiverThread = mReceiverThread;
        if (receiverThread != null) {
            receiverThread.writeBytes(bytes);
        }
    }

    /**
     * Each manager is released without removing its own map entry while the values are iterated,
     * and the map is cleared afterwards; the static lock is the same class lock that instance()
     * and release use for the map.
     */
    public synchronized static void releaseAll() {
        LoggerUtil.w("0611", "BluetoothLeConnect", "releaseAll");
        Collection<BluetoothLeConnectManager> values = DEVICE_MAP.values();
        for (BluetoothLeConnectManager value : values) {
            value.release(false);
        }
        DEVICE_MAP.clear();
    }

    /**
     * This also removes the manager from DEVICE_MAP, so a later instance() call for this address
     * builds a new manager.
     */
    public synchronized void release() {
        release(true);
    }

    /**
     * The steps run in this order: unregister the receiver, close the GATT, stop the receiver
     * thread, optionally remove the map entry, then set the state to disconnected. mBluetoothGatt
     * is left set, so getConnectedDevices relies on the state to skip it.
     */
    public synchronized void release(boolean removeAddress) {
        unregister();
        if (mBluetoothGatt != null) {
            LoggerUtil.w("0611", TAG, "close gatt");
            mBluetoothGatt.close();
        }
        if (mReceiverThread != null) {
            LoggerUtil.w("0611", TAG, "interrupt receiver thread");
            mReceiverThread.interrupt();
            mReceiverThread = null;
        }
        if (removeAddress) {
            LoggerUtil.w("0611", TAG, "remove address");
            // Removal takes the class lock used by instance(), so it cannot interleave with the
            // double-checked creation for the same address.
            synchronized (BluetoothLeConnectManager.class) {
                DEVICE_MAP.remove(mAddress);
            }
        }
        LoggerUtil.w("0611", TAG, "set state to disconnected");
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    @Override
    public Boolean onReceiver(byte[] value) {
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && getListener() != null) {
            return ((LeConnectCallback<?>) getListener()).onDataReceiver(mBluetoothGatt.getDevice(), value);
        }
        return true;
    }
}

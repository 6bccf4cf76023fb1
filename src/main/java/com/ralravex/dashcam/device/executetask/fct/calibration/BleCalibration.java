/*
 * Runs the Bluetooth part of a factory calibration as a single shared instance: it switches the
 * adapter on or off and answers test commands with the device MAC address, the strongest signal
 * strength of a named peer, or a distance estimated from that peer's signal. Power changes are
 * asynchronous, so the caller registers a broadcast receiver first, then toggles the adapter; the
 * receiver reports the final state and unregisters itself. Once the adapter is on, an inner
 * Bluetooth thread is created that advertises, hosts a GATT server and runs BLE scans. Results go
 * out through send, sendOK and sendError, and the outer methods only forward to that inner object.
 */
package com.ralravex.dashcam.device.executetask.fct.calibration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.common.utils.RxUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that owns at most one inner Bluetooth object at a time, created lazily once the
 * adapter is enabled and dropped in stop.
 */
public class BleCalibration extends BaseCalibration {
    /**
     * Null until the adapter has been seen enabled by createBluetooth, and null again after stop;
     * the command methods check it before forwarding.
     */
    Bluetooth bluetooth;

    /**
     * Private so that only the holder class can build the instance returned by getInstance.
     */
    private BleCalibration() {

    }

    /**
     * Must be called before enabling or disabling the adapter, because the receiver is what
     * reports the final on or off state back to the caller.
     */
    public void registerBleReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        Utils.getApp().registerReceiver(mBleBroadCastReceiver, intentFilter);
    }

    /**
     * Called from the receiver itself once a final on or off state arrives, so each registration
     * covers one power change.
     */
    public void unregisterBleReceiver() {
        Utils.getApp().unregisterReceiver(mBleBroadCastReceiver);
    }

    /**
     * Listens for adapter power changes and ACL link events; only the final STATE_ON and STATE_OFF
     * lead to replies, and the intermediate states and link events are only logged.
     */
    private BroadcastReceiver mBleBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default 0 matches none of the cases below, so an intent without a state
                    // extra falls through and is ignored.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            logger.Log_e("ble turning on");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // Unregisters before handling the state, so a later power change is
                            // not seen until registerBleReceiver is called again.
                            unregisterBleReceiver();
                            logger.Log_e("ble on");
                            onBleEnabled();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            logger.Log_e("ble turning off");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            unregisterBleReceiver();
                            logger.Log_e("ble off");
                            onBleDisabled();
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    logger.Log_e("ble connected");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    logger.Log_e("ble disconnected");
                    break;
            }
        }
    };

    /**
     * Reports power on and then makes sure the inner Bluetooth object exists, which starts
     * advertising and the GATT server in its constructor.
     */
    public void onBleEnabled() {
        send("set ble power on", true);
        createBluetooth();
    }

    /**
     * Creates the inner object only if none exists and the adapter is already on, so repeated
     * enable calls never build a second advertiser or GATT server.
     */
    private void createBluetooth() {
        if (null == bluetooth && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetooth = new Bluetooth();
        }
    }

    /**
     * Only reports the off state; dropping the inner object is done in stop.
     */
    public void onBleDisabled() {
        send("set ble power off", true);

    }

    /**
     * If the adapter is on, the off reply is deferred until the receiver sees STATE_OFF; if it is
     * already off, the reply is sent at once.
     */
    public void stop() {
        // isBleEnable may create the inner object as a side effect, which is then interrupted and
        // dropped just below.
        if (isBleEnable()) {
            registerBleReceiver();
            // The adapter turns off asynchronously; onBleDisabled is called later from the
            // receiver, not here.
            BluetoothAdapter.getDefaultAdapter().disable();
            if (bluetooth != null) {
                // Interrupt only sets the thread's flag; the receive loop in run checks it after
                // each completed connection.
                bluetooth.interrupt();
                bluetooth = null;
            }
        } else {
            onBleDisabled();
        }
    }

    /**
     * Two paths: an adapter that is already on is reported at once through onBleEnabled, otherwise
     * enable is requested and the receiver reports STATE_ON later.
     */
    public void bluetoothEnable() {
        registerBleReceiver();
        {
            if (isBleEnable()) {
                onBleEnabled();
            } else {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        }
    }

    /**
     * Besides answering, this creates the inner Bluetooth object whenever the adapter is on, so
     * callers that only query still end up with one.
     */
    public boolean isBleEnable() {

        boolean isBleEnable = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (isBleEnable) {
            createBluetooth();
        }
        return isBleEnable;
    }

    /**
     * With no inner object this returns without sending any reply, so a caller waiting for an
     * answer gets none.
     */
    public void getBleDistance(String name) {
        if (bluetooth != null) bluetooth.getBleDistance(name);
    }

    public void getRSSI(String name) {
        if (bluetooth != null) bluetooth.getRSSI(name);
    }

    /**
     * Defaults to keeping the separators in the reported address.
     */
    public void getBluetoothMac() {
        getBluetoothMac(true);
    }

    /**
     * Without an inner object there is no adapter state to read, so an error reply is sent
     * instead.
     */
    public void getBluetoothMac(boolean needSeparator) {
        if (bluetooth == null) {
            sendError();
        } else {
            bluetooth.getBluetoothMac(needSeparator);
        }
    }

    /**
     * The holder class is loaded on the first call here, so the instance is created then and only
     * once.
     */
    public static BleCalibration getInstance() {
        return SingleInstanceHolder.instance;
    }

    private static class SingleInstanceHolder {
        private static final BleCalibration instance = new BleCalibration();
    }

    /**
     * Built on a Thread so that run can block in accept and reads; while it runs, run keeps an
     * RFCOMM receive loop going, and the constructor sets up BLE advertising and the GATT service.
     */
    private class Bluetooth extends Thread {
        /**
         * Also placed in the scan response, so scanners can find the device by this service.
         */
        public final UUID UUID_SERVICE = UUID.fromString("10000000-0000-0000-0000-000000000000"); // SERVICE_UUID
        public final UUID UUID_CHAR_READ_NOTIFY = UUID.fromString("11000000-0000-0000-0000-000000000000"); // CHAR_READ_UUID
        public final UUID UUID_DESC_NOTITY = UUID.fromString("11100000-0000-0000-0000-000000000000"); // DESC_UUID
        public final UUID UUID_CHAR_WRITE = UUID.fromString("12000000-0000-0000-0000-000000000000"); // CHAR_WRITE_UUID
        /**
         * Timeout task of the current scan, scheduled by getRSSI or getBleDistance and cancelled
         * when a result is sent; a new scan overwrites it.
         */
        ScheduledFuture<?> error;
        /**
         * Target device name, read by both scan callbacks to filter results.
         */
        String name;
        /**
         * Taken from the adapter on each scan request and reused by the scan callbacks and the
         * timeout tasks to stop the scan.
         */
        BluetoothLeScanner scanner;
        /**
         * Default adapter, set in the constructor and read by every other method of this class.
         */
        BluetoothAdapter ble;
        /**
         * Only logs whether advertising started; a failure code does not change any state or
         * reply.
         */
        AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                logger.Log_e("Bluetooth_tester", "onStartSuccess");
            }

            @Override
            public void onStartFailure(int errorJSON) {
                logger.Log_e("Bluetooth_tester", "onStartFailure");
            }
        };
        /**
         * GATT server handlers: reads return generated text, writes are echoed back, and enabling
         * notifications starts a short burst of notify messages to that device.
         */
        BluetoothGattServerCallback mBluetoothGattServerCallback = new BluetoothGattServerCallback() {
            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                logger.Log_e("Bluetooth_tester", String.format("onConnectionStateChange:%s,%s,%s,%s", device.getName(), device.getAddress(), status, newState));
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                logger.Log_e("Bluetooth_tester", String.format("onServiceAdded:%s,%s", status, service.getUuid()));
            }

            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                logger.Log_e("Bluetooth_tester", String.format("onCharacteristicReadRequest:%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, offset, characteristic.getUuid()));
                // Read requests are answered with the current time in milliseconds as text, so
                // each read returns a different value.
                String value = "" + System.currentTimeMillis();
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value.getBytes());
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                // Bytes are turned into a String only for the log line; the response below echoes
                // the raw bytes.
                String content = new String(value);
                logger.Log_e("Bluetooth_tester", String.format("onCharacteristicWriteRequest:%s,%s,%s,%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, characteristic.getUuid(), preparedWrite, responseNeeded, offset, content));
                // Echoes the written bytes back with success status.
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }

            @Override
            public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                logger.Log_e("Bluetooth_tester", String.format("onDescriptorReadRequest:%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, offset, descriptor.getUuid()));
                // Answers descriptor reads with "DESC_" and a random number from 0 to 99.
                String value = "DESC_" + (int) (Math.random() * 100);
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value.getBytes());
            }

            @Override
            public void onDescriptorWriteRequest(final BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                // The bytes are rendered as text such as "[1, 0]", and the check below compares
                // that text with the rendering of the enable-notification constant.
                String content = Arrays.toString(value);
                logger.Log_e("Bluetooth_tester", String.format("onDescriptorWriteRequest:%s,%s,%s,%s,%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, descriptor.getUuid(), preparedWrite, responseNeeded, offset, content));
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                // Only the enable-notification value starts notifications; any other descriptor
                // write is just echoed.
                if (Arrays.toString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).equals(content)) {
                    final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                    // A separate thread is used because the sleeps below would otherwise block the
                    // GATT callback for 15 seconds.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Sends five notifications, one every 3 seconds, each "CHAR_" plus a
                            // random number from 0 to 99; false requests a notification rather
                            // than an indication.
                            for (int i = 0; i < 5; i++) {
                                SystemClock.sleep(3000);
                                String value = "CHAR_" + (int) (Math.random() * 100);
                                characteristic.setValue(value);
                                mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, false);
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                logger.Log_e("Bluetooth_tester", String.format("onExecuteWrite:%s,%s,%s,%s", device.getName(), device.getAddress(), requestId, execute));
            }

            @Override
            public void onNotificationSent(BluetoothDevice device, int status) {
                logger.Log_e("Bluetooth_tester", String.format("onNotificationSent:%s,%s,%s", device.getName(), device.getAddress(), status));
            }

            @Override
            public void onMtuChanged(BluetoothDevice device, int mtu) {
                logger.Log_e("Bluetooth_tester", String.format("onMtuChanged:%s,%s,%s", device.getName(), device.getAddress(), mtu));
            }
        };

        /**
         * Does the same setup as the constructor: renames the adapter, starts advertising and
         * opens a GATT server with the service.
         */
        public void startService() {
            BluetoothManager bluetoothManager = (BluetoothManager) Utils.getApp().getSystemService(Context.BLUETOOTH_SERVICE);
            ble = BluetoothAdapter.getDefaultAdapter();
            ble.setName("CV200_BLE");
            AdvertiseSettings settings = (new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .build());
            AdvertiseData advertiseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .setIncludeTxPowerLevel(true)
                    .addManufacturerData(0x0001, new byte[]{0x17, 0x21})
                    .build();

            AdvertiseData scanResponseData = new AdvertiseData.Builder()
                    .addManufacturerData(0x0002, new byte[]{0x42, 0x42})
                    .addServiceUuid(new ParcelUuid(UUID_SERVICE))
                    .build();

            // The advertiser is null when the adapter does not offer it, and then no advertising
            // starts but the GATT server is still set up.
            mBluetoothLeAdvertiser = ble.getBluetoothLeAdvertiser();
            if (mBluetoothLeAdvertiser != null) {
                mBluetoothLeAdvertiser.startAdvertising(settings, advertiseData, scanResponseData, mAdvertiseCallback);
            }
            // One primary service with two characteristics: a readable and notifying one carrying
            // a writable descriptor that clients use to enable notifications, and a write-only
            // one.
            BluetoothGattService gattService = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(UUID_CHAR_READ_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID_DESC_NOTITY, BluetoothGattDescriptor.PERMISSION_WRITE);
            gattCharacteristic.addDescriptor(descriptor);
            gattService.addCharacteristic(gattCharacteristic);
            gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID_CHAR_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            // If the manager or the server is unavailable, the service is not added and the GATT
            // callbacks are never invoked.
            if (bluetoothManager != null) {
                mBluetoothGattServer = bluetoothManager.openGattServer(Utils.getApp(), mBluetoothGattServerCallback);
            }
            if (mBluetoothGattServer != null) mBluetoothGattServer.addService(gattService);
        }

        /**
         * Declared after the callbacks that use it; the callbacks read it only when a request
         * arrives, by which time startup has assigned it.
         */
        private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
        private BluetoothGattServer mBluetoothGattServer;

        /**
         * Does all BLE setup at construction: renames the adapter, starts connectable advertising
         * at high power and low latency with name, power level and manufacturer data, and opens
         * the GATT server.
         */
        public Bluetooth() {
            BluetoothManager bluetoothManager = (BluetoothManager) Utils.getApp().getSystemService(Context.BLUETOOTH_SERVICE);
            ble = BluetoothAdapter.getDefaultAdapter();
            ble.setName("CV200_BLE");
            AdvertiseSettings settings = (new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .build());
            AdvertiseData advertiseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .setIncludeTxPowerLevel(true)
                    .addManufacturerData(0x0001, new byte[]{0x17, 0x21})
                    .build();

            AdvertiseData scanResponseData = new AdvertiseData.Builder()
                    .addManufacturerData(0x0002, new byte[]{0x42, 0x42})
                    .addServiceUuid(new ParcelUuid(UUID_SERVICE))
                    .build();

            // A null advertiser is skipped, leaving only the GATT server running.
            mBluetoothLeAdvertiser = ble.getBluetoothLeAdvertiser();
            if (mBluetoothLeAdvertiser != null) {
                mBluetoothLeAdvertiser.startAdvertising(settings, advertiseData, scanResponseData, mAdvertiseCallback);
            }
            // Builds the same service layout as startService.
            BluetoothGattService gattService = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(UUID_CHAR_READ_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID_DESC_NOTITY, BluetoothGattDescriptor.PERMISSION_WRITE);
            gattCharacteristic.addDescriptor(descriptor);
            gattService.addCharacteristic(gattCharacteristic);
            gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID_CHAR_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            if (bluetoothManager != null) {
                mBluetoothGattServer = bluetoothManager.openGattServer(Utils.getApp(), mBluetoothGattServerCallback);
            }
            if (mBluetoothGattServer != null) mBluetoothGattServer.addService(gattService);
        }

        /**
         * Reports whether a default adapter was found when the constructor ran.
         */
        boolean supportBluetooth() {
            return ble != null;
        }

        /**
         * Stops classic discovery and sets the interrupt flag that ends the receive loop in run.
         */
        void bluetoothPenetrateOff() {
            ble.cancelDiscovery();
            this.interrupt();
        }

        /**
         * Starts classic discovery; the scan methods call this and wait 3 seconds when the LE
         * scanner is not yet available.
         */
        void bluetoothPenetrateOn() {
            ble.startDiscovery();
        }

        /**
         * First tries the address held by the adapter's internal service object through
         * reflection, then falls back to the adapter's public getAddress.
         */
        public String getBluetoothMac(boolean format) {
            String mac = null;
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Class<? extends BluetoothAdapter> aClass = bluetoothAdapter.getClass();
                // Reflection on a hidden field; any exception, such as a missing field or method,
                // is printed and leaves mac null so the fallback below is used.
                Field field = aClass.getDeclaredField("mService");
                field.setAccessible(true);
                Object iBluetoothManager = field.get(bluetoothAdapter);
                if (null != iBluetoothManager) {
                    Class<?> iBluetoothManagerClass = iBluetoothManager.getClass();
                    Method bluetoothManager = iBluetoothManagerClass.getMethod("getAddress");
                    Object invoke = bluetoothManager.invoke(iBluetoothManager);
                    if (invoke instanceof String) {
                        mac = (String) invoke;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty or null result from both sources ends in an error reply, and null is
            // returned.
            if (TextUtils.isEmpty(mac)) mac = ble.getAddress();
            if (TextUtils.isEmpty(mac)) {
                sendError();
            } else {
                // With format false the address is passed through LeUtils.removeColon before it is
                // sent.
                if (!format) mac = LeUtils.removeColon(mac);
                send(String.format("pBLEMAC:\"%s\"", mac), true);
            }
            return mac;
        }

        /**
         * Receive loop: each pass accepts one RFCOMM connection, reads it until the peer closes it
         * and forwards the text, then checks the interrupt flag.
         */
        @Override
        public void run() {
            try {
                do {
                    // A random UUID is generated on each pass, so a client must learn it from the
                    // service record rather than use a fixed value.
                    BluetoothServerSocket serverSocket = ble.listenUsingRfcommWithServiceRecord("vendor_rfcomm", UUID.randomUUID());
                    // Blocks until a client connects, so an interrupt is only noticed after a
                    // connection has been handled.
                    BluetoothSocket socket = serverSocket.accept();
                    InputStream inputStream = socket.getInputStream();
                    // Joining the current thread on itself just waits up to one second, and throws
                    // InterruptedException if interrupted, which ends the loop.
                    join(TimeUnit.SECONDS.toMillis(1));
                    byte[] bytes = new byte[1024];
                    int read;
                    // Incoming data is collected into a 2048-byte buffer across reads of up to
                    // 1024 bytes each.
                    ByteBuffer dynamicBuffer = ByteBuffer.allocate(1024 * 2);
                    // read returns -1 at end of stream, so this ends only when the peer closes the
                    // connection.
                    while (((read = inputStream.read(bytes)) >= 0)) {
                        dynamicBuffer.put(bytes, 0, read);
                    }
                    // Sends a fixed header line, then the buffer's whole backing array decoded as
                    // text.
                    send("Penetrate receiver", false);
                    send(new String(dynamicBuffer.array()), false);
                    inputStream.close();
                    socket.close();
                } while (!interrupted());
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Turns signal strength into a distance value: 10 raised to (|rssi| - 59) / 25, rounded to
         * two decimals.
         */
        public double getDistance(double Rssi) {
            double ABS_IRssi = Math.abs(Rssi);
            // For rssi -84 this is (84 - 59) / 25 = 1, giving 10.0; for rssi -59 it is 0, giving
            // 1.0.
            double power = (ABS_IRssi - 59) / 25;
            double power_result = Math.pow(10, power);
            // Multiplying by 100, rounding and dividing by 100 keeps two decimals, so 3.98107
            // becomes 3.98.
            return (double) Math.round(power_result * 100) / 100;
        }

        /**
         * Scans for a device with the given name, collects every RSSI seen for 5 seconds and
         * reports the largest, or reports an error after 15 seconds.
         */
        public void getRSSI(String name) {
            this.name = name;
            scanner = ble.getBluetoothLeScanner();
            // Clears readings from an earlier request so only this scan's values are compared.
            if (rssiList != null && rssiList.size() > 0) rssiList.clear();
            // The LE scanner can be null, so classic discovery is started and the scanner is
            // fetched again after 3 seconds.
            if (null == scanner) {
                bluetoothPenetrateOn();
                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(3));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                scanner = ble.getBluetoothLeScanner();
            }

            // Still no scanner: sends a text note and an error.
            if (null == scanner) {
                send("scanner == null", false);
                sendError();
                stopDiscovery();
            } else {

                // Filters by device name so only the target's results reach the callback; the
                // callback also checks the name itself.
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                ScanFilter filter = new ScanFilter.Builder().
                        setDeviceName(name).build();
                filters.add(0, filter);
                ScanSettings settings = new ScanSettings.Builder().build();
                scanner.startScan(filters, settings, callback);
                // After 5 seconds the strongest reading wins, since RSSI values are negative and
                // closer to zero is stronger: for -70, -65 and -80 the reply is ble rssi="-65". If
                // no readings arrived yet, nothing is sent and the 15-second task answers instead.
                RxUtil.timer(5, TimeUnit.SECONDS, (tick) -> {
                    if (rssiList != null && rssiList.size() > 0) {
                        // Starts from the first element; the loop then checks every element,
                        // including that one.
                        int maxValue = rssiList.get(0);
                        /* 这里是循环找出最大值的计算部分 */
                        for (int i = 0; i < rssiList.size(); i++) {
                            if (maxValue < rssiList.get(i))
                                maxValue = rssiList.get(i);
                        }
                        // Cancels the pending error task so a successful reply is not followed by
                        // an error reply.
                        error.cancel(false);
                        send(String.format("ble rssi=\"%s\"", maxValue), true);
                        sendOK();
                        scanner.stopScan(callback);
                    }
                });
                // Scheduled right after the 5-second timer; if neither reply has cancelled it by
                // 15 seconds, it stops the scan and sends an error.
                error = DispatchExecutor.getWORK().schedule(() -> {
                    scanner.stopScan(callback);
                    sendError();
                }, 15, TimeUnit.SECONDS);
            }
        }

        /**
         * Scans for the named device and answers from the first matching result, reporting a
         * distance computed by getDistance, or an error after 15 seconds.
         */
        public void getBleDistance(String name) {
            this.name = name;
            scanner = ble.getBluetoothLeScanner();
            if (null == scanner) {
                bluetoothPenetrateOn();
                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(3));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                scanner = ble.getBluetoothLeScanner();
            }
            // Unlike getRSSI, a missing scanner here only sends an error reply.
            if (null == scanner) {
                sendError();
            } else {
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                ScanFilter filter = new ScanFilter.Builder().
                        setDeviceName(name).build();
                filters.add(0, filter);
                ScanSettings settings = new ScanSettings.Builder().build();
                // Uses callback_distance, which replies on the first match instead of collecting
                // readings.
                scanner.startScan(filters, settings, callback_distance);
                // Timeout for the distance scan; the callback cancels it when a match arrives.
                error = DispatchExecutor.getWORK().schedule(() -> {
                    scanner.stopScan(callback_distance);
                    sendError();
                }, 15, TimeUnit.SECONDS);
            }
        }

        /**
         * Stops only the RSSI collection scan; a distance scan is stopped by its own callback or
         * timeout.
         */
        public void stopDiscovery() {
            if (null != scanner) {
                scanner.stopScan(callback);
            }
        }

        /**
         * Readings for the current getRSSI request, filled by the scan callback and read by the
         * 5-second timer.
         */
        protected List<Integer> rssiList = new ArrayList<>();
        /**
         * Collects the RSSI of each result whose device name equals the target name.
         */
        private ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result.getDevice() != null && result.getDevice().getName() != null)
                    logger.Log_e("ble_scan", result.getDevice().getName());
                // TextUtils.equals treats two nulls as equal, so a device without a name matches
                // when the target name is null as well.
                if (TextUtils.equals(result.getDevice().getName(), name)) {
                    rssiList.add(result.getRssi());
                }
            }
        };
        /**
         * Replies on the first result whose name matches: cancels the timeout, sends the distance
         * and OK, then stops the scan.
         */
        private ScanCallback callback_distance = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result.getDevice() != null && result.getDevice().getName() != null)
                    logger.Log_e("ble_scan", result.getDevice().getName());
                if (TextUtils.equals(result.getDevice().getName(), name)) {
                    // The timeout is cancelled first so the error task cannot also reply once a
                    // distance has been sent.
                    error.cancel(false);
                    send(String.format("ble distance=\"%s\"", getDistance(result.getRssi())), true);
                    sendOK();
                    scanner.stopScan(callback_distance);
                }
            }
        };
    }
}

/*
 * Stores an AT+GTBAS accessory for slot 0 in TrackAirMMKV, turns on the shadow Bluetooth adapter
 * and starts BleTask. It then feeds two hand-built advertisements straight into the scan callback
 * that BleTask registered with the shadow scanner. The test passes once a message whose cmd is
 * "BAA" shows up in TrackAirBufferManager's buffer. waitFor polls each condition while running
 * work posted to the main looper.
 */
package com.ralravex.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.ble.BleTask;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/**
 * A WMS301 door sensor's advertisement, as the host's BLE scanner reports it, reaches
 * BluetoothLeScannerManager and the WMS301 scanner; the door opening makes a BAA report.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconSensorScanTest {
    /**
     * Colon form, as getRemoteDevice needs; the accessory MAC saved for slot 0 is the same address
     * without colons.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Test
    public void doorSensorAdvertisementMakesItsReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MMKVManager and Utils are set up with the application before any TrackAirMMKV write.
        MMKVManager.init(app);
        Utils.init(app);
        TrackAirMMKV.instance().save("AT+GTSRIREPORT_MODE", "5");
        // AT+GTBAS slot 0: a multi-function beacon sensor (type 6), model WMS301 (4).
        TrackAirMMKV.instance().save("AT+GTBASACCESSORY_TYPE0", "6");
        TrackAirMMKV.instance().save("AT+GTBASACCESSORY_MODEL0", "4");
        TrackAirMMKV.instance().save("AT+GTBASACCESSORY_MAC0", "AABBCCDDEE01");

        // The device's Bluetooth is on.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        BleTask.INSTANCE.runTask();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Polls until a scan callback is registered; a false result fails the test here rather
        // than at the next line.
        assertTrue(waitFor(() -> !shadowOf(scanner).getScanCallbacks().isEmpty()));
        // Only the first registered callback is given the results.
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();

        // The door is closed, then opens (the scanner's thread takes the results in order).
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(false));
        // The door goes from closed to open from the same address, so both results match the one
        // configured slot.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(true));
        // The cast reaches the cmd field of each buffered message; any BAA message satisfies the
        // wait.
        assertTrue(waitFor(() -> TrackAirBufferManager.getInstance().getAllMessage().stream()
                .anyMatch(m -> "BAA".equals(((BaseTrackAirMessage) m).cmd))));
    }

    /** Flags, sensor data (21.50 C, 40.00 %, door), name, battery (3088 mV, 80 %). */
    private static ScanResult advertisement(boolean doorOpen) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        block(record, 0x01, 0x06);
        // With doorOpen the last byte is 1, otherwise 0; nothing else differs between the two
        // advertisements.
        block(record, 0x16, 0x01, 0x2a, 0x66, 0x08, 0xa0, 0x0f, doorOpen ? 1 : 0);
        block(record, 0x09, 'W', 'M', 'S');
        block(record, 0x16, 0x19, 0x2a, 0x10, 0x0c, 80);
        // RSSI is -60 and the timestamp is taken now; getRemoteDevice rejects an address that is
        // not in colon form.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC),
                ScanRecord.parseFromBytes(record.toByteArray()), -60, System.nanoTime());
    }

    /**
     * Writes one advertising-data structure: a length byte equal to bytes.length, which counts the
     * type byte, then each value cut to its low 8 bits. For example, block(out, 0x09, 'W', 'M',
     * 'S') writes 04 09 57 4D 53.
     */
    private static void block(ByteArrayOutputStream out, int... bytes) {
        out.write(bytes.length);
        for (int b : bytes) {
            out.write(b);
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 6000 passes of about 10 ms, so roughly 60 s. Each pass idles the main looper so
        // that work posted to it runs. The condition is checked once more for the return value.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}

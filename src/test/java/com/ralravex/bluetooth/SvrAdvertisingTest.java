/*
 * Stores three AT+GTSVR settings in TrackAirMMKV, turns on the shadow Bluetooth adapter and starts
 * BleTask. It waits until the shadow advertiser has been asked for an advertising set. Then it
 * checks that the GL53MG primary service UUID is listed in HostGattServer.SERVICES.
 */
package com.ralravex.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.executetask.trackair.ble.BleTask;
import com.ralravex.dashcam.device.executetask.trackair.ble.svr.GL53MGAdvertiser;
import com.ralravex.dashcam.device.host.HostGattServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * With SVR set up (AT+GTSVR), BluetoothLeAdvertiserManager puts the GL53MG advertiser's service on
 * the device's GATT server and starts advertising.
 */
@RunWith(RobolectricTestRunner.class)
public class SvrAdvertisingTest {

    @Test
    public void svrServiceIsAdvertised() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        TrackAirMMKV.instance().save("AT+GTSVRMODE", "1");
        TrackAirMMKV.instance().save("AT+GTSVRGHOST_MAC_ADDRESS", "AABBCCDDEE02");
        TrackAirMMKV.instance().save("AT+GTSVRMATCH_CONNECTED_IMEI", "861234567890123");
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        BleTask.INSTANCE.runTask();
        // A count above zero means at least one advertising set was requested; the wait allows for
        // that happening after runTask returns.
        assertTrue(waitFor(() -> shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount() > 0));
        // Checked only after advertising was requested; UUID.fromString throws if
        // PRIMARY_SERVICE_UUID is not a valid UUID string.
        assertTrue(HostGattServer.SERVICES.contains(UUID.fromString(GL53MGAdvertiser.PRIMARY_SERVICE_UUID)));
    }

    /**
     * Polls up to 6000 times at about 10 ms, roughly 60 s, idling the main looper on each pass. It
     * returns the condition's last value.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}

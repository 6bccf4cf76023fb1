/*
 * A singleton task that keeps the BLE scanner manager's enabled flag in step with the BTS
 * configuration and reports BLE connect and disconnect events. On execute it adds eight scanner
 * and advertiser listeners to BluetoothLeScannerManager and then pushes the current state. After
 * that, each configuration event (BMK, KEYFOB, BTS, BAS, SVR, BID) and each motion-state change
 * calls refreshBleState, which re-reads the BTS flag. stop removes all scanner listeners. The task
 * opts into EventBus through isRegisterEventBus, and its handlers are marked for background
 * threads.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble;

import android.bluetooth.BluetoothProfile;

import com.ralravex.bluetooth.BluetoothLeConnectManager;
import com.ralravex.bluetooth.BluetoothLeScannerManager;
import com.ralravex.bluetooth.LeConnectionStateChangeEvent;
import com.ralravex.dashcam.device.executetask.trackair.ble.atp.ATPScanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.CAN100Scanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.eddystone.EddystoneScanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.escort.TDBleScanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.svr.GL53MGAdvertiser;
import com.ralravex.dashcam.device.executetask.trackair.ble.wkf300.WKF300Scanner2;
import com.ralravex.dashcam.device.executetask.trackair.ble.wms301.WMS301Scanner;
import com.ralravex.dashcam.device.executetask.trackair.ble.wrl300.WRL300Scanner;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBAS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBMK;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBTS;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageSVR;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_KEYFOB;
import com.ralravex.dashcam.device.executetask.utils.BtOpportunisticManager;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleTask extends BaseTask {
    /**
     * Eager singleton: the constructor runs once, when the class is initialised.
     */
    public static final BleTask INSTANCE = new BleTask();

    private BleTask() {
        BtOpportunisticManager.INSTANCE.init();
        // Re-evaluates the scanner state on each motion-state change, passing no extra arguments
        // to updateStatus.
        MotionStateManager.getInstance().addListener(s -> INSTANCE.refreshBleState(), false);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(LeConnectionStateChangeEvent event) {
        // A connection sends a BCS report carrying the device address.
        if (event.state == BluetoothProfile.STATE_CONNECTED) {
            ProtocolControl.INSTANCE.REPORT.sendBCS("1", null, event.device.getAddress());
        } else if (event.state == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect is reported only when the previous state was connected, so a failed
            // connection attempt produces no BDS report.
            if (event.isLastStateConnected) {
                ProtocolControl.INSTANCE.REPORT.sendBDS("1", null, event.device.getAddress(), "0");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessageBMK.At messageBMK) {
        refreshBleState();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AT_KEYFOB event) {
        // The null argument stands in for the BMK message, which the handler ignores; the call
        // only refreshes the scanner state.
        onEventHandler(null);
    }

    /**
     * Priority 99 delivers this handler ahead of lower-priority MessageBTS subscribers on the same
     * thread mode.
     */
    @Subscribe(priority = 99, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageBTS event) {
        // When BTS parameters changed and BLE is now disabled, the advertiser is reset, all LE
        // connections are released and cached device infos are dropped, so no stale accessory data
        // stays behind.
        if (event.isParamChanged() && !ProtocolControl.get(IProtocolConfig.BTS.class).isEnable()) {
            GL53MGAdvertiser.INSTANCE.reset();
            BluetoothLeConnectManager.releaseAll();
            ERICollection.clear();
        }
        onEventHandler(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageBAS event) {
        refreshBleState();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageSVR event) {
        if (event.isParamChanged()) {
            // The advertiser is reset only when SVR parameters actually changed; the scanner state
            // is refreshed either way.
            GL53MGAdvertiser.INSTANCE.reset();
        }
        onEventHandler(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(MessageBID event) {
        onEventHandler(null);
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void execute() {
        BluetoothLeScannerManager.INSTANCE.addListener(WKF300Scanner2.INSTANCE);
        BluetoothLeScannerManager.INSTANCE.addListener(WRL300Scanner.INSTANCE);
        BluetoothLeScannerManager.INSTANCE.addListener(WMS301Scanner.INSTANCE);
        BluetoothLeScannerManager.INSTANCE.addListener(ATPScanner.INSTANCE);
        BluetoothLeScannerManager.INSTANCE.addListener(CAN100Scanner.INSTANCE);
        BluetoothLeScannerManager.INSTANCE.addListener(GL53MGAdvertiser.INSTANCE);
        BluetoothLeScannerManager.INSTANCE.addListener(TDBleScanner.INSTANCE);
        BluetoothLeScannerManager.INSTANCE.addListener(EddystoneScanner.INSTANCE);
        // The state is pushed only after all listeners are in place, so each of them sees the
        // initial status.
        refreshBleState();
    }

    /**
     * Any objs are passed to updateStatus unchanged; the calls shown here pass none.
     */
    public void refreshBleState(Object... objs) {
        boolean enable = ProtocolControl.get(IProtocolConfig.BTS.class).isEnable();
        BluetoothLeScannerManager.INSTANCE.updateStatus(enable, objs);
    }

    @Override
    protected void refreshParameter() {

    }

    @Override
    public void stop() {
        // This removes scanner listeners only; connections and the advertiser are left as they
        // are.
        BluetoothLeScannerManager.INSTANCE.removeAll();
    }

    @Override
    protected void triggerResp(Object... objs) {

    }
}

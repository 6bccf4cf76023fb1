/*
 * Handles command 0219. On an IO task it tries to get Bluetooth enabled, then asks BleCalibration
 * to fetch the Bluetooth MAC. It replies with an error only if Bluetooth never comes up; this
 * class sends no success reply itself.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import android.bluetooth.BluetoothAdapter;

import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.fct.calibration.BleCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;

import java.util.concurrent.TimeUnit;

/**
 * <pre>
 *      desc   : 蓝牙MAC 获取 -- 0219
 * </pre>
 */
@Handler(value = "0219")
public class BleMacHandler extends DQAHandler {
    @Override
    public boolean deal() {
        getBleMac();
        return true;
    }

    /**
     * 开启蓝牙并拉取蓝牙mac
     **/
    private synchronized void getBleMac() {
        // The counter is a one-element array because the lambda can only capture effectively final
        // locals, and it still needs to increment the value.
        int[] count = {0};
        RxUtil.runOnIo(c -> {
            // At most three enable attempts, each followed by a 3-second pause, so the wait is
            // bounded at about 9 seconds. The loop stops early once isBleEnable() reports true,
            // and it skips entirely if Bluetooth is already on.
            while (count[0] < 3 && !BleCalibration.getInstance().isBleEnable()) {
                // 开启蓝牙
                BluetoothAdapter.getDefaultAdapter().enable();

                // sleep 3秒
                TimeUnit.SECONDS.sleep(3);
                count[0] ++;
            }

            // The state is checked again after the loop because the loop also ends after three
            // failed attempts.
            if (BleCalibration.getInstance().isBleEnable()) {
                // 拉取蓝牙mac
                BleCalibration.getInstance().getBluetoothMac(false);
            } else {
                // 获取mac失败
                sendError();
            }
        });
    }
}

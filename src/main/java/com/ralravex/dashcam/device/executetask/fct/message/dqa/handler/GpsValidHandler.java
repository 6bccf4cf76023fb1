/*
 * Handles control 1 of command 9007, the GPS validity check. It uses the same open-and-retry
 * sequence as 0503. On success it replies dqa_gps_ok. On both paths it then restores the MCU log
 * flag, clears the NMEA flag, and removes location updates, so no forwarding state outlives the
 * check.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.executetask.mcu.message.send.MessageCFG;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;

import java.util.concurrent.TimeUnit;

/**
 * <pre>
 *      desc   : Gps 定位有效性检测 -- 9007
 * </pre>
 */
@Handler(control = "1", value = "9007")
public class GpsValidHandler extends DQAHandler {
    @Override
    public boolean deal() {
        request();
        return true;
    }

    /**
     * 开启GPS并拉取Gps Nmea
     **/
    private synchronized void request() {
        int[] count = {0};
        RxUtil.runOnIo(c -> {
            // There are three openGPS() attempts at most, 3 seconds apart, and the loop ends early
            // once isGpsOpening() is true.
            while (count[0] < 3 && !GpsCalibration.getInstance().isGpsOpening()) {
                // 开启GPS
                GpsCalibration.getInstance().openGPS();

                // sleep 3秒
                TimeUnit.SECONDS.sleep(3);
                count[0] ++;
            }

            if (GpsCalibration.getInstance().isGpsOpening()) {
                // 拉取Gps Nmea
                MessageCFG.Ack.setMcuLogOpen(false);
                GNSSManager.mIsOpenNmea = true;
                GNSSManager.requestLocationUpdates();

                // The reply is sent after updates are requested; no position fix is awaited before
                // reporting success.
                send("dqa_gps_ok", true);
            } else {
                // 开启GPS失败
                sendError();
            }

            // This teardown runs on success and failure alike. On failure it removes updates that
            // were never requested here.
            MessageCFG.Ack.setMcuLogOpen(true);
            GNSSManager.mIsOpenNmea = false;
            GNSSManager.removeUpdates();
        });
    }

}

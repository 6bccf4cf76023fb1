/*
 * Handles command 0503. On an IO task it retries opening GPS until GpsCalibration reports it
 * opening. It then turns the MCU log flag off, sets GNSSManager.mIsOpenNmea, requests location
 * updates, and replies "Gps Trans On". That state stays in place until command 0504 reverses it.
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
 *      desc   : Gps Transfer On -- 0503
 * </pre>
 */
@Handler(value = "0503")
public class GpsTransferOnHandler extends DQAHandler {

    @Override
    public boolean deal() {
        request();
        return true;
    }

    /**
     * 开启GPS并拉取Gps Nmea
     **/
    private synchronized void request() {
        // The counter is a one-element array so the lambda can increment a captured, effectively
        // final local.
        int[] count = {0};
        RxUtil.runOnIo(c -> {
            // There are up to three openGPS() attempts with a 3-second sleep after each, about 9
            // seconds at most. The loop is skipped when GPS is already opening.
            while (count[0] < 3 && !GpsCalibration.getInstance().isGpsOpening()) {
                // 开启GPS
                GpsCalibration.getInstance().openGPS();

                // sleep 3秒
                TimeUnit.SECONDS.sleep(3);
                count[0] ++;
            }

            // The state is checked again because the loop also exits after the third failed
            // attempt; in that case nothing is changed and only an error is sent.
            if (GpsCalibration.getInstance().isGpsOpening()) {
                // 拉取Gps Nmea
                MessageCFG.Ack.setMcuLogOpen(false);
                GNSSManager.mIsOpenNmea = true;
                GNSSManager.requestLocationUpdates();

                send("Gps Trans On", true);
            } else {
                // 开启GPS失败
                sendError();
            }
        });
    }
}

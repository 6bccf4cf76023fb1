/*
 * Answers request 0508 by checking that a GPS fix arrives within 15 seconds. deal() starts
 * request(), which tries on an IO thread to open GPS. Once GPS is open, it arms a timeout timer,
 * registers this handler as a location listener and asks for a single update. onLocation cancels
 * the pending timer and sends OK, while the timer, if it fires, sends an error. Each path
 * unregisters the listener.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa.handler;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.TimeUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.fct.calibration.GpsCalibration;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.DQAHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.Handler;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

@Handler("0508")
public class InternalAntennaVerifyHandler extends DQAHandler implements GNSSManager.LocationChangeListener {


    /**
     * Wait limit in milliseconds, 15 * 1000 = 15000 ms. It is used both as the timer delay and as
     * the single-update timeout.
     */
    private static final long GPS_WAIT_TIME = 15 * 1000;
    /**
     * Pending timeout timer. request() sets it and onLocation disposes and clears it, so the error
     * callback no longer runs once a fix has arrived.
     */
    private Disposable timer;

    @Override
    public boolean deal() {
        request();
        return true;
    }

    private synchronized void request() {
        // One-element array so the lambda can change the counter, since locals captured by a
        // lambda must be effectively final.
        int[] retry = {0};
        RxUtil.runOnIo(emitter -> {
            // Makes at most three open attempts 3 s apart, about 9 s in the worst case, and stops
            // early once GPS reports open.
            while (retry[0] < 3 && !GpsCalibration.getInstance().isGpsOpening()) {
                GpsCalibration.getInstance().openGPS();
                TimeUnit.SECONDS.sleep(3);
                retry[0]++;
            }

            if (GpsCalibration.getInstance().isGpsOpening()) {
                // The timer is armed before the listener is added, so a fix that arrives at once
                // finds a timer to cancel rather than null.
                timer = RxUtil.timer(GPS_WAIT_TIME, TimeUnit.MILLISECONDS, aLong -> {
                    sendError();
                    GNSSManager.removeListener(InternalAntennaVerifyHandler.this);
                });
                GNSSManager.addListener(InternalAntennaVerifyHandler.this);
                GNSSManager.requestSingleUpdate(GPS_WAIT_TIME);
            } else {
                sendError();
            }
        });
    }


    @Override
    public void onLocation(GNSSLocation location) {
        LoggerUtil.e("08", "MessageCT", "time = " + (location == null ? "" : TimeUtils.millis2String(location.getTime())));
        // Guards against a timer that has already fired or been cleared.
        if(timer != null && !timer.isDisposed()){
            timer.dispose();
            timer = null;
        }
        sendOK();
        GNSSManager.removeListener(InternalAntennaVerifyHandler.this);
    }
}

/*
 * Turns a stream of GNSS fixes into distance steps of at least 20 metres, counted only while the
 * motion state is ignition-on moving. The first fix becomes an anchor. Each later fix is measured
 * against that anchor, and the anchor only advances when a step is reported. Many small moves
 * therefore add up until the vehicle is 20 metres from the anchor.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.SlowLogControl;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;

public class MileageCalc {
    private static final String TAG = "MileageCalc";

    private static final byte MIN_MILEAGE_CHANGE = 20;// minimum distance in meters

    /**
     * Holds the latest fix received after the anchor. Once a step is reported, it takes the
     * previous anchor instead.
     */
    private GNSSLocation mFirstLocation1;
    /**
     * The anchor that distances are measured from. It is null until the first fix arrives, or
     * again after clearLocation.
     */
    private GNSSLocation mFirstLocation2;

    public GNSSLocation getLocation1() {
        return mFirstLocation1;
    }

    public GNSSLocation getLocation2() {
        return mFirstLocation2;
    }

    /**
     * Clearing the anchor makes the next fix a fresh starting point, so the gap between trips is
     * never counted as distance.
     */
    public void clearLocation() {
        mFirstLocation1 = null;
        mFirstLocation2 = null;
    }

    public void calcMileage(GNSSLocation location, Consumer<Double> distanceConsumer) {

        if (null == location) {
            return;
        }

        if (null == mFirstLocation2) {
            mFirstLocation2 = location;

            LoggerUtil.i("0606", TAG, "The first location point. " + location);

            return;
        }

        mFirstLocation1 = location;

        String defMotionStatus = MotionStateManager.getInstance().getMotionStatus();

        // Outside state 22 the latest fix is stored but the anchor stays put. Distance covered
        // while not in that state is then counted in one step once state 22 returns.
        if (!MotionStateManager.MotionStatus.IGNITION_ON_MOTION.equals(defMotionStatus)) { // not 22 move
            return;
        }

        //计算两个点之间距离
        double distance = Utils.gpsCalcDistance(mFirstLocation1.getLongitude(), mFirstLocation1.getLatitude(), mFirstLocation2.getLongitude(), mFirstLocation2.getLatitude());

        // For example, with anchor A, a fix 12 m away reports nothing. A later fix 25 m from A
        // reports 25 and becomes the new anchor.
        if (distance >= MIN_MILEAGE_CHANGE) {//当距离大于指定的间隔时报里程信息
            distanceConsumer.accept(distance);

            mFirstLocation1 = mFirstLocation2;
            mFirstLocation2 = location;
        } else {
            // Logging here is gated by SlowLogControl, keyed on this instance's hash code.
            if (SlowLogControl.isLog(hashCode())) {
                LoggerUtil.i("0606", TAG, "The current distance(" + distance + ") is less than " + MIN_MILEAGE_CHANGE + " meters.");
            }
        }
    }
}

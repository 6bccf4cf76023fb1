/*
 * Keeps two odometer counters in metres: a persisted total and a trip value that restarts at every
 * ignition on. While the ignition is on and ODO is enabled, GNSS fixes feed MileageCalc, and each
 * step it reports is added to both counters. Both counters are clamped to the configured maximum,
 * and the total is saved to DefMMKV after every step. init must run first to load the saved total
 * and register the ignition listener. The getters convert metres to kilometres and return null
 * when the config disables reporting.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageRTO;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;

public final class MileageManager {
    private static final String TAG = "MileageManager";
    private static final String KEY_TOTAL_MILEAGE = "KEY_TOTAL_MILEAGE";

    private static double mCurMileage; // mileage in meters since ignition on
    private static double mTotalMileage; // total mileage in meters

    private static final MileageCalc MILEAGE_CALC = new MileageCalc();

    /**
     * Example: with a maximum of 1000 m, a total of 990 m and a step of 25 m, the total becomes
     * 1015 and is clamped to 1000.
     */
    private static final Consumer<Double> DISTANCE_CONSUMER = distance -> {
        mTotalMileage += distance;
        mCurMileage += distance;

        double maxTotalMileageMeters = ProtocolControl.get(IProtocolConfig.ODO.class).getMaxTotalMileageMeters();

        if (mTotalMileage > maxTotalMileageMeters)
            mTotalMileage = maxTotalMileageMeters;

        if (mCurMileage > maxTotalMileageMeters)
            mCurMileage = maxTotalMileageMeters;

        saveTotalMileage();

        LoggerUtil.i("0606", TAG, "curr:" + mCurMileage + ", total:" + mTotalMileage);
    };

    /**
     * Location changed.
     */
    private static final GNSSManager.LocationChangeListener mLocationListener = location -> {
        // ODO enablement is checked again on every fix, so disabling it stops counting even while
        // the listener is still registered.
        if (ProtocolControl.get(IProtocolConfig.ODO.class).isEnable()) {
            MILEAGE_CALC.calcMileage(location, DISTANCE_CONSUMER);
        }
    };

    private MileageManager() {
    }

    public static void init() {
        // The saved total wins. The configured initial mileage is used only when nothing has been
        // saved yet.
        mTotalMileage = DefMMKV.instance().get(KEY_TOTAL_MILEAGE, ProtocolControl.get(IProtocolConfig.ODO.class).getInitialMileageMeters());

        LoggerUtil.i("0606", TAG, "total:" + mTotalMileage);

        initIgnitionListener();

        // listener reset mileage
        MessageRTO.At.addResetListener(result -> {
            LoggerUtil.i("0606", TAG, "reset TotalMileage");
            // clear.
            mCurMileage = 0;
            mTotalMileage = 0;
            saveTotalMileage();
            MILEAGE_CALC.clearLocation();
        });
    }

    private static void initIgnitionListener() {
        // Removing before adding keeps repeated init or initByCFG calls from registering the
        // listener twice.
        IgnitionManager.getInstance().removeListener(mIgnitionListener);

        if (ProtocolControl.get(IProtocolConfig.ODO.class).isEnable()) {
            IgnitionManager.getInstance().addListener(mIgnitionListener);
        }
    }

    public static void initByCFG() {
        // Unlike init, this discards the saved total and starts again from the configured initial
        // mileage.
        mTotalMileage = ProtocolControl.get(IProtocolConfig.ODO.class).getInitialMileageMeters();

        LoggerUtil.i("0606", TAG, "CFG changed, reset mileage=" + mTotalMileage);

        mCurMileage = 0;

        saveTotalMileage();

        initIgnitionListener();
    }

    /**
     * Ignition listener.
     */
    private static final IgnitionManager.IgnitionListener mIgnitionListener = new IgnitionManager.IgnitionListener() {
        @Override
        public void onIgnitionOn() {
            LoggerUtil.i("0606", TAG, "Ign on, Start calc mileage.");

            // init
            mCurMileage = 0;

            // start calc mileage
            GNSSManager.addListener(mLocationListener);
        }

        @Override
        public void onIgnitionOff() {
            LoggerUtil.i("0606", TAG, "Ign off, Stop calc mileage.");

            // clear
            mCurMileage = 0;
            // The anchor is cleared so that the distance driven while the ignition was off is not
            // added on the next ignition on.
            MILEAGE_CALC.clearLocation();

            // save
            saveTotalMileage();

            // stop calc mileage
            GNSSManager.removeListener(mLocationListener);
        }
    };

    public static String getTotalMileage() {
        // Metres become kilometres before formatting, so 12345 m goes in as 12.345. Null is
        // returned unless both mileage reporting and ODO are enabled.
        if (ProtocolControl.get(IProtocolConfig.CFG.class).isReportMileage()
                && ProtocolControl.get(IProtocolConfig.ODO.class).isEnable())
            return NumberUtils.doubleToStr_1(mTotalMileage / 1000.0);
        else
            return null;
    }

    public static String getTotalMileageUnconditional() {
        return NumberUtils.doubleToStr_1(mTotalMileage / 1000.0);
    }

    public static double getTotalMileageUnconditionalInMeters() {
        return mTotalMileage;
    }

    public static double getCurrMileageUnconditionalInMeters() {
        return mCurMileage;
    }

    public static String getCurMileage() {
        if (ProtocolControl.get(IProtocolConfig.CFG.class).isReportMileage()
                && ProtocolControl.get(IProtocolConfig.ODO.class).isEnable())
            return NumberUtils.doubleToStr_1(mCurMileage / 1000.0);
        else
            return null;
    }

    /**
     * Unlike getCurMileage, this ignores the mileage reporting flag and checks only whether ODO is
     * enabled.
     */
    public static String getCurMileageForHex() {
        if (ProtocolControl.get(IProtocolConfig.ODO.class).isEnable())
            return NumberUtils.doubleToStr_1(mCurMileage / 1000.0);
        else
            return null;
    }

    private static void saveTotalMileage() {
        DefMMKV.instance().save(KEY_TOTAL_MILEAGE, mTotalMileage);
    }
}

/*
 * Reports to a listener how far each GNSS fix lies from a reference fix, and the listener decides
 * whether the move counts. The first non-null fix becomes the reference, and the reference moves
 * to a new fix only when the listener returns true. onConfigChanged attaches or detaches the GNSS
 * listener according to isEnable.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;

/**
 * @ClassName : BaseDistanceManager
 * @Description : 距离变化监听
 */
public abstract class BaseDistanceManager implements IBaseManagerLog {

    private GNSSLocation mFirstLocation;
    private final GNSSManager.LocationChangeListener mLocationListener;
    private DistanceListener mListener;

    protected BaseDistanceManager() {
        mLocationListener = location -> {
            if (location == null) return;
            if (mFirstLocation == null) {
                mFirstLocation = location;
                return;
            }

            double distance = Utils.gpsCalcDistance(
                    location.getLongitude(),
                    location.getLatitude(),
                    mFirstLocation.getLongitude(),
                    mFirstLocation.getLatitude()
            );

            DistanceListener listener = mListener;
            if (listener != null) {
                // Example: if the listener accepts 100 and fixes lie 40, 80 and 120 from the
                // reference, only the third moves the reference, so distance is measured from the
                // last accepted fix, not the previous one.
                boolean needNotify = listener.onDistanceChanged(distance);
                if (needNotify) {
                    mFirstLocation = location;
                    LoggerUtil.i(getLogId(), getTag(), "distance changed, distance=" + distance);
                }
            }
        };
    }

    protected abstract boolean isEnable();

    public void onConfigChanged() {
        // The listener is removed each time and re-added only while enabled; the reference fix is
        // kept across a disable and enable.
        GNSSManager.removeListener(mLocationListener);
        if (isEnable()) {
            GNSSManager.addListener(mLocationListener);
        }
    }

    public void setListener(DistanceListener listener) {
        this.mListener = listener;
    }

    public interface DistanceListener {
        boolean onDistanceChanged(double diffValue);
    }
}

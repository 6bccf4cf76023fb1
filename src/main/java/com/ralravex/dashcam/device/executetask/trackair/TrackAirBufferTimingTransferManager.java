/*
 * Connects the timing-transfer logic of the base class to the TrackAir buffer manager, which names
 * this class back as its transfer manager. An eagerly created single instance is shared, and it
 * logs under the same id "01" as that manager.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferManager;
import com.ralravex.dashcam.device.executetask.utils.base.BaseBufferTimingTransferManager;

public final class TrackAirBufferTimingTransferManager extends BaseBufferTimingTransferManager {

    private static final String TAG = "TrackAirBufferTimingTransfer";

    private TrackAirBufferTimingTransferManager() {

    }

    private final static TrackAirBufferTimingTransferManager INSTANCE = new TrackAirBufferTimingTransferManager();


    public static TrackAirBufferTimingTransferManager getInstance() {
        return INSTANCE;
    }

    @Override
    protected BaseBufferManager getBufferManager() {
        return TrackAirBufferManager.getInstance();
    }

    @Override
    public String getLogId() {
        return "01";
    }

    @Override
    public String getTag() {
        return TAG;
    }
}

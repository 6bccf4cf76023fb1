package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOSD;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Daylight saving of the OSD time: keeps the flag last reported by TMZ and, once a minute,
 * sends TMZ again when the OSD settings say daylight saving has started or ended.
 */
public final class DSTManager {
    private static final String TAG = "DSTManager";

    private static final String KEY_DST_DAYLIGHT_SAVING = "KEY_DST_DAYLIGHT_SAVING";

    public static final DSTManager INSTANCE = new DSTManager();

    private volatile Disposable mDisposable;

    private DSTManager() {
    }

    /**
     * TMZ is a TrackAir report, so nothing is checked on TrackAir Pro.
     */
    public synchronized void init() {
        if (mDisposable != null || ProtocolControl.INSTANCE.isTrackAirPro()) {
            return;
        }
        mDisposable = RxUtil.interval(1, 1, TimeUnit.MINUTES).subscribe(aLong -> check());
    }

    private void check() {
        boolean daylightSaving = ProtocolControl.get(IProtocolConfig.OSD.class)
                .getOSDDaylightSavingAndCalendar().first;
        if (daylightSaving != isDaylightSaving()) {
            LoggerUtil.i("0112", TAG, "daylight saving changed to " + daylightSaving);
            setDaylightSaving(daylightSaving);
            MessageOSD.At.sendTmz();
        }
    }

    public boolean isDaylightSaving() {
        return DefMMKV.instance().get(KEY_DST_DAYLIGHT_SAVING, false);
    }

    public void setDaylightSaving(boolean daylightSaving) {
        DefMMKV.instance().save(KEY_DST_DAYLIGHT_SAVING, daylightSaving);
    }
}

/*
 * Caches the text from the subclass's updateContent and rebuilds it only after more than
 * getInterval milliseconds of elapsed realtime have passed since the last rebuild.
 */
package com.ralravex.dashcam.device.carrecorder.camera.watermark.content;

import android.os.SystemClock;

import com.ralravex.camera.watermark.content.ITextWatermarkContent;

public abstract class AbstractUpdateTextWatermarkContentByInterval implements IWatermarkContentDisplayParameter,
        IWatermarkContentUpdateInterval, ITextWatermarkContent {

    private volatile long mLastUpdateTime = 0;
    private volatile String mLastContent = "";

    @Override
    public String getContent() {
        long curTime = SystemClock.elapsedRealtime();
        // Because mLastUpdateTime starts at 0, the first call rebuilds as soon as uptime exceeds
        // the interval.
        if (curTime - mLastUpdateTime > getInterval()) {
            mLastUpdateTime = curTime;
            mLastContent = updateContent();
        }
        return mLastContent;
    }
}

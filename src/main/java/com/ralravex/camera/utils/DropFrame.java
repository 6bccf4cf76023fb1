/*
 * Thins a camera frame stream by timestamp and logs the measured fps and drop count once a second.
 * setMaxFps sets the gap between kept frames. isDropFrame then takes each frame's nanosecond
 * timestamp and updates the shared window and last-kept-time state, and resetDropFrameStatus makes
 * the next call start over.
 */
package com.ralravex.camera.utils;

import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;

/**
 * 自动丢帧
 */
public class DropFrame {
    private final String logTag;
    private final int curFps;
    private int maxFps;
    private double dropFrameInterval;//丢帧时间间隔
    private static final double ONE_SECOND_NS = 1000000000;//一秒=1000毫秒，1毫秒=1000微秒，1微秒=1000纳秒
    private long lastImageTime = -1;
    private long lastFrameTime;
    private int fps = 0;
    private int dropFrameCount = 0;

    public double getDropFrameInterval() {
        return dropFrameInterval;
    }

    //重置丢帧状态
    public void resetDropFrameStatus() {
        lastImageTime = -1;
    }

    public void setMaxFps(int maxFps) {
        LoggerUtil.d("0C", logTag, "MaxFps=" + maxFps + ", curFps=" + this.curFps);
        // Equal rates turn thinning off; otherwise the gap is one second over curFps, e.g. about
        // 33,333,333 ns for 30.
        if (maxFps == this.curFps) {//不丢帧
            dropFrameInterval = 0;
        } else {
            dropFrameInterval = ONE_SECOND_NS / this.curFps;
        }
        this.maxFps = maxFps;
    }

    public DropFrame(int curFps, String logTag) {
        this.curFps = curFps;
        this.logTag = logTag;
    }


    //是否该丢弃这一帧
    public boolean isDropFrame(long currentTimeNs) {
        // -1 means no window is open, so this frame opens one, clears the counters, resets
        // lastFrameTime and is kept.
        if (lastImageTime == -1) {
            //第一帧，更新帧率状态
            lastImageTime = currentTimeNs;
            fps = 0;
            dropFrameCount = 0;
            lastFrameTime = currentTimeNs;
        } else {//统计fps
            fps++;
            if (currentTimeNs - lastImageTime >= ONE_SECOND_NS) {//一秒钟
                if (fps < curFps) {
                    LoggerUtil.w("0C", logTag, "fps=" + fps + ", drop=" + dropFrameCount);
                } else {
                    Log.w(logTag, "onImageAvailable: fps=" + fps + ", drop=" + dropFrameCount);
                }
                //重置fps信息
                lastImageTime = -1;
            }

            if (curFps != maxFps) {
                if (currentTimeNs - lastFrameTime >= dropFrameInterval) {//不该丢弃
                    // Advancing lastFrameTime by the gap, instead of to the current time, holds
                    // kept frames to a fixed schedule.
                    lastFrameTime += dropFrameInterval;
                    return false;
                }

                //该丢弃这一帧
                dropFrameCount++;
                return true;
            }
        }

        //不丢弃
        return false;
    }
}

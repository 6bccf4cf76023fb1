/*
 * Keeps one table, shared by every subclass, of which push channels are in use, and reports each
 * change to it through RtmpNotifyUtils. Subclasses call addChannel when a stream connects and
 * removeChannel when it ends, while resetChannel empties the table without any report. A
 * null-tolerant helper releases a latch that another caller may be waiting on, and camera-source
 * lookup is passed to RtmpFileUtils.
 */
package com.ralravex.dashcam.device.preview.rtmp;

import com.ralravex.dashcam.device.preview.utils.RtmpFileUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class BaseRtmpPushManager {
    /**
     * 推流通道占用表
     * key: 推流通道名称
     * value: 通道编号
     */
    protected static Map<String, Integer> channelMap = new ConcurrentHashMap<>();
    protected final String RTMP_REALTIME_CHANNEL_1 = "rtmp_realtime_channel_1";
    protected final String RTMP_REALTIME_CHANNEL_2 = "rtmp_realtime_channel_2";
    protected final String RTMP_FILE_CHANNEL_1 = "rtmp_file_channel_1";
    protected final String RTMP_FILE_CHANNEL_2 = "rtmp_file_channel_2";
    protected final String RTMP_VIDEO_REVIEW_CHANNEL_1 = "rtmp_video_review_channel_1";
    protected final String RTMP_VIDEO_REVIEW_CHANNEL_2 = "rtmp_video_review_channel_2";

    protected void addChannel(String channel, int cameraId) {
        if (null != BaseRtmpPushManager.channelMap) {
            // put replaces any entry with the same name, so adding a channel again only updates
            // its number.
            BaseRtmpPushManager.channelMap.put(channel, cameraId);
            // Sends the whole table, with true marking an addition.
            RtmpNotifyUtils.notifyDMSStateChanges(BaseRtmpPushManager.channelMap, true);
        }
    }

    protected void removeChannel(String channel) {
        if (null != BaseRtmpPushManager.channelMap) {
            BaseRtmpPushManager.channelMap.remove(channel);
            // Reports even when the channel was absent, with false marking a removal.
            RtmpNotifyUtils.notifyDMSStateChanges(BaseRtmpPushManager.channelMap, false);
        }
    }

    protected void resetChannel() {
        if (null != BaseRtmpPushManager.channelMap) {
            // Unlike add and remove, clearing sends no report.
            BaseRtmpPushManager.channelMap.clear();
        }
    }

    /**
     * Accepts null so a caller can release a latch that was never created.
     */
    protected void countDownLatch(CountDownLatch countDownLatch) {
        if (null != countDownLatch) {
            countDownLatch.countDown();
        }
    }
    protected int getCameraSource(String CodeName) {
        return RtmpFileUtils.getCameraSource(CodeName);
    }
}

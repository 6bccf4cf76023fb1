/*
 * Tracks up to two RTMP push sessions for each of four kinds of push (real-time, video file, time
 * range, video preview) in one process-wide instance, each kept as an RtmpState in slot 1 or slot
 * 2. Callers fill and clear slots through the setters. The query methods report whether any
 * session, a given URL or a given camera is live, where live means the state is non-null, started
 * and reports isSuccess. Time-range pushes have their own slot allocation, which refuses a URL
 * already live on the other slot and posts an RtmpFilePushEvent for a started session it replaces.
 */
package com.ralravex.dashcam.device.preview.rtmp;

import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.ThreadUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.preview.preview.RemotePreviewBusiness;
import com.ralravex.dashcam.device.preview.preview.RtmpVDOBusiness;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.utils.RtmpFileUtils;

import org.greenrobot.eventbus.EventBus;

public class RtmpConnectManager {
    private static final String TAG = "RtmpConnectManager";
    /**
     * Slots 1 and 2 of each kind are independent; a null slot is free, and every query treats it
     * as not playing.
     */
    private RtmpState mRealTimePushRtmpState1;
    private RtmpState mRealTimePushRtmpState2;
    private RtmpState mVideoFilePushRtmpState1;
    private RtmpState mVideoFilePushRtmpState2;
    private RtmpState mTimeRangePushRtmpState1;
    private RtmpState mTimeRangePushRtmpState2;
    private RtmpState mVideoPreviewPushRtmpState1;
    private RtmpState mVideoPreviewPushRtmpState2;

    private RtmpConnectManager() {
    }

    /**
     * The holder class, and with it the instance, is initialised on the first call, and JVM
     * class-initialisation rules make that happen once.
     */
    public static RtmpConnectManager getInstance() {
        return SingleInstanceHolder.instance;
    }

    private static class SingleInstanceHolder {
        private static final RtmpConnectManager instance = new RtmpConnectManager();

    }

    /**
     * The plain setters overwrite a slot without any checks, and passing null frees it; only the
     * video-file setters log the new value.
     */
    public void setRealTimePushRtmpState1(RtmpState realTimepushRtmpState) {
        mRealTimePushRtmpState1 = realTimepushRtmpState;
    }

    public void setRealTimePushRtmpState2(RtmpState realTimepushRtmpState) {
        mRealTimePushRtmpState2 = realTimepushRtmpState;
    }

    public void setVideoFilePushRtmpState1(RtmpState filePushRtmpState) {
        Log.d(TAG, "setVideoFilePushRtmpState1 = " + filePushRtmpState);
        mVideoFilePushRtmpState1 = filePushRtmpState;
    }

    public void setVideoFilePushRtmpState2(RtmpState filePushRtmpState) {
        Log.d(TAG, "setVideoFilePushRtmpState2 = " + filePushRtmpState);
        mVideoFilePushRtmpState2 = filePushRtmpState;
    }

    public void setTimeRangePushRtmpState1(RtmpState timeRangePushRtmpState) {
        mTimeRangePushRtmpState1 = timeRangePushRtmpState;
    }

    public void setTimeRangePushRtmpState2(RtmpState timeRangePushRtmpState) {
        mTimeRangePushRtmpState2 = timeRangePushRtmpState;
    }

    public void setVideoPreviewPushRtmpState1(RtmpState videoPreviewPushRtmpState) {
        mVideoPreviewPushRtmpState1 = videoPreviewPushRtmpState;
    }

    public void setVideoPreviewPushRtmpState2(RtmpState videoPreviewPushRtmpState) {
        mVideoPreviewPushRtmpState2 = videoPreviewPushRtmpState;
    }

    /**
     * Places a time-range session into a slot. Slot 1 is preferred when it is free or already
     * holds the same cameraId, otherwise slot 2 on the same terms. Expects a non-null rtmpState,
     * and returns false without touching slots when its URL is live on the other slot. For
     * example, with slot 1 on camera 0 and slot 2 on camera 1, a request for camera 2 matches
     * neither, so both slots are cleared and false is returned.
     */
    public boolean setTimeRangePushRtmpState(RtmpState rtmpState) {
        if (mTimeRangePushRtmpState1 == null || rtmpState.cameraId == mTimeRangePushRtmpState1.cameraId) {
            // the URL must not already be pushing on the other channel
            if (checkUrlPlayingByRtmpState(rtmpState.rtmpUrl, mTimeRangePushRtmpState2)) {
                return false;
            }
            // A started session about to be overwritten gets a finish event for channel 1 before
            // the slot is replaced.
            if (mTimeRangePushRtmpState1 != null && mTimeRangePushRtmpState1.start) {
                EventBus.getDefault().post(new RtmpFilePushEvent(true, 1));
            }
            mTimeRangePushRtmpState1 = rtmpState;
            Log.i(TAG, "mTimeRangePushRtmpState1 Id = " + rtmpState.cameraId);
            return true;
        } else if (mTimeRangePushRtmpState2 == null || rtmpState.cameraId == mTimeRangePushRtmpState2.cameraId) {
            if (checkUrlPlayingByRtmpState(rtmpState.rtmpUrl, mTimeRangePushRtmpState1)) {
                return false;
            }
            if (mTimeRangePushRtmpState2 != null && mTimeRangePushRtmpState2.start) {
                EventBus.getDefault().post(new RtmpFilePushEvent(true, 2));
            }
            mTimeRangePushRtmpState2 = rtmpState;
            Log.i(TAG, "mTimeRangePushRtmpState2 Id = " + rtmpState.cameraId);
            return true;
        } else {
            Log.i(TAG, "RtmpState1 = " + mTimeRangePushRtmpState1 + "RtmpState2 = " +
                    mTimeRangePushRtmpState2 + "RtmpStateC = " + rtmpState);
            // No slot could be chosen, so both time-range slots are freed, and a following call
            // will find slot 1 free.
            clearTimeRangePushRtmpStateChannel();
            return false;
        }
    }

    /**
     * Goes through the singleton's setters, which on this single instance is the same as nulling
     * the two fields.
     */
    private void clearTimeRangePushRtmpStateChannel() {
        if (mTimeRangePushRtmpState1 != null) {
            RtmpConnectManager.getInstance().setTimeRangePushRtmpState1(null);
        }
        if (mTimeRangePushRtmpState2 != null) {
            RtmpConnectManager.getInstance().setTimeRangePushRtmpState2(null);
        }
    }

    /**
     * Frees the first time-range slot whose stored URL equals the given one, checking slot 1
     * first, so only one slot is cleared even if both match. Returns whether a slot was freed. A
     * non-null stored state must have a non-null rtmpUrl.
     */
    public boolean resetTimeRangePushRtmpState(RtmpState rtmpState) {
        if (mTimeRangePushRtmpState1 != null && mTimeRangePushRtmpState1.rtmpUrl.equals(rtmpState.rtmpUrl)) {
            mTimeRangePushRtmpState1 = null;
            return true;
        } else if (mTimeRangePushRtmpState2 != null && mTimeRangePushRtmpState2.rtmpUrl.equals(rtmpState.rtmpUrl)) {
            mTimeRangePushRtmpState2 = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a video path to the URL of the time-range slot holding it, slot 1 first. It does not
     * check whether that session is started, and it returns null when neither slot matches.
     */
    public String getTimeRangeUrlByEventTime(String filePath) {
        if (mTimeRangePushRtmpState1 != null && mTimeRangePushRtmpState1.videoPath.equals(filePath)) {
            return mTimeRangePushRtmpState1.rtmpUrl;
        } else if (mTimeRangePushRtmpState2 != null && mTimeRangePushRtmpState2.videoPath.equals(filePath)) {
            return mTimeRangePushRtmpState2.rtmpUrl;
        } else {
            return null;
        }
    }


    /**
     * True if any of the eight slots is live; evaluation stops at the first kind found playing.
     */
    public boolean isRTMPPlaying() {
        return isRealTimePlaying() || isFileNamePlaying() || isTimeRangePlaying() || isVideoPreviewPlaying();
    }

    public boolean isRealTimePlaying() {
        return checkPlayingByRtmpState(mRealTimePushRtmpState1) || checkPlayingByRtmpState(mRealTimePushRtmpState2);
    }

    public boolean isFileNamePlaying() {
        return checkPlayingByRtmpState(mVideoFilePushRtmpState1) || checkPlayingByRtmpState(mVideoFilePushRtmpState2);
    }

    public boolean isTimeRangePlaying() {
        return checkPlayingByRtmpState(mTimeRangePushRtmpState1) || checkPlayingByRtmpState(mTimeRangePushRtmpState2);
    }

    public boolean isVideoPreviewPlaying() {
        return checkPlayingByRtmpState(mVideoPreviewPushRtmpState1) || checkPlayingByRtmpState(mVideoPreviewPushRtmpState2);
    }


    /**
     * Same as isRTMPPlaying, but counts only slots pushing exactly this URL.
     */
    public boolean isUrlPlaying(String pushUrl) {
        return isRealTimeUrlPlaying(pushUrl) || isFileUrlPlaying(pushUrl) || isTimeRangeUrlPlaying(pushUrl) || isVideoPreviewUrlPlaying(pushUrl);
    }

    public boolean isRealTimeUrlPlaying(String pushUrl) {
        return checkUrlPlayingByRtmpState(pushUrl, mRealTimePushRtmpState1) || checkUrlPlayingByRtmpState(pushUrl, mRealTimePushRtmpState2);
    }

    public boolean isFileUrlPlaying(String pushUrl) {
        return checkUrlPlayingByRtmpState(pushUrl, mVideoFilePushRtmpState1) || checkUrlPlayingByRtmpState(pushUrl, mVideoFilePushRtmpState2);
    }

    public boolean isTimeRangeUrlPlaying(String pushUrl) {
        return checkUrlPlayingByRtmpState(pushUrl, mTimeRangePushRtmpState1) || checkUrlPlayingByRtmpState(pushUrl, mTimeRangePushRtmpState2);
    }

    public boolean isVideoPreviewUrlPlaying(String pushUrl) {
        return checkUrlPlayingByRtmpState(pushUrl, mVideoPreviewPushRtmpState1) || checkUrlPlayingByRtmpState(pushUrl, mVideoPreviewPushRtmpState2);
    }

    /**
     * A null or empty URL never counts as playing, even against a live slot.
     */
    private boolean checkUrlPlayingByRtmpState(String pushUrl, RtmpState rtmpState) {
        if (TextUtils.isEmpty(pushUrl)) {
            return false;
        }

        return rtmpState != null && rtmpState.start && rtmpState.isSuccess() && pushUrl.equals(rtmpState.rtmpUrl);
    }

    /**
     * Only the two real-time slots are checked by camera.
     */
    public boolean isCameraIdPlaying(int cameraId) {
        return checkCameraIdPlayingByRtmpState(cameraId, mRealTimePushRtmpState1) || checkCameraIdPlayingByRtmpState(cameraId, mRealTimePushRtmpState2);
    }

    private boolean checkCameraIdPlayingByRtmpState(int cameraId, RtmpState rtmpState) {
        return rtmpState != null && rtmpState.start && rtmpState.isSuccess() && cameraId == rtmpState.cameraId;
    }

    private boolean checkPlayingByRtmpState(RtmpState rtmpState) {
        // Logs on every check, so each kind-level query such as isRealTimePlaying writes one or
        // two log lines.
        LoggerUtil.i("0C02", TAG, "checkPlayingByRtmpState - " + rtmpState);
        return rtmpState != null && rtmpState.start && rtmpState.isSuccess();
    }

    public void stopAllPreview() {
        // The stop of both preview businesses is handed to ThreadUtils.runOnUiThread, so whether
        // it has finished when this returns depends on that helper.
        ThreadUtils.runOnUiThread(() -> {
            RemotePreviewBusiness.getInstance(Utils.getApp()).stopAllPreview();
            RtmpVDOBusiness.getInstance(Utils.getApp()).stopAllPreview();
        });

    }

    /**
     * Finds the video path of a started push whose rtmpUrl equals serverHost. Stream type "1"
     * searches the video-file slots and "2" the time-range slots, slot 1 first; any other type
     * gives null. For example, type "2" with slot 1 idle and slot 2 started on that URL returns
     * slot 2's videoPath.
     */
    public String getPlayingFilePathFromUrl(String serverHost, String streamType) {
        String result = null;
        switch (streamType) {
            case "1":
                result = getPlayingFilePathByRtmpState(serverHost, mVideoFilePushRtmpState1);
                if (TextUtils.isEmpty(result)) {
                    result = getPlayingFilePathByRtmpState(serverHost, mVideoFilePushRtmpState2);
                }
                break;
            case "2":
                result = getPlayingFilePathByRtmpState(serverHost, mTimeRangePushRtmpState1);
                if (TextUtils.isEmpty(result)) {
                    result = getPlayingFilePathByRtmpState(serverHost, mTimeRangePushRtmpState2);
                }
                break;

        }
        return result;
    }

    /**
     * Returns the first real-time slot that is live for this camera, slot 1 first, or null when
     * neither is.
     */
    public RtmpState getRealTimePushRtmpStateByCameraId(int cameraSource) {
        if (mRealTimePushRtmpState1 != null && checkCameraIdPlayingByRtmpState(cameraSource, mRealTimePushRtmpState1)) {
            return mRealTimePushRtmpState1;
        } else if (mRealTimePushRtmpState2 != null && checkCameraIdPlayingByRtmpState(cameraSource, mRealTimePushRtmpState2)) {
            return mRealTimePushRtmpState2;
        }
        return null;
    }

    /**
     * Unlike the playing checks, this requires only start and not isSuccess.
     */
    private String getPlayingFilePathByRtmpState(String rtmpUrl, RtmpState rtmpState) {
        if (rtmpUrl != null && rtmpState != null && rtmpState.start && rtmpUrl.equals(rtmpState.rtmpUrl)) {
            return rtmpState.videoPath;
        }
        return null;
    }

    /**
     * Delegates to RtmpFileUtils to derive the camera source from the host string.
     */
    protected int getCameraSource(final String serverHost) {
        return RtmpFileUtils.getCameraSource(serverHost);
    }
}

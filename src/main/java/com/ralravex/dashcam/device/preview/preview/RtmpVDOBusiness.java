/*
 * Watches a global settings key for change notices. On each notice it reads an RTMP request from a
 * JSON text file on external storage and checks it against what RtmpConnectManager reports as
 * already streaming. Accepted requests go to RtmpFilePushManager or VideoPreviewPushManager.
 * Rejections and push failures are reported by posting the request object, with resultCode filled
 * in, on the default EventBus; a successful push only updates mLastFilePushUrl. All change
 * handling runs on one dedicated HandlerThread, so requests are processed one at a time in arrival
 * order, and nothing is handled until getInstance has built the singleton, because the observer is
 * registered in the constructor.
 */
package com.ralravex.dashcam.device.preview.preview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.SDCardUtils;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.RtmpConnectManager;
import com.ralravex.dashcam.device.preview.rtmp.RtmpFilePushManager;
import com.ralravex.dashcam.device.preview.rtmp.VideoPreviewPushManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.EventBus;

public class RtmpVDOBusiness {

    private final static String TAG = "RtmpVDOBusiness";
    /**
     * Volatile so a thread passing the unsynchronized check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile RtmpVDOBusiness mInstance = null;
    /**
     * Last request parsed from the file; it is replaced on every change notice, and becomes null
     * when parsing yields nothing.
     */
    RtmpState rtmpState;
    /**
     * Thread whose looper delivers the observer callbacks; it is started in the constructor and
     * nothing in this class stops it.
     */
    private HandlerThread rtmpHandlerFileThread;

    // url of the last successfully started push, empty after a successful close
    public static String mLastFilePushUrl;

    /**
     * Private so the only instance comes from getInstance, which ties observer registration to
     * first access.
     */
    private RtmpVDOBusiness(Context context) {
        registerRTMPVDOState(context);
    }

    /**
     * The first check keeps later calls free of the lock, and the second check inside the lock
     * stops two racing first callers from both constructing. The application context is passed so
     * the long-lived observer setup is not tied to the caller's component.
     */
    public static RtmpVDOBusiness getInstance(Context context) {
        if (null == mInstance) {
            synchronized (RtmpVDOBusiness.class) {
                if (null == mInstance) {
                    mInstance = new RtmpVDOBusiness(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    private void registerRTMPVDOState(Context context) {

        final ContentResolver resolver = context.getContentResolver();
        // Only the constructor calls this method, so the thread is created and started once per
        // instance.
        if (rtmpHandlerFileThread == null) {
            rtmpHandlerFileThread = new HandlerThread("rtmpHandlerFileThread");
        }
        rtmpHandlerFileThread.start();
        // start must come before getLooper, which returns null for a thread that is not alive;
        // this handler makes every onChange run serially on the worker thread instead of the main
        // thread.
        final Handler handler = new Handler(rtmpHandlerFileThread.getLooper());
        // Only the change notice is used and the setting's own value is never read, because the
        // request body comes from readTxt; true also delivers changes on descendant URIs.
        resolver.registerContentObserver(Settings.Global.getUriFor(
                "KEY_RTMP_VOD_STATE"), true, new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {

                // Null when the file is missing or cannot be read.
                String s = readTxt();
                Log.i(TAG, "KEY_RTMP_VOD_STATE = " + s);

                // A null result, from missing text or a parse that yields nothing, ends the
                // handling below with a log line and no event.
                rtmpState = GsonUtils.fromJson(s, RtmpState.class);

                if (rtmpState == null) {
                    LoggerUtil.d("0307", TAG, "rtmp_vdo.txt is no exist");
                    return;
                }

                rtmpState.rtmpUrl = rtmpState.rtmpUrl.replace("[!and!]", "&");


                // Stays false for stream types not matched below, such as REAL_TIME.
                boolean isThisUrlPlaying = false;
                if (RtmpState.StreamType.VIDEO_FILE.equals(rtmpState.streamType)) {

                    isThisUrlPlaying = RtmpConnectManager.getInstance()
                            .isUrlPlaying(rtmpState.rtmpUrl);

                } else if (RtmpState.StreamType.TIME_RANGE.equals(rtmpState.streamType)) {
                    // A time-range stop asks only whether the URL is playing at all; a start
                    // checks the real-time, file and preview slots but not the time-range slot.
                    if (!rtmpState.start) {
                        isThisUrlPlaying = RtmpConnectManager.getInstance()
                                .isUrlPlaying(rtmpState.rtmpUrl);
                    } else {
                        if (RtmpConnectManager.getInstance()
                                .isRealTimeUrlPlaying(rtmpState.rtmpUrl)
                                || RtmpConnectManager.getInstance()
                                .isFileUrlPlaying(rtmpState.rtmpUrl)
                                || RtmpConnectManager.getInstance()
                                .isVideoPreviewUrlPlaying(rtmpState.rtmpUrl)) {
                            isThisUrlPlaying = true;
                        } else {
                            isThisUrlPlaying = false;
                        }
                    }
                } else if (RtmpState.StreamType.VIDEO_PREVIEW.equals(rtmpState.streamType)) {
                    // Preview checks all four kinds of stream, so a URL busy in any of them counts
                    // as playing.
                    if (RtmpConnectManager.getInstance()
                            .isRealTimeUrlPlaying(rtmpState.rtmpUrl)
                            || RtmpConnectManager.getInstance()
                            .isFileUrlPlaying(rtmpState.rtmpUrl)
                            || RtmpConnectManager.getInstance()
                            .isTimeRangeUrlPlaying(rtmpState.rtmpUrl)
                            || RtmpConnectManager.getInstance()
                            .isVideoPreviewUrlPlaying(rtmpState.rtmpUrl)) {
                        isThisUrlPlaying = true;
                    } else {
                        isThisUrlPlaying = false;
                    }

                    Log.i(TAG,
                            "isRealTimeUrlPlaying = " + RtmpConnectManager.getInstance()
                                    .isRealTimeUrlPlaying(rtmpState.rtmpUrl)
                                    + "isFileUrlPlaying = " + RtmpConnectManager.getInstance()
                                    .isFileUrlPlaying(rtmpState.rtmpUrl)
                                    + "isTimeRangeUrlPlaying = " + RtmpConnectManager
                                    .getInstance()
                                    .isTimeRangeUrlPlaying(rtmpState.rtmpUrl));
                }
                // mLastFilePushUrl is null before the first successful push, and
                // String.equals(null) is false, so the first request never counts as the same URL.
                boolean isSameUrl = rtmpState.rtmpUrl.equals(mLastFilePushUrl);
                if (rtmpState.start) {

                    // Already-open is reported only when both hold; a playing URL that differs
                    // from the last pushed one falls through to a fresh push. Example: a
                    // VIDEO_FILE start gets code "1"+"1"+"1" = "111".
                    if (isSameUrl && isThisUrlPlaying) {
                        Log.i(TAG,
                                "Url is playing !! isSameUrl = " + mLastFilePushUrl + " | "
                                        + rtmpState.rtmpUrl);
                        rtmpState.resultCode = rtmpState.getCodeStatus(RtmpState.OpenCodePostfix.POSTFIX_1_STREAM_ALREADY_OPEN);
                        EventBus.getDefault().post(rtmpState);
                        return;
                    } else {
                        // Every start, whatever its stream type, needs a non-empty videoPath; for
                        // a file start the rejection code is "114".
                        if (TextUtils.isEmpty(rtmpState.videoPath)) {
                            Log.e(TAG, "File not exist !!");
                            rtmpState.resultCode = rtmpState
                                    .getCodeStatus(RtmpState.OpenCodePostfix.POSTFIX_4_FILE_NOT_EXIST);
                            EventBus.getDefault().post(rtmpState);
                            return;
                        }
                    }
                } else {
                    // A stop needs the URL to be playing: preview stops check only the preview
                    // slot, and other types reuse isThisUrlPlaying. REAL_TIME stops always end
                    // here because their flag stays false; a TIME_RANGE rejection gives "221".
                    if (!(RtmpState.StreamType.VIDEO_PREVIEW.equals(rtmpState.streamType)
                            ? RtmpConnectManager.getInstance()
                            .isVideoPreviewUrlPlaying(rtmpState.rtmpUrl) : isThisUrlPlaying)) {
                        Log.i(TAG, "Close Error, Url was not playing !!");
                        rtmpState.start = false;
                        rtmpState.resultCode = rtmpState.getCodeStatus(RtmpState.CloseCodePostfix.POSTFIX_1_CLOSE_PUSH_FAILS);
                        EventBus.getDefault().post(rtmpState);
                        return;
                    }
                }


                // Stays false for types neither manager handles, so a REAL_TIME start that passed
                // the checks above is reported as an open failure, "109".
                boolean result = false;
                if (RtmpState.StreamType.VIDEO_FILE.equals(rtmpState.streamType)
                        || RtmpState.StreamType.TIME_RANGE.equals(rtmpState.streamType)) {
                    result = RtmpFilePushManager.getInstance().pushByRtmpState(rtmpState);
                } else if (RtmpState.StreamType.VIDEO_PREVIEW.equals(rtmpState.streamType)) {
                    result = VideoPreviewPushManager.getInstance().pushByRtmpState(rtmpState);
                }


                if (result == false) {
                    // Open failure code is 1 + type + 9, e.g. "129" for a time range.
                    if (rtmpState.start) {
                        rtmpState.resultCode = rtmpState.getCodeStatus(RtmpState.OpenCodePostfix.POSTFIX_9_FAILED_OPEN_FILE_PUSH_STREAM);
                        EventBus.getDefault().post(rtmpState);
                    } else {
                        // File and preview stop failures report postfix 6, e.g. "236" for preview.
                        if (RtmpState.StreamType.VIDEO_FILE.equals(rtmpState.streamType)
                                || RtmpState.StreamType.VIDEO_PREVIEW
                                .equals(rtmpState.streamType)) {
                            rtmpState.resultCode = rtmpState
                                    .getCodeStatus(RtmpState.CloseCodePostfix.POSTFIX_6_FAILED_CLOSE_FILE_PUSH_STREAM);
                            EventBus.getDefault().post(rtmpState);
                        } else if (RtmpState.StreamType.TIME_RANGE
                                .equals(rtmpState.streamType)) {
                            // A failed time-range stop is still reported as a success, "220",
                            // after RtmpConnectManager is given the request to reset its
                            // time-range state.
                            RtmpConnectManager.getInstance()
                                    .resetTimeRangePushRtmpState(rtmpState);
                            rtmpState.resultCode = rtmpState
                                    .getCodeStatus(RtmpState.CloseCodePostfix.POSTFIX_0_CLOSE_PUSH_SUCCESS);
                            EventBus.getDefault().post(rtmpState);
                        }
                    }
                } else {
                    // On success no event is posted here. Only the remembered URL changes: it is
                    // set on start and emptied on stop, and it feeds the isSameUrl check of the
                    // next request.
                    if (rtmpState.start) {
                        mLastFilePushUrl = rtmpState.rtmpUrl;
                    } else {
                        mLastFilePushUrl = "";
                    }
                    Log.i(TAG, "mLastFilePushUrl " + mLastFilePushUrl);
                }
            }
        });
    }

    /**
     * Releases both push managers first, then clears the two stored states for each of the file,
     * time-range and preview kinds, six slots in all.
     */
    public void stopAllPreview() {
        RtmpFilePushManager.getInstance().release();
        VideoPreviewPushManager.getInstance().release();
        RtmpConnectManager.getInstance().setVideoFilePushRtmpState1(null);
        RtmpConnectManager.getInstance().setVideoFilePushRtmpState2(null);
        RtmpConnectManager.getInstance().setTimeRangePushRtmpState1(null);
        RtmpConnectManager.getInstance().setTimeRangePushRtmpState2(null);
        RtmpConnectManager.getInstance().setVideoPreviewPushRtmpState1(null);
        RtmpConnectManager.getInstance().setVideoPreviewPushRtmpState2(null);
    }

    /**
     * Path is fixed under the external storage root from SDCardUtils. Lines are joined with no
     * separator, so JSON split as {"a": and 1} reads back as {"a":1}. Returns null when the path
     * is not a regular file or any exception occurs while reading.
     */
    public static String readTxt() {
        String path = SDCardUtils.getSDCardPathByEnvironment() + "/ralravex/rtmp_vod.txt";
        File fileTxt = new File(path);
        if (fileTxt.isFile() && fileTxt.exists()) {
            try (InputStreamReader read = new InputStreamReader(
                    new FileInputStream(fileTxt))) {
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                StringBuffer buffer = new StringBuffer();
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    buffer.append(lineTxt);
                }
                return buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only forwards the listener to VideoPreviewPushManager; this class keeps no reference to it.
     */
    public void setRemoteVideoListPreviewListener(IRemoteVideoListPreviewListener listener) {
        VideoPreviewPushManager.getInstance().setRemoteVideoListPreviewListener(listener);
    }
}

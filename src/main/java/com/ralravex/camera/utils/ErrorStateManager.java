/*
 * Watches one camera per id for stalls and tells CameraStateListenerManager listeners when frames
 * or MP4 files stop coming and when they resume. onStart schedules a check every 30 s on a
 * background thread shared by all instances. onFrame stamps the time of each frame, and registered
 * MP4 encoders are polled for their last finished file. The error field holds the state, 0, -10 or
 * -20, and decides whether a check or a frame sends onError or onRestoreByError; onStop cancels
 * the checks and clears it.
 */
package com.ralravex.camera.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.collection.ArrayMap;

import com.ralravex.camera.CameraStateListenerManager;
import com.ralravex.camera.encoder.video.MuxerMP4Encoder;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.List;

public class ErrorStateManager {
    private static final int TIMEOUT = 10 * 1000;

    private static final int REPEAT = 30 * 1000;
    private final String TAG;
    private final String cameraId;
    /**
     * One instance per camera id, never removed once created.
     */
    private static final ArrayMap<String, ErrorStateManager> MAP = new ArrayMap<>();
    private final static Handler HANDLER;
    private volatile boolean printFirstFrame;
    private volatile int error=0;
    private volatile long lastTime;
    private final List<MuxerMP4Encoder> muxerMP4Encoders=new ArrayList<>();

    // error codes: -10 = frame generation timeout, -20 = mp4 generation timeout
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LoggerUtil.i("0C", TAG, "checking");
            // A stall is reported at the first check that finds more than 10 s since the last
            // onFrame. Returning here skips the repost, so checks stop until onFrame sees -10 and
            // calls onStart.
            if (error != -10 && SystemClock.elapsedRealtime() - lastTime > TIMEOUT) {
                error = -10;
                LoggerUtil.i("0C", TAG, "frame generation timeout");
                CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onError(cameraId, error));
                return;
            }

            if (muxerMP4Encoders.size()>1) {
                LoggerUtil.i("0C", TAG, "mp4 encoders=" + muxerMP4Encoders.size());
            }

            if (!muxerMP4Encoders.isEmpty()) {
                // Same lock as addMp4Encoder and removeMp4Encoder, so the list cannot change while
                // it is walked.
                synchronized (ErrorStateManager.this) {
                    boolean overdue = false;
                    for (MuxerMP4Encoder muxerMP4Encoder : muxerMP4Encoders) {
                        if (!muxerMP4Encoder.isRepeat()) {
                            continue;
                        }
                        int durationMs = muxerMP4Encoder.getDurationMs();
                        long fileCompletedTime = muxerMP4Encoder.getLastFileCompletedTime();
                        // An encoder is overdue once more than 1.5 times its duration has passed
                        // since its last finished file, e.g. over 90000 ms for a 60000 ms
                        // duration. Each overdue encoder sends its own onError, and it does so on
                        // every check.
                        if (SystemClock.elapsedRealtime() - fileCompletedTime > durationMs + durationMs / 2) {
                            overdue = true;
                            error = -20;
                            LoggerUtil.i("0C", TAG, "mp4 generation timeout");
                            CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onError(cameraId, error));
                        }
                    }
                    // Restore is sent only once a full pass finds no overdue encoder.
                    if (!overdue && error == -20) {
                        LoggerUtil.i("0C", TAG, "RestoreByError=" + error);
                        CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onRestoreByError(cameraId, error));
                        error = 0;
                    }
                }
            }


            HANDLER.postDelayed(this, REPEAT);
        }
    };


    public ErrorStateManager(String cameraId) {
        this.cameraId = cameraId;
        TAG = "CameraErrorState-" + cameraId;
    }

    public static synchronized ErrorStateManager getInstance(String cameraId) {
        ErrorStateManager errorStateManager = MAP.get(cameraId);
        if (errorStateManager == null) {
            synchronized (ErrorStateManager.class) {
                errorStateManager = MAP.get(cameraId);
                if (errorStateManager == null) {
                    errorStateManager = new ErrorStateManager(cameraId);
                    MAP.put(cameraId, errorStateManager);
                }
            }
        }

        return errorStateManager;
    }

    static {
        HandlerThread handlerThread = new HandlerThread("checkCameraState");
        handlerThread.start();
        HANDLER = new Handler(handlerThread.getLooper());
    }

    public synchronized void addMp4Encoder(MuxerMP4Encoder muxerMP4Encoder) {
        muxerMP4Encoders.add(muxerMP4Encoder);
    }
    public synchronized void removeMp4Encoder(MuxerMP4Encoder muxerMP4Encoder) {
        muxerMP4Encoders.remove(muxerMP4Encoder);
    }

    private void onStart() {
        onStart(false);
    }

    public void onStart(boolean printFirstFrame) {
        LoggerUtil.i("0C", TAG, "start");
        this.printFirstFrame = printFirstFrame;
        lastTime = SystemClock.elapsedRealtime();
        // Removing first keeps one pending check however often onStart is called; the first check
        // runs 30 s later.
        HANDLER.removeCallbacks(runnable);
        HANDLER.postDelayed(runnable, REPEAT);
    }

    public void onStop() {
        LoggerUtil.i("0C", TAG, "stop");
        HANDLER.removeCallbacks(runnable);
        // Errors are cleared without a restore callback, and encoders stay registered.
        error = 0;
    }

    public void onFrame() {
        if (printFirstFrame) {
            printFirstFrame = false;
            LoggerUtil.w("0C", TAG, "start time=" + lastTime + ", first frame=" + SystemClock.elapsedRealtime());
        }

        // After a frame timeout, the next frame sends the restore and, through onStart, restarts
        // the checks that the timeout stopped.
        if (error == -10) {
            LoggerUtil.i("0C", TAG, "RestoreByError=" + error);
            CameraStateListenerManager.INSTANCE.forEach(listener -> listener.onRestoreByError(cameraId, error));
            error = 0;
            onStart();
        }

        lastTime = SystemClock.elapsedRealtime();
    }

    public int getError() {
        return error;
    }
}

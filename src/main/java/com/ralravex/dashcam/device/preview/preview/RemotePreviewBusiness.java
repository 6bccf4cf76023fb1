/*
 * Singleton that runs the three preview WebSocket servers and routes camera and audio data to them
 * through its fill methods. It keeps the shared preview state, which the servers read to decide
 * whether a port is already previewing, and writes it as JSON to Settings.Global whenever it
 * changes. A content observer on the KEY_RTMP_STATE setting reads an RTMP request from a text
 * file, compares it with the last pushed URL and current playing state, and either posts an
 * RtmpState result on EventBus or hands the request to RealTimePushManager. Preview start and stop
 * from the servers reach the registered IRemotePreviewListener.
 */
package com.ralravex.dashcam.device.preview.preview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import com.ralravex.dashcam.common.utils.GsonUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.SDCardUtils;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;
import com.ralravex.dashcam.device.preview.rtmp.RealTimePushManager;
import com.ralravex.dashcam.device.preview.rtmp.RtmpConnectManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.greenrobot.eventbus.EventBus;

public class RemotePreviewBusiness {
    /**
     * Input to updateCameraState; only the camera id is copied, and -1 means no camera.
     */
    public static class CameraState {
        public int previewCameraId = -1;
    }

    /**
     * State written to Settings.Global as JSON; a negative previewCameraId means no camera is
     * previewing.
     */
    public static class CameraPreviewState {
        public boolean isLving = false;
        public int previewCameraId = -1;
        public boolean needUpdateUrl = true;
    }

    private static RemotePreviewBusiness mInstance = null;

    private Context context;
    private PreviewFrontServer previewFrontServer;
    private PreviewBackServer previewBackServer;
    private PreviewAudioServer previewAudioServer;

    /**
     * URL of the last push that RealTimePushManager accepted; it starts null and becomes empty
     * after an accepted stop, so the first request never counts as the same URL.
     */
    private static String mLastRealTimePushUrl;

    public static int ID_FRONT_CAMERA = 0;
    public static int ID_BACK_CAMERA = 1;

    public static RemotePreviewBusiness getInstance(Context context) {
        // Double-checked creation: only the first caller builds the instance, and later calls
        // ignore their context.
        if (mInstance == null) {
            synchronized (RemotePreviewBusiness.class) {
                if (mInstance == null) {
                    mInstance = new RemotePreviewBusiness(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * Field initializers such as cameraPreviewState and rtmpState run before this body, so the
     * servers can read the state as soon as they start. If any step throws, the message is logged
     * and all later steps are skipped, leaving the following servers unset.
     */
    private RemotePreviewBusiness(Context context) {
        try {
            this.context = context.getApplicationContext();
            previewFrontServer = new PreviewFrontServer(context);
            // The back-reference is set before start so that open and close callbacks never run
            // without it.
            previewFrontServer.setRemotePreviewBusiness(this);
            previewFrontServer.start();
            previewBackServer = new PreviewBackServer(context);
            previewBackServer.setRemotePreviewBusiness(this);
            previewBackServer.start();
            previewAudioServer = new PreviewAudioServer(context);
            previewAudioServer.setRemotePreviewBusiness(this);
            previewAudioServer.start();
            registerRtmpState(context);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    public static final String TAG = "RemotePreviewBusiness";

    public void fillFrontFrameData(byte[] frameData) {
        previewFrontServer.sendFrameData(frameData);
    }

    public void fillBackFrameData(byte[] frameData) {
        previewBackServer.sendFrameData(frameData);
    }

    public void fillAudioData(byte[] frameData) {
        previewAudioServer.sendAudioData(frameData);
    }

    /**
     * Shared by all three servers and mutated in place by updateCameraState and needUpdateRtmp.
     */
    CameraPreviewState cameraPreviewState = new CameraPreviewState();

    public CameraPreviewState getCameraPreviewState() {
        return cameraPreviewState;
    }
    public void updateCameraState(CameraState cameraState) {
        cameraPreviewState.previewCameraId = cameraState.previewCameraId;
        // A negative id also clears isLving, so a stopped camera is never reported as live.
        if (cameraPreviewState.previewCameraId < 0) {
            cameraPreviewState.isLving = false;
        }
        // Each update rewrites the whole state as JSON under KEY_CAMERA_STATE.
        Settings.Global.putString(context.getContentResolver(), CameraConstant.KEY_CAMERA_STATE, GsonUtils.toJson(cameraPreviewState));
    }

    protected void needUpdateRtmp(boolean isUpdate) {
        cameraPreviewState.needUpdateUrl = isUpdate;
        // The two flags are always opposite after this call; for example needUpdateRtmp(false)
        // stores needUpdateUrl false and isLving true.
        cameraPreviewState.isLving = !isUpdate;
        Settings.Global.putString(context.getContentResolver(), CameraConstant.KEY_CAMERA_STATE, GsonUtils.toJson(cameraPreviewState));
    }

    private HandlerThread rtmpHandlerThread ;
    /**
     * Uses a dedicated HandlerThread for the observer, so file reads and push decisions in
     * onChange run off the main thread.
     */
    private void registerRtmpState(final Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        if (rtmpHandlerThread == null) {
            rtmpHandlerThread = new HandlerThread("rtmpHandlerThread");
        }
        // start is called unconditionally; since the constructor calls this method once, the
        // thread is started once.
        rtmpHandlerThread.start();
        // Only the change notification of the setting is used; the request itself is read from the
        // text file, and descendant URIs also trigger it.
        contentResolver.registerContentObserver(Settings.Global.getUriFor("KEY_RTMP_STATE"), true, new ContentObserver(new Handler(rtmpHandlerThread.getLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // Lines of the file are joined without separators, so a JSON request split across
                // lines still parses.
                String info = readTxt();
                Log.i(TAG, "KEY_RTMP_STATE = " + info);
                try {
                    rtmpState = GsonUtils.fromJson(info, RtmpState.class);
                    // The file encodes ampersands in the URL as [!and!], which is turned back into
                    // & before any comparison.
                    rtmpState.rtmpUrl = rtmpState.rtmpUrl.replace("[!and!]", "&");
                    Log.i(TAG, "rtmpState.rtmpUrl = " + rtmpState.rtmpUrl + " mLastRealTimePushUrl = " + mLastRealTimePushUrl);
                    boolean isUrlPlaying = RtmpConnectManager.getInstance().isUrlPlaying(rtmpState.rtmpUrl);
                    boolean isCameraIdPlaying = RtmpConnectManager.getInstance().isCameraIdPlaying(rtmpState.cameraId);
                    // Only a repeat of the last accepted URL is checked against the playing state;
                    // a new URL always goes to RealTimePushManager.
                    boolean sameUrl = rtmpState.rtmpUrl.equals(mLastRealTimePushUrl);
                    if (rtmpState.start) {
                        // A start request that repeats the current URL while that URL or camera is
                        // already playing is answered with code 1 and not pushed again.
                        if (sameUrl && (isUrlPlaying || isCameraIdPlaying)) {
                            rtmpState.resultCode = rtmpState.getCodeStatus("1");
                            EventBus.getDefault().post(rtmpState);
                            return;
                        }
                    } else {
                        // A stop request for the current URL when the URL and camera are not both
                        // playing is answered with code 1 and start false, without calling the
                        // push manager.
                        if (sameUrl && !(isUrlPlaying && isCameraIdPlaying)) {
                            Log.i(TAG, "Close Error, Url was not playing !!");
                            rtmpState.start = false;
                            rtmpState.resultCode = rtmpState.getCodeStatus("1");
                            EventBus.getDefault().post(rtmpState);
                            return;
                        }
                    }
                    // Failure posts code 3 for a start and code 2 for a stop; success posts no
                    // event here and only updates mLastRealTimePushUrl.
                    if (!RealTimePushManager.getInstance().pushByRtmpState(rtmpState)) {
                        if (rtmpState.start) {
                            rtmpState.resultCode = rtmpState.getCodeStatus("3");
                        } else {
                            rtmpState.resultCode = rtmpState.getCodeStatus("2");
                        }
                        EventBus.getDefault().post(rtmpState);
                    } else {

                        if(rtmpState.start){
                            mLastRealTimePushUrl = rtmpState.rtmpUrl;
                        }else{
                            mLastRealTimePushUrl = "";
                        }
                        Log.i(TAG, "mLastRealTimePushUrl " + mLastRealTimePushUrl);

                    }
                } catch (Exception e) {
                    // Any exception while parsing or pushing, for example from missing file
                    // content, is logged and the change is dropped without posting an event.
                    e.printStackTrace();
                    Log.i(TAG, "KEY_RTMP_STATE exception " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns null when the file is missing or a read fails, and an empty string for an empty
     * file.
     */
    public static String readTxt() {
        String filePath = SDCardUtils.getSDCardPathByEnvironment() + "/ralravex/rtmp.txt";
        File file = new File(filePath);
        StringBuffer readStr = null;
        if (file.isFile() && file.exists()) {
            try (FileInputStream fis = new FileInputStream(file);
                 InputStreamReader isr = new InputStreamReader(fis);
                 BufferedReader br = new BufferedReader(isr)) {
                readStr = new StringBuffer();
                String str;
                while ((str = br.readLine()) != null) {
                    readStr.append(str);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return readStr == null ? null : readStr.toString();
    }

    /**
     * Replaced by a freshly parsed object on each settings change.
     */
    private RtmpState rtmpState = new RtmpState();

    /**
     * Releases the push manager and clears both stored push states in RtmpConnectManager; the
     * preview servers keep running.
     */
    public void stopAllPreview() {
        RealTimePushManager.getInstance().release();
        RtmpConnectManager.getInstance().setRealTimePushRtmpState1(null);
        RtmpConnectManager.getInstance().setRealTimePushRtmpState2(null);
    }

    private IRemotePreviewListener mRemotePreviewListener = null;

    /**
     * Called by a server on a new thread when its first client opens; audio and unknown ports are
     * ignored, and both listener arguments are null.
     */
    protected void onLocalMobilePreviewStart(int port) {
        LoggerUtil.i("0C03",TAG,"onPreviewStart port="+port+", listener null="+(mRemotePreviewListener ==null));
        if (mRemotePreviewListener != null) {
            if (port == PreviewServer.PORT_BACK) {
                mRemotePreviewListener.onPreviewBackStart(null, null);
            } else if (port == PreviewServer.PORT_FRONT) {
                mRemotePreviewListener.onPreviewFrontStart(null, null);
            }
        }
    }

    /**
     * Called on the server's callback thread when the last client of a port leaves; only the front
     * and back ports reach the listener.
     */
    protected void onLocalMobilePreviewStop(int port) {
        Log.i(TAG, "onPreviewStop port " + port);
        if (mRemotePreviewListener != null) {
            if (port == PreviewServer.PORT_BACK) {
                mRemotePreviewListener.onPreviewBackStop();
            } else if (port == PreviewServer.PORT_FRONT) {
                mRemotePreviewListener.onPreviewFrontStop();
            }
        }
    }

    public void setRemotePreviewListener(IRemotePreviewListener remotePreviewListener) {
        mRemotePreviewListener = remotePreviewListener;
        // The same listener also goes to RealTimePushManager, so it hears preview events from both
        // local clients and RTMP pushes.
        RealTimePushManager.getInstance().setRemotePreviewListener(mRemotePreviewListener);
    }
}

/*
 * Connects the HTTP API and the camera side through shared storage. RTMP push requests are
 * serialised as JSON into rtmp.txt or rtmp_vod.txt on the SD card, and the current time is then
 * written to a global setting, so that setting's value changes with every update. Camera status
 * goes the other way: it is read from the KEY_CAMERA_STATE_QC global setting, with the push URL
 * overlaid from rtmp.txt. A single instance, obtained through getInstance, holds the application
 * context these settings calls need.
 */
package com.ralravex.dashcam.deviceserver.business;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ralravex.dashcam.common.utils.SDCardUtils;
import com.ralravex.dashcam.deviceserver.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class CameraBusiness {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile CameraBusiness mInstance;
    int ID_FRONT_CAMERA = 0;
    int ID_BACK_CAMERA = 1;
    private Context context;
    /**
     * Both paths are built once, at class load, from the SD card root. The ralravex directory is
     * not created here, so it must already exist for a write to succeed.
     */
    private final static String RTMP_TXT_CONFIG_PATH = SDCardUtils.getSDCardPathByEnvironment() + "/ralravex/rtmp.txt";
    private final static String RTMP_VOD_TXT_CONFIG_PATH = SDCardUtils.getSDCardPathByEnvironment() + "/ralravex/rtmp_vod.txt";

    private CameraBusiness(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The Context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static CameraBusiness getInstance(Context context) {
        if (mInstance == null) {
            synchronized (CameraBusiness.class) {
                if (mInstance == null) {
                    mInstance = new CameraBusiness(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * This is always a real-time push (streamType "0", StreamType.REAL_TIME), so videoPath and the
     * time fields stay empty. The JSON replaces the whole file, then the setting gets the current
     * time in milliseconds. A failed file write is only logged, so the setting is still updated
     * and "success" is returned either way.
     */
    public String updateRTMPState(String rtmpUrl, boolean start, int cameraId, String pushingAudio, String pushingTimeout, String serialNumber) {
        RtmpState rtmpState = new RtmpState();
        rtmpState.rtmpUrl = rtmpUrl;
        rtmpState.start = start;
        rtmpState.cameraId = cameraId;
        rtmpState.streamType = "0";
        rtmpState.pushingAudio = pushingAudio;
        rtmpState.pushingTimeout = pushingTimeout;
        rtmpState.serialNumber = serialNumber;
        saveAsFileWriter(JSON.toJSONString(rtmpState), RTMP_TXT_CONFIG_PATH);
        Settings.Global.putString(context.getContentResolver(), "KEY_RTMP_STATE", System.currentTimeMillis() + "");
        return "success";
    }

    /**
     * Same steps as updateRTMPState, but for playback pushes. The caller supplies streamType ("1"
     * for a file, "2" for a time range, per RtmpState.StreamType), and the result goes to
     * rtmp_vod.txt and KEY_RTMP_VOD_STATE. pushingAudio and pushingTimeout keep their empty
     * defaults.
     */
    public String updateRTMPVDOState(String rtmpUrl, int cameraId, boolean start, String videoPath,
                                     String streamType, String startTime, String endTime, String frameNumber, String serialNumber) {
        RtmpState rtmpState = new RtmpState();
        rtmpState.rtmpUrl = rtmpUrl;
        rtmpState.cameraId = cameraId;
        rtmpState.start = start;
        rtmpState.videoPath = videoPath;

        rtmpState.streamType = streamType;
        rtmpState.startTime = startTime;
        rtmpState.endTime = endTime;
        rtmpState.frameNumber = frameNumber;
        rtmpState.serialNumber = serialNumber;

        saveAsFileWriter(JSON.toJSONString(rtmpState), RTMP_VOD_TXT_CONFIG_PATH);
        Settings.Global.putString(context.getContentResolver(), "KEY_RTMP_VOD_STATE", System.currentTimeMillis() + "");
        return "success";
    }

    private static void saveAsFileWriter(String content, String filePath) {
        FileWriter fwriter = null;
        try {
            // true表示不覆盖原来的内容，而是加到文件的后面。若要覆盖原来的内容，直接省略这个参数就好
            fwriter = new FileWriter(filePath, false);
            fwriter.write(content);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fwriter != null) {
                    // Flush and close run in finally, so the file handle is released even when
                    // write throws; errors here are only logged.
                    fwriter.flush();
                    fwriter.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getCameraState() {
        //网页预览的状态
        String previewState = "";
        try {
            previewState = Settings.Global.getString(context.getContentResolver(), "KEY_CAMERA_STATE_QC");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // When the setting is missing or empty, a default CameraPreviewState (not live, camera -1,
        // empty URL) is serialised and used instead, so parsing always starts from a JSON string.
        if (TextUtils.isEmpty(previewState)) {
            previewState = JSON.toJSONString(new CameraPreviewState());
        }

        CameraPreviewState state = JsonUtils.parseJson(previewState, CameraPreviewState.class);

        // The rtmpUrl from rtmp.txt replaces the one in the preview state. Any exception while
        // reading or copying it is swallowed, which leaves the preview state's own URL in place.
        try {
            //取推流配置中的地址
            String coonfig = readTxt(RTMP_TXT_CONFIG_PATH);

            RtmpState rtmpState = JsonUtils.parseJson(coonfig, RtmpState.class);

            state.rtmpUrl = rtmpState.rtmpUrl;
        } catch (Exception ex) {
        }

        return JSON.toJSONString(state);
    }

    /**
     * Returns the file's lines joined with no separator (e.g. "a\nb\n" gives "ab"). Returns null
     * when the path is not a regular file or reading fails.
     */
    public static String readTxt(String path) {
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        String line = "";
        File f = new File(path);
        if (f.isFile() && f.exists()) {
            try {
                inputStream = new FileInputStream(f);
                inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                return buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    // Closing the BufferedReader also closes the reader and stream beneath it, so
                    // the stream is closed directly only when the BufferedReader was never built.
                    if (reader != null) {
                        reader.close();
                    } else if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            return null;
        }
    }

    public static class CameraPreviewState {
        public boolean isLving = false;
        public int previewCameraId = -1;
        public String rtmpUrl = "";
        public boolean needUpdateUrl = true;
    }

    /**
     * The JSON shape written to the rtmp files; fields a caller does not set appear in the output
     * with these defaults.
     */
    public static class RtmpState {
        public String rtmpUrl = "";
        public boolean start = false;
        public int cameraId = -1;
        public String videoPath = "";
        public String streamType = ""; //0: 实时预览视频；1：历史视频文件；2：时间范围的视频
        public String startTime = "";
        public String endTime = "";
        public String pushingAudio = "";
        public String pushingTimeout = "";
        public String frameNumber = "";
        public String serialNumber = "";
        public boolean isSuccess = true;

        public RtmpState() {
        }

        public interface StreamType {
            String REAL_TIME = "0";
            String VIDEO_FILE = "1";
            String TIME_RANGE = "2";

        }
    }
}

package com.ralravex.dashcam.common.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The program's client of its own device HTTP server (DeviceServerService, port 2345). The
 * clientId header marks a local request, which the server lets through whoever is online. Each
 * callback gets the server's ReturnData JSON.
 */
public final class IPCSocketUtils {
    private static final String DEVICE_SERVER = "http://127.0.0.1:2345/device/";
    private static final Map<String, String> HEADERS = Collections.singletonMap("clientId", "LocalRequest");

    private IPCSocketUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * ReturnData of SDCardState (state, formatting, used and total space).
     */
    public static void getSdCardState(HttpUtils.StringCallback callback, boolean isSync) {
        HttpUtils.get(DEVICE_SERVER + "get_sdcard_state", HEADERS, callback, isSync);
    }

    /**
     * Answers when the format is over; data tells the result (e.g. "Format Success").
     */
    public static void formatSdCard(HttpUtils.StringCallback callback) {
        HttpUtils.get(DEVICE_SERVER + "format_sdcard", HEADERS, callback, false);
    }

    /**
     * Starts or stops the live push of a camera to rtmpUrl.
     */
    public static void updateRTMPState(String rtmpUrl, String cameraId, boolean start, String pushingAudio,
                                       String pushingTimeout, String serialNumber, HttpUtils.StringCallback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("rtmpUrl", rtmpUrl);
        params.put("cameraId", cameraId);
        params.put("start", String.valueOf(start));
        params.put("pushingAudio", pushingAudio);
        params.put("pushingTimeout", pushingTimeout);
        params.put("serialNumber", serialNumber);
        HttpUtils.post(DEVICE_SERVER + "update_rtmp_state", params, HEADERS, callback);
    }

    /**
     * Starts or stops the push of recorded video (a file, a time range or a joined list).
     */
    public static void updateRTMPVDOState(String rtmpUrl, String cameraId, String videoPath, String startTime,
                                          String endTime, boolean start, String streamType, String pushingAudio,
                                          String frameNumber, String serialNumber, HttpUtils.StringCallback callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("rtmpUrl", rtmpUrl);
        params.put("cameraId", cameraId);
        params.put("videoPath", videoPath);
        params.put("start", String.valueOf(start));
        params.put("streamType", streamType);
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        params.put("pushingAudio", pushingAudio);
        params.put("frameNumber", frameNumber);
        params.put("serialNumber", serialNumber);
        HttpUtils.post(DEVICE_SERVER + "update_rtmp_vdo_state", params, HEADERS, callback);
    }
}

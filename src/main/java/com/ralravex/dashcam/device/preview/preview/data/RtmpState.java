/*
 * Carries one RTMP push request and its outcome, which is filled into resultCode. Result codes are
 * strings made of a header digit, the stream type and a one-character postfix from the constant
 * interfaces. The header is 1 for open, 2 for close and 3 for RTMP errors, and isSuccess reads
 * such a code back.
 */
package com.ralravex.dashcam.device.preview.preview.data;

import android.text.TextUtils;

public class RtmpState {

    public String rtmpUrl = "";
    public boolean start = false;
    public int cameraId = -1;
    public String videoPath = "";
    public String streamType = ""; //0:realtime, 1:file, 2:timeRange 3: video list preview
    /**
     * Three characters when streamType is one character, e.g. "119"; stays empty until one of the
     * code builders' results is assigned.
     */
    public String resultCode = "";
    public String startTime = "";
    public String endTime = "";
    public String pushingAudio = "";
    public String pushingTimeout = "";
    public String frameNumber = "";
    public String serialNumber = "";
    public boolean timeRangeFileDelete = true;//for time range, determine that the file that was recorded by time range should be deleted or kept
    public String preEvent = "0";
    public String postEvent = "0";



    public boolean isTimeRangeFileDelete() {
        return timeRangeFileDelete;
    }

    public void setTimeRangeFileDelete(boolean timeRangeFileDelete) {
        this.timeRangeFileDelete = timeRangeFileDelete;
    }

    public interface StreamType {
        String REAL_TIME = "0";
        String VIDEO_FILE = "1";
        String TIME_RANGE = "2";
        String VIDEO_PREVIEW = "3";
    }

    public interface OpenCodePostfix {
        String POSTFIX_0_OPEN_PUSH_SUCCESS = "0";
        String POSTFIX_1_STREAM_ALREADY_OPEN = "1";
        String POSTFIX_2_ERROR_URL = "2";
        String POSTFIX_3_FAILED_PUSH_CAMERA_STREAM_OPEN = "3";
        String POSTFIX_4_FILE_NOT_EXIST = "4";
        String POSTFIX_5_GENERATING_FILE = "5";
        String POSTFIX_6_GENERATED_FILE_FAILS = "6";
        String POSTFIX_7_WAIT_A_LATER = "7";
        String POSTFIX_8_IGNITION_OFF_REJECT = "8";
        String POSTFIX_9_FAILED_OPEN_FILE_PUSH_STREAM = "9";
        /**
         * Postfixes go past 9 into letters, so codes stay strings, e.g. "12A" for an open time
         * range with this postfix.
         */
        String POSTFIX_A_ILLEGAL_CAMERA_ID = "A";
        String POSTFIX_B_FILE_PLACEHOLDER_FAILED = "B";
        String POSTFIX_C_INTERIOR_CAMERA_NOT_EXIST = "C";
    }

    public interface CloseCodePostfix {
        String POSTFIX_0_CLOSE_PUSH_SUCCESS = "0";
        String POSTFIX_1_CLOSE_PUSH_FAILS = "1";
        String POSTFIX_2_FAILED_CLOSE_CAMERA_PUSH_STREAM = "2";
        String POSTFIX_3_FILE_NOT_EXIST = "3";
        String POSTFIX_4_WAIT_A_LATER = "4";
        String POSTFIX_5_RECONNECT_COUNT_EMPTY = "5";
        String POSTFIX_6_FAILED_CLOSE_FILE_PUSH_STREAM = "6";
        String POSTFIX_7_INTERIOR_CAMERA_NOT_EXIST = "7";
    }

    public interface RtmpCodePostfix {
        String POSTFIX_0_RTMP_KNOW_ERROR_DISCONNECT = "0"; //RTMP知道reason的其他错误，连接已经中断
        String POSTFIX_1_RTMP_ILLEGAL_ERROR_DISCONNECT = "1"; //Illegal RTMP Access.
    }

    @Override
    public String toString() {
        // Leaves out timeRangeFileDelete, preEvent and postEvent.
        return "RtmpState{" +
                "rtmpUrl='" + rtmpUrl + '\'' +
                ", start=" + start +
                ", cameraId=" + cameraId +
                ", videoPath='" + videoPath + '\'' +
                ", streamType='" + streamType + '\'' +
                ", resultCode='" + resultCode + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", pushingAudio='" + pushingAudio + '\'' +
                ", pushingTimeout='" + pushingTimeout + '\'' +
                ", frameNumber='" + frameNumber + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }

    /**
     * An empty code is a failure. For preview only a trailing 0 counts. For other types a trailing
     * 0 counts, as does an open code ending in 1 (stream already open). So "111" is a success,
     * while the close failure "221" is not because it starts with 2.
     */
    public boolean isSuccess() {
        if (TextUtils.isEmpty(resultCode)) {
            return false;
        }
        if (streamType.equals(StreamType.VIDEO_PREVIEW)) {
            return resultCode.endsWith(CloseCodePostfix.POSTFIX_0_CLOSE_PUSH_SUCCESS);
        } else {
            return resultCode.endsWith(CloseCodePostfix.POSTFIX_0_CLOSE_PUSH_SUCCESS) || (resultCode
                    .startsWith("1") && resultCode.endsWith("1"));
        }
    }

    /**
     * The header comes from this request's start flag, so start must be set before calling; e.g.
     * start=false, type 3 and postfix 6 give "236".
     */
    public String getCodeStatus(String postfix) {
        return getCodeStatus(start, streamType, postfix);
    }

    /**
     * Plain concatenation with no checks: an open VIDEO_PREVIEW with postfix 9 gives "1"+"3"+"9" =
     * "139".
     */
    public static String getCodeStatus(boolean isOpen, String streamType, String postfix) {
        String header = isOpen ? "1" : "2";
        return header + streamType + postfix;
    }

    /**
     * Header 3 marks RTMP connection errors whatever start holds; type 1 with the illegal-access
     * postfix 1 gives "311".
     */
    public String getRTMPCodeStatus(String postfix) {
        String header = "3";
        return header + streamType + postfix;
    }
}

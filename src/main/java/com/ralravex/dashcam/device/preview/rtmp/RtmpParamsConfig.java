/*
 * Chooses the bitrate and frame rate for streaming a recorded video. The getFileType entry points
 * first read the container bitrate with MediaMetadataRetriever. When that yields nothing, they
 * fall back to fixed values chosen by the state's stream type and by the camera. The camera is
 * taken from the digit after the last underscore in the file name or, for other stream types, from
 * state.cameraId. Audio always uses one fixed rate.
 */
package com.ralravex.dashcam.device.preview.rtmp;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.preview.preview.data.RtmpState;

import java.io.IOException;

/**
 * 根据视频文件的路径获取相关的视频参数，如：fps,bitrate...
 */
public class RtmpParamsConfig {

    /**
     * 10_500 * 1024 = 10,752,000 and 3_500 * 1024 = 3,584,000; the decoder constants below repeat
     * these two values.
     */
    public static final int VIDEO_BITRATE_10500MBPS = 10_500 * 1024;

    public static final int VIDEO_BITRATE_3500MBPS = 3_500 * 1024;

    /***
     * 码率3.5mbps的后摄像头
     */
    public static final int VIDEO_REVIEW_DECODER_BACK_BITRATE = 3_500 * 1024;

    /***
     * 码率10.5mbps的前摄像头
     */
    public static final int VIDEO_REVIEW_DECODER_FRONT_BITRATE = 10_500 * 1024;

    @Deprecated
    public static final int VIDEO_REVIEW_LIMIT_FPS_BACK = 15;

    @Deprecated
    public static final int VIDEO_REVIEW_LIMIT_FPS_FRONT = 30;

    public static final int VIDEO_REVIEW_AUDIO_DECODER_BITRATE = 64 * 1024;


    /***
     * 码率3.5mbps的后摄像头
     */
    public static final int VIDEO_FILE_DECODER_BACK_BITRATE = 3_500 * 1024;

    /***
     * 码率10.5mbps的前摄像头
     */
    public static final int VIDEO_FILE_DECODER_FRONT_BITRATE = 10_500 * 1024;

    @Deprecated
    public static final int VIDEO_FILE_LIMIT_FPS_BACK = 15;

    @Deprecated
    public static final int VIDEO_FILE_LIMIT_FPS_FRONT = 30;

    public static final int VIDEO_FILE_AUDIO_DECODER_BITRATE = 64 * 1024;


    /***
     * 码率3.5mbps的后摄像头
     */
    public static final int VIDEO_TIME_RANGE_DECODER_BACK_BITRATE = 3_500 * 1024;

    /***
     * 码率10.5mbps的前摄像头
     */
    public static final int VIDEO_TIME_RANGE_DECODER_FRONT_BITRATE = 10_500 * 1024;

    @Deprecated
    public static final int VIDEO_TIME_RANGE_LIMIT_FPS_BACK = 15;

    @Deprecated
    public static final int VIDEO_TIME_RANGE_LIMIT_FPS_FRONT = 30;

    public static final int VIDEO_TIME_RANGE_AUDIO_DECODER_BITRATE = 64 * 1024;


    /***
     * <h1>Find Video Config with File Type 1 or 2</h1>
     */
    public static RtmpVideoStreamInfo getFileType1or2Bitrate(RtmpState state) {
        // The fallback is picked by state.streamType, not by this method's name, so a state of
        // another type gets that type's table.
        RtmpVideoStreamInfo result = getFileBitrate(state.videoPath);

        if (result != null) {
            return result;
        } else {
            return getVideoBitRateByFile(state);
        }
    }


    /***
     * <h1>Find Video Config with File Type 3</h1>
     */
    public static RtmpVideoStreamInfo getFileType3Bitrate(String newFilePath, RtmpState state) {
        // Metadata is read from newFilePath, but the fallback ignores that path and works only
        // from state, its videoPath or cameraId.
        RtmpVideoStreamInfo result = getFileBitrate(newFilePath);

        if (result != null) {
            return result;
        } else {
            return getVideoBitRateByFile(state);
        }
    }

    private static RtmpVideoStreamInfo getFileBitrate(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(filePath);

            // Get bitrate information
            String bitrateString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // A missing bitrate key becomes the -1 sentinel, which is returned as null. A
            // non-numeric value throws NumberFormatException, which is caught below and also ends
            // as null.
            int bitrate = bitrateString != null ? Integer.parseInt(bitrateString) : -1;

            RtmpVideoStreamInfo result = new RtmpVideoStreamInfo(bitrate);

            if (result.getBitrate() == -1) {
                return null;
            }

            Log.i("MediaMetadataRetriever", "bitrate: " + result.getBitrate());
            return result;
        } catch (Exception e) {
            Log.e("MediaMetadataRetriever", "Error getting bitrate: " + e.getMessage());
            return null;
        } finally {
            // Released on every path, including the early null return and the catch. From API 29
            // release() declares IOException.
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e("MediaMetadataRetriever", "release: " + e.getMessage());
            }
        }
    }

    /**
     * streamType must be non-null since equals is called on it. Example: type "1" with path
     * "clip_2.mp4" gives tag 2 and returns 3,584,000 at 15 fps. Any tag other than 1 or 2,
     * including -1, gets the front values.
     */
    protected static RtmpVideoStreamInfo getVideoBitRateByFile(RtmpState state) {
        if (state.streamType.equals("1")) {
            // FileType 1
            int cameraTag = getCameraSource(state.videoPath);
            if (cameraTag == 1) {
                //front camera
                return new RtmpVideoStreamInfo(VIDEO_FILE_DECODER_FRONT_BITRATE, 30.0F);
            } else if (cameraTag == 2) {
                //back camera
                return new RtmpVideoStreamInfo(VIDEO_FILE_DECODER_BACK_BITRATE, 15.0F);
            } else {
                //front camera
                return new RtmpVideoStreamInfo(VIDEO_FILE_DECODER_FRONT_BITRATE, 30.0F);
            }
        } else if (state.streamType.equals("2")) {
            // FileType 2
            int cameraTag = getCameraSource(state.videoPath);
            if (cameraTag == 1) {
                //front camera
                return new RtmpVideoStreamInfo(VIDEO_REVIEW_DECODER_FRONT_BITRATE, 30.0F);
            } else if (cameraTag == 2) {
                //back camera
                return new RtmpVideoStreamInfo(VIDEO_REVIEW_DECODER_BACK_BITRATE, 15.0F);
            } else {
                //front camera
                return new RtmpVideoStreamInfo(VIDEO_REVIEW_DECODER_FRONT_BITRATE, 30.0F);
            }
        } else {
            // FileType 3
            if (state.cameraId == 0) {
                //front camera
                return new RtmpVideoStreamInfo(VIDEO_FILE_DECODER_FRONT_BITRATE, 30.0F);
            } else if (state.cameraId == 1) {
                //back camera
                return new RtmpVideoStreamInfo(VIDEO_FILE_DECODER_BACK_BITRATE, 15.0F);
            } else {
                //front camera
                return new RtmpVideoStreamInfo(VIDEO_FILE_DECODER_FRONT_BITRATE, 30.0F);
            }
        }
    }

    /***
     * <h1>Find the audio config by FileType</h1>
     */
    public static int getAudioBitRateByFile(RtmpState state) {
        // Every branch returns the same 65,536 value, so the stream type has no effect on audio.
        if (state.streamType.equals("1")) {
            // FileType 1
            return VIDEO_FILE_AUDIO_DECODER_BITRATE;
        } else if (state.streamType.equals("2")) {
            // FileType 2
            return VIDEO_FILE_AUDIO_DECODER_BITRATE;
        } else {
            // FileType 3
            return VIDEO_FILE_AUDIO_DECODER_BITRATE;
        }
    }

    /**
     * Returns -1 for an empty path, a path without an underscore, or one ending in an underscore.
     * Otherwise only the single character after the last underscore is passed to
     * NumberUtils.parseByte. Example: for "a_" the index is 1, and 1 + 2 > 2, so the result is -1.
     */
    protected static int getCameraSource(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }

        // The last underscore anywhere in the path is used, which may lie in a directory name when
        // the file name has none.
        int index = filePath.lastIndexOf("_");
        if (index == -1) {
            return -1;
        }

        if (index + 2 > filePath.length()) {
            return -1;
        }

        return NumberUtils.parseByte(filePath.substring(index + 1, index + 2));
    }
}

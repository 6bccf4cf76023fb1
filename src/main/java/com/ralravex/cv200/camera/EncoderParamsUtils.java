/*
 * Fixed EncoderParams presets at the CameraSize resolutions plus default stream constants;
 * CV200Camera picks VIDEO_PARAMS_1920_1080 for the front camera and VIDEO_PARAMS_1280_720 for the
 * back.
 */
package com.ralravex.cv200.camera;

import com.ralravex.camera.encoder.EncoderParams;

public class EncoderParamsUtils {

    /**
     * 1024 * 64 = 65536.
     */
    public static final int RTMP_AUDIO_DEFAULT_BITRATE = 1024 * 64;
    public static final int RTMP_AUDIO_DEFAULT_SAMPLE_RATE = 44100;

    /**
     * 1024 * 500 = 512000.
     */
    public static final int RTMP_VIDEO_DEFAULT_BITRATE = 1024 * 500;
    public static final int RTMP_VIDEO_DEFAULT_FPS = 10;
    public static final int RTMP_VIDEO_DEFAULT_KEYFRAMEINTERVAL = 1;
    public static final int RTMP_VIDEO_DEFAULT_ROTATION = 0;

    /**
     * The arguments after width and height are, in order, the default FPS, bitrate and key frame
     * interval constants, then the boolean flag.
     */
    public static final EncoderParams PARAMS_640_360 = new EncoderParams(CameraSize.MEDIUM.first, CameraSize.MEDIUM.second,
            RTMP_VIDEO_DEFAULT_FPS, RTMP_VIDEO_DEFAULT_BITRATE, RTMP_VIDEO_DEFAULT_KEYFRAMEINTERVAL, true);

    /**
     * 30 takes the FPS slot and 1024 * 1024 * 10 = 10485760 takes the bitrate slot used by
     * PARAMS_640_360.
     */
    public static final EncoderParams VIDEO_PARAMS_1920_1080 = new EncoderParams(CameraSize.LARGEST.first, CameraSize.LARGEST.second,
            30, 1024 * 1024 * 10, 1, true);

    public static final EncoderParams VIDEO_PARAMS_1280_720 = new EncoderParams(CameraSize.LARGE.first, CameraSize.LARGE.second,
            30,  5157888, 1, true);


    /**
     * Uses the shorter constructor form, with one number between the size and the boolean flag.
     */
    public static final EncoderParams PARAMS_1280_720_FOR_DMS = new EncoderParams(CameraSize.LARGE.first, CameraSize.LARGE.second,
            8,  true);

    public static final EncoderParams PARAMS_1920_1080_FOR_DMS = new EncoderParams(CameraSize.LARGEST.first, CameraSize.LARGEST.second,
            10,  true);

    public static final EncoderParams PARAMS_1920_1080_FOR_ADAS = new EncoderParams(CameraSize.LARGEST.first, CameraSize.LARGEST.second,
            12,  true);

    public static final EncoderParams VIDEO_PARAMS_640_360_NO_AAC2 = new EncoderParams(CameraSize.MEDIUM.first, CameraSize.MEDIUM.second,
            5,  true);


}

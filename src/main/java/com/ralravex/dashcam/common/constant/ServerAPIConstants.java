/*
 * Holds the same command and parameter strings as CommandConstants, value for value, including the
 * colon-terminated ones and the 1280 × 720 size. If a value changes here and not there, the two
 * classes will stop agreeing.
 */
package com.ralravex.dashcam.common.constant;

public class ServerAPIConstants {
    public static final String SYNCHRONIZE = "synchronize";
    public static final String SYNCHRONIZE_ALL = "synchronize_all";
    public static final String SYNCHRONIZE_FILTER = "synchronize_filter:";
    public static final String FINISH = "finish";
    public static final String REMOTE_VIDEO = "remote_video:";
    public static final String REMOTE_AUDIO = "remote_audio:";
    public static final String SWITCH_FRONT = "switch_front";
    public static final String SWITCH_REAR = "switch_rear";
    public static final String RE_CONNECT_VIDEO = "re_connect_video";
    public static final String SWITCH_CLOSE_ALL = "switch_close_all";
    public static final String SWITCH_RE_OPEN = "switch_re_open";
    public static final String VIDEO_PLAY_CURRENT = "video_play_current:";
    public static final String AUDIO_PLAY_CURRENT = "audio_play_current:";
    /**
     * The value is "format:" despite the constant's name, and only the value is what any
     * comparison sees.
     */
    public static final String FORMAT_SDCARD = "format:";
    public static final String STOP_PLAY = "stop_play";
    public static final String DELETE_FILE = "delete_file:";
    public static final String STOP_TRANSFER = "stop_transfer";
    public static final String DOWNLOAD_FILE = "download_file:";
    public static final String VIDEO_WIDTH = "video_width";
    public static final String VIDEO_HEIGHT = "video_height";
    public static final String AUDIO_CHANNELS = "audio_channels";
    public static final String AUDIO_SAMPLE_RATE = "audio_sample_rate";
    public static final String AUDIO_INPUT_BUFFER_SIZE = "audio_input_buffer_size";
    public static final String FORMAT_SDCARD_START = "format_sdcard_start";
    public static final String FORMAT_SDCARD_END = "format_sdcard_end";
    public static final int VIDEO_WIDTH_FIXED = 1280;
    public static final int VIDEO_HEIGHT_FIXED = 720;
    public static final String CHECK_SOCKET_CONNECT_STATE = "check_socket_connect_state";
    /**
     * "video/avc" is the standard H.264 MIME type used by Android MediaCodec.
     */
    public static final String MIME_TYPE = "video/avc";
}

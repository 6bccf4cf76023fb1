package com.ralravex.camera.encoder.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.utils.Utils;
import com.ralravex.camera.watermark.Watermark;

import java.util.List;

/**
 * H.264 (video/avc) encoder of NV12 frames. Listeners get codec config, then frames from the
 * first key frame on.
 */
public class H264Encoder extends BaseVideoEncoder {
    private static final String TAG = "H264Encoder";

    public H264Encoder(String cameraId, EncoderParams params, List<Triple<Integer, Integer, Watermark>> watermarkList) {
        super(TAG + Utils.getCameraIdForLog(cameraId) + params, cameraId, params, watermarkList);
    }

    @Override
    public String getLogTag() {
        EncoderParams params = getEncoderParams();
        return TAG + "-" + cameraId + (params == null ? "" : "-" + params.width + "*" + params.height);
    }

    @Override
    protected MediaFormat prepareMediaFormat(MediaCodec codec) {
        EncoderParams params = getEncoderParams();
        MediaFormat format = MediaFormat.createVideoFormat(getMimeType(), params.width, params.height);
        // NV12 input.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, params.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, params.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, params.keyFrameInterval);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, params.width * params.height * 3 / 2);
        return format;
    }

    @Override
    protected String getMimeType() {
        return MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    @Override
    protected boolean haveKeyFrame() {
        return true;
    }
}

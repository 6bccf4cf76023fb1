/*
 * Callback contract for a receiver of video and audio buffers with their MediaCodec.BufferInfo,
 * which can be started and stopped.
 */
package com.ralravex.dashcam.device.carrecorder.utils.stream;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface OnSenderListener
{
    void onVideoData(ByteBuffer videoByteBuffer, MediaCodec.BufferInfo videoBufferInfo);

    void onAudioData(ByteBuffer audioByteBuffer, MediaCodec.BufferInfo audioBufferInfo);

    void start();

    void stop();
}

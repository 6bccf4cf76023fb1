/*
 * Forwards each encoded video frame from a LiveStreamPusher to the shared RemotePreviewTask as a
 * byte array, into the front or back slot chosen at construction; audio, start and stop do
 * nothing.
 */
package com.ralravex.dashcam.device.carrecorder.utils.stream;

import android.media.MediaCodec;

import com.ralravex.dashcam.device.carrecorder.task.RemotePreviewTask;

import java.nio.ByteBuffer;

public class LocalMobileSender implements OnSenderListener {

    private static final String TAG = "LocalMobileSender";

    private boolean mIsFront;

    private RemotePreviewTask mRemotePreviewTask;

    public LocalMobileSender(boolean isFront) {
        mIsFront = isFront;
    }

    @Override
    public void onVideoData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {

        // Copies the bytes from the current position to the limit, advancing the buffer's
        // position, so the array no longer depends on the codec buffer.
        byte[] video = new byte[byteBuffer.remaining()];
        byteBuffer.get(video);

        // The task is fetched lazily and fetched again on each frame while still null, so frames
        // that arrive before it exists are dropped.
        if (mRemotePreviewTask == null) {
            mRemotePreviewTask = RemotePreviewTask.getInstance();
        }
        if(mRemotePreviewTask != null){
            if(mIsFront){
                mRemotePreviewTask.fillFrontFrameData(video);
            } else {
                mRemotePreviewTask.fillBackFrameData(video);
            }
        }
    }

    @Override
    public void onAudioData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}

package com.ralravex.camera.encoder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.ralravex.camera.encoder.BaseEncoder;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.dashcam.common.utils.LoggerUtil;

/**
 * The one AAC encoder of the microphone (44100 Hz mono, AAC LC as Utils.addADTStoPacket writes).
 * Recording runs while the encoder runs, that is from the first listener's start to the last
 * listener's stop.
 */
public class AACEncoder extends BaseEncoder {
    private static final String TAG = "AACEncoder";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;
    private static final int BIT_RATE = 1024 * 64;
    private final int bufferSize;
    private final ByteBufferPool byteBufferPool;
    private volatile AudioRecord audioRecord;
    private volatile Thread recordThread;

    private AACEncoder() {
        super(TAG);
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // 1024 samples of 16 bit, one AAC frame, when the platform gives no minimum.
        bufferSize = minBufferSize > 0 ? minBufferSize : 2048;
        byteBufferPool = new ByteBufferPool(bufferSize, true);
    }

    public static AACEncoder getInstance() {
        return SingleHolder.INSTANCE;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    protected MediaFormat prepareMediaFormat(MediaCodec codec) {
        MediaFormat format = MediaFormat.createAudioFormat(getMimeType(), SAMPLE_RATE, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        return format;
    }

    @Override
    protected String getMimeType() {
        return MediaFormat.MIMETYPE_AUDIO_AAC;
    }

    /**
     * Every AAC frame can be decoded on its own, so listeners need not wait for a key frame.
     */
    @Override
    protected boolean haveKeyFrame() {
        return false;
    }

    @Override
    protected boolean initCodec() {
        if (!super.initCodec()) {
            return false;
        }
        return startRecord();
    }

    @Override
    protected synchronized void release() {
        stopRecord();
        super.release();
    }

    private boolean startRecord() {
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            record.startRecording();
            audioRecord = record;
        } catch (Exception e) {
            LoggerUtil.e("0C", TAG, "startRecord failed, " + LoggerUtil.getStackTraceString(e));
            if (record != null) {
                record.release();
            }
            super.release();
            return false;
        }
        Thread thread = new Thread(this::record, TAG + ",record");
        recordThread = thread;
        thread.start();
        LoggerUtil.i("0C", TAG, "startRecord");
        return true;
    }

    private void record() {
        AudioRecord record = audioRecord;
        while ((record != null) && (recordThread == Thread.currentThread())) {
            ByteBufferPool.ByteBufferItem item = byteBufferPool.obtain(System.nanoTime());
            int read = record.read(item.data, 0, item.data.length);
            if (read <= 0) {
                item.release(mHashCode);
                if (read < 0) {
                    LoggerUtil.e("0C", TAG, "read error=" + read);
                    break;
                }
                continue;
            }
            item.offset = 0;
            item.length = read;
            encode(item);
        }
    }

    private void stopRecord() {
        recordThread = null;
        AudioRecord record = audioRecord;
        audioRecord = null;
        if (record != null) {
            LoggerUtil.i("0C", TAG, "stopRecord");
            try {
                record.stop();
            } catch (Exception e) {
                LoggerUtil.e("0C", TAG, "stopRecord " + LoggerUtil.getStackTraceString(e));
            }
            record.release();
        }
    }

    private static class SingleHolder {
        private static final AACEncoder INSTANCE = new AACEncoder();
    }
}

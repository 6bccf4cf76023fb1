/*
 * Records raw microphone audio for the factory mic test and reports the outcome through the base
 * calibration send methods. startRecord opens a new file, then loops on the calling thread,
 * reading PCM into the file until stopRecord clears the volatile mRecording flag from another
 * thread. The recorder is then released and rebuilt on the next start. The path field links the
 * two calls: startRecord sets it and stopRecord reports it.
 */
package com.ralravex.dashcam.device.executetask.fct.calibration;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class MicCalibration extends BaseCalibration implements MediaRecorder.OnErrorListener {

    /**
     * 44100 Hz mono 16-bit PCM comes to 44100 × 2 = 88200 bytes per second of recording, written
     * with no header.
     */
    private static final int SAMPLE_RATE_IN_HZ = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    private int bufferSize;
    private AudioRecord mAudioRecord;
    private volatile boolean mRecording;
    private String path;

    private MicCalibration() {
        // A failure here throws from the constructor, so the holder's class initialisation fails
        // on the first getInstance call.
        initMediaRecoder();
    }

    private static class SingleInstanceHolder {
        private static final MicCalibration instance = new MicCalibration();
    }

    public static MicCalibration getInstance() {
        return SingleInstanceHolder.instance;
    }

    private void initMediaRecoder() {
        // getMinBufferSize returns a negative error code instead of a size when the parameters are
        // not supported.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                CHANNEL_CONFIG, AUDIO_FORMAT);
        if (bufferSize == AudioRecord.ERROR
                || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            throw new RuntimeException("Failed to get minimum buffer size.");
        }
        mAudioRecord = new AudioRecord(AUDIO_SOURCE,
                SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
    }

    /**
     * Blocks until stopRecord is called, so it must run on a different thread from the one that
     * calls stopRecord.
     */
    public void startRecord(boolean isNeedSend) {
        FileOutputStream fos = null;
        try {
            path = getPath();
            fos = new FileOutputStream(path);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            DataOutputStream dos = new DataOutputStream(bos);
            // Each read fills at most one minimum-size buffer, and only the bytes actually
            // returned are written.
            byte[] buffer = new byte[bufferSize];
            if (mAudioRecord == null) {
                initMediaRecoder();
            }
            mAudioRecord.startRecording();
            mRecording = true;
            while (mRecording == true) {
                int bufferReadResult = mAudioRecord.read(buffer, 0, bufferSize);
                if (bufferReadResult > 0) {
                    dos.write(buffer, 0, bufferReadResult);
                }
            }

            // A released AudioRecord cannot be started again. Nulling it makes the next call
            // rebuild the recorder through the check above.
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
            dos.close();
            bos.close();
            fos.close();
            if (isNeedSend) send("mic test OK", true);
        } catch (Exception e) {
            // On failure, the file stream and the recorder are released, and the stack trace is
            // sent before the error report.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            if (mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
            send(Log.getStackTraceString(e), false);
            sendError();
        }
    }

    public void startRecord() {
        startRecord(true);
    }

    public void stopRecord(boolean isNeedSend) {
        try {
            // Only clears the flag. The recording loop notices it after its current read and then
            // closes everything, so the reported file may still be getting its last buffer.
            mRecording = false;
            if (isNeedSend) send("mic stop path:" + path, true);
        } catch (RuntimeException e) {
            send(Log.getStackTraceString(e), false);
            mAudioRecord = null;
            sendError();
        }
    }

    public void stopRecord() {
        stopRecord(true);
    }

    /**
     * Deletes every .pcm file already in the bin directory before naming a new one, so only the
     * newest recording remains. The new name is the current time in milliseconds followed by .pcm.
     */
    public String getPath() {
        File audioFile = new File(FileUtils.getBinPath(Utils.getApp()));
        if (!audioFile.exists()) {
            FileUtils.createOrExistsDir(audioFile);
        }

        if (audioFile.isDirectory()) {
            File[] files = audioFile.listFiles((dir, name) -> {
                if (name.contains(".pcm")) {
                    return true;
                }
                return false;
            });
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        return new File(
                FileUtils.getBinPath(Utils.getApp()),
                System.currentTimeMillis() + ".pcm"
        ).getAbsolutePath();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        this.sendError();
    }
}

/*
 * Plays headerless PCM files on a background pool through a streaming AudioTrack, with a new track
 * for each call. playPcm queues the work, and playPcmData writes the file chunk by chunk until end
 * of file, then stops and releases the track. The data must be 16-bit mono at sampleRateInHz to
 * play at the right pitch and speed.
 */
package com.ralravex.dashcam.device.executetask.fct.calibration;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioTrackPlayer {
    private static final String TAG = "PlayPcmUtils";
    /**
     * Shared by every playback; a change takes effect on the next playPcmData.
     */
    public static int sampleRateInHz= 44100;   //采样率的大小
    /**
     * Three core threads, up to five, and a queue of ten; under AbortPolicy a sixteenth
     * overlapping request makes execute throw RejectedExecutionException.
     */
    ThreadPoolExecutor mExecutorService = new ThreadPoolExecutor(
            3,5,1,TimeUnit.MINUTES,
            new LinkedBlockingDeque<>(10), Executors.defaultThreadFactory(),new ThreadPoolExecutor.AbortPolicy());

    private AudioTrackPlayer(){}

    private static class PlayPcmInstanceHolder{
        private static final AudioTrackPlayer instance = new AudioTrackPlayer();
    }

    public static AudioTrackPlayer getInstance(){
        return PlayPcmInstanceHolder.instance;
    }
    //播放完成回调
    public interface IPcmPlayListener{
        void onComplete();
    }

    /**
     * 在线程池中播放pcm文件。
     */
    public void playPcm(String path,IPcmPlayListener iPcmPlayListener){
        mExecutorService.execute(() -> playPcmData(path, iPcmPlayListener));
    }

    /**
     * 开始播放录音文件。
     */
    private void playPcmData(String pcmPath, IPcmPlayListener iPcmPlayListener) { 
        // Minimum track buffer for 16-bit mono at this rate; the read buffer uses the same size.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, 
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
                sampleRateInHz, 
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);
        FileInputStream inputStream = null; 
        int readCount = 0; 
        try { 
            audioTrack.play();
            inputStream = new FileInputStream(pcmPath); 
            byte[] audiodata = new byte[bufferSize];
            while (true) { 
                readCount = inputStream.read(audiodata);
                // read returns -1 only at end of file, and a shorter last chunk is written with
                // its real length.
                if (readCount == -1 ) break; 
                Log.d(TAG, "playPCMRecord: len " + readCount);
                audioTrack.write(audiodata, 0 , readCount);
            } 
        } catch (Exception e) { 
            Log.e(TAG, "playPCMRecord: e : " + e);
        } finally { 
            // Runs after normal end and after errors, so the track is freed even when the file
            // cannot be opened.
            audioTrack.stop();
            audioTrack.release();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } 
    }
}

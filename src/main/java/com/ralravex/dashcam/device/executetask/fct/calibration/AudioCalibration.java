/*
 * Runs audio checks for a factory calibration flow through one shared instance. playerLong loops a
 * bundled sound through a SoundPool and reports the outcome over the protocol channel, and
 * stopPlayerLong stops that stream. ready prepares a MediaPlayer on a .pcm file found in the bin
 * directory, and reStartPlay hands the same file to AudioTrackPlayer. The pool, its sample and
 * stream ids, and the player are kept in fields between calls.
 */
package com.ralravex.dashcam.device.executetask.fct.calibration;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.PowerManager;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.R;

import java.io.File;
import java.io.IOException;

public class AudioCalibration extends BaseCalibration implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    MediaPlayer mediaPlayer;

    public void playerLong(){
        SoundPool.Builder builder = new SoundPool.Builder();
                //传入音频数量
                builder.setMaxStreams(1);
                //AudioAttributes是一个封装音频各种属性的方法
                AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                //设置音频流的合适的属性
                attrBuilder.setLegacyStreamType(AudioManager.STREAM_RING);
                //加载一个AudioAttributes
                builder.setAudioAttributes(attrBuilder.build());
                // Releases the pool from an earlier call before replacing it, so repeated calls
                // keep one pool alive.
                if (soundPool != null) soundPool.release();
                soundPool = builder.build();
                //本地的这个音乐了
                voiceId = soundPool.load(Utils.getApp(), R.raw.zzz, 1);
                //加载声音的监听器
                soundPool.setOnLoadCompleteListener((SoundPool soundPool, int sampleId, int status) -> {
                    // Status 0 means the sample loaded; any other status plays and reports
                    // nothing.
                    if (status == 0) {
                        // 音频循环播放
                        int stramId = streamId = soundPool.play(voiceId, 1.0f, 1.0f,
                                1, -1, 1.0f);
                        // Loop count -1 repeats until stopped, and play returns 0 on failure; the
                        // id also goes into streamId for stopPlayerLong.
                        if (stramId == 0) {
                            send("ERROR", false);
                        } else {
                            // With isLog true the reply is three writes: the text, CRLF, then OK
                            // CRLF.
                            send("audio play OK", true);
                        }
                    }
                });
    }


    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    public void ready(){
        try {
            // Releases any earlier player first, so only one holds the wake lock and the file.
            if (mediaPlayer!=null) stop();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setWakeMode(Utils.getApp(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setLooping(false);
            mediaPlayer.setDataSource(getPath());
            logger.Log_e(getPath());
            // This is the synchronous prepare, so the player is ready when it returns without
            // throwing.
            mediaPlayer.prepare();
        } catch (IOException e) {
        }
    }

    SoundPool soundPool;
    int voiceId;
    int streamId;

    String path;

    /**
     * Matches names containing .pcm anywhere, such as a.pcm or a.pcm.bak, and returns the last
     * match in listFiles order; with no directory or no match it returns an empty string.
     */
    public String getPath(){
        File file = new File(FileUtils.getBinPath(Utils.getApp()));
        if (file.isDirectory()){
            File[] files = file.listFiles((dir,name) -> {
                if (name.contains(".pcm")) return true;
                else return false;
            });
            if (files!=null&&files.length>0){
                return files[files.length-1].getAbsolutePath();
            }
        }
        return "";
    }

    public void reStartPlay(){
        // Runs on AudioTrackPlayer's pool, so this returns at once.
        AudioTrackPlayer.getInstance().playPcm(getPath(),null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    public void stop(){
        if (mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Stops the stream started by the latest playerLong but keeps the pool and its loaded sample.
     */
    public void stopPlayerLong(){
        if (soundPool!=null){
            soundPool.stop(streamId);
            send("audio play OFF", true);
        }
    }

    private AudioCalibration(){}

    /**
     * The holder class delays building the single instance until getInstance first loads it.
     */
    private static class SingleInstanceHolder{
        private static final AudioCalibration instance = new AudioCalibration();
    }

    public static AudioCalibration getInstance(){
        return SingleInstanceHolder.instance;
    }
}

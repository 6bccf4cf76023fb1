/*
 * Singleton set of prompt sounds built on BaseSoundPool. loadInternal and loadExternal store raw
 * resource ids in fields and pass each one to soundPoolManager.load, and each public method plays
 * one stored id through soundPoolManager.play. The storage-full and recording-end prompts reuse
 * the default beep id, which only loadInternal loads, so those prompts need both load methods to
 * have run.
 */
package com.ralravex.dashcam.device.common.utils;

import android.media.AudioManager;

import com.ralravex.dashcam.device.common.R;

public class SoundPoolRing extends BaseSoundPool {
    /**
     * Only instance of the class; the private constructor below stops any other from being made.
     */
    public static final SoundPoolRing INSTANCE = new SoundPoolRing();

    private static final String TAG = "SoundPoolRing";

    /**
     * Each field holds an R.raw resource id as an Object, the form passed to soundPoolManager.load
     * and play here.
     */
    private Object caveat, default_beep, boot_complete, recoding_start
            , recoding_error, sd_storage_full, sd_format, recoding_end;

    private Object alert, sos_call, sos_call_end;
    private Object wifi_ap_open;

    private SoundPoolRing() {
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected synchronized void loadInternal() {
        caveat = R.raw.play;
        default_beep = R.raw.audio_beep;
        soundPoolManager.load(caveat);
        soundPoolManager.load(default_beep);
    }

    @Override
    protected synchronized void loadExternal() {
        boot_complete = R.raw.boot_complete;
        recoding_start = R.raw.recoding_start;
        recoding_error = R.raw.recoding_error;
        sd_format = R.raw.sd_format;
        alert = R.raw.alert;
        sos_call = R.raw.sos_call;
        sos_call_end = R.raw.sos_call_end;
        wifi_ap_open = R.raw.wifi_ap_open;

        // 存储满没有对应的资源文件，就用默认的提示音
        sd_storage_full = default_beep;
        // Recording end shares the default beep id too, and neither alias is loaded again below.
        recoding_end = default_beep;

        soundPoolManager.load(boot_complete);
        soundPoolManager.load(recoding_start);
        soundPoolManager.load(recoding_error);
        soundPoolManager.load(sd_format);
        soundPoolManager.load(alert);
        soundPoolManager.load(sos_call);
        soundPoolManager.load(sos_call_end);
        soundPoolManager.load(wifi_ap_open);
    }

    public void default_beep() {
        soundPoolManager.play(default_beep);
    }

    public void boot_complete() {
        soundPoolManager.play(boot_complete);
    }

    public void recoding_start() {
        soundPoolManager.play(recoding_start);
    }

    public void recoding_error() {
        soundPoolManager.play(recoding_error);
    }

    public void sd_storage_full() {
        soundPoolManager.play(sd_storage_full);
    }

    public void sd_format() {
        soundPoolManager.play(sd_format);
    }

    public void recoding_end() {
        soundPoolManager.play(recoding_end);
    }

    public void playAlm(){
        soundPoolManager.play(caveat);
    }

    public void alert_loop_3() {
        soundPoolManager.play(alert, 2);
    }

    public void sos_call() {
        soundPoolManager.play(sos_call, true);
    }

    public void sos_call_end() {
        soundPoolManager.play(sos_call_end, true);
    }

    public void wifi_ap_open() {
        soundPoolManager.play(wifi_ap_open);
    }

    @Override
    protected int getStreamType() {
        // Reports AudioManager.STREAM_RING to the base class as the stream these prompts use.
        return AudioManager.STREAM_RING;
    }
}

/*
 * Base for per-language voice prompt pools. init rebuilds a SoundPoolManager for the subclass's
 * stream type, then runs the built-in loader and then the external loader, all synchronously on
 * the caller's thread. A TF card listener reruns only the external loader on the IO scheduler when
 * the card is mounted or unmounted, after onInit has been seen. Subclasses supply the tag, stream
 * type and both loaders.
 */
package com.ralravex.dashcam.device.common.utils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.TFCardStateManager;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.Objects;

public abstract class BaseSoundPool {
    protected static final String VOICE_OPTION_LANGUAGE_ENGLISH_KEY = "0";
    protected static final String VOICE_OPTION_LANGUAGE_SPANISH_KEY = "1";
    protected static final String VOICE_OPTION_LANGUAGE_POLISH_KEY = "2";
    protected static final String VOICE_OPTION_LANGUAGE_CHINESE_KEY = "9";
    protected static final String VOICE_OPTION_LANGUAGE_PORTUGUESE_KEY = "8";
    protected static final String VOICE_OPTION_LANGUAGE_ITALIAN_KEY = "7";


    protected SoundPoolManager soundPoolManager;

    /**
     * volatile so a key written by init on one thread is seen by init on another.
     */
    protected volatile String languageKey;

    /**
     * Same key, including both null, is a no-op. The key is stored before loading and cleared
     * again if loading fails, so a later call with the same key retries the load.
     */
    public void init(String voiceLanguageKey) {
        if (Objects.equals(voiceLanguageKey, languageKey)) {
            return;
        }

        languageKey = voiceLanguageKey;
        // Wrapping the three steps lets one catch handle a Throwable from any of them; the string
        // passed to accept is ignored.
        Consumer<String> consumer = s -> {
            createSoundPool();
            loadInternal();
            loadExternal();
        };
        try {
            consumer.accept("");
        } catch (Throwable t) {
            LoggerUtil.w("0614", getTag(), "load failed: " + t);
            languageKey = null;
        }
    }

    /**
     * Mount and unmount events are ignored until onInit arrives, so reloads happen only after the
     * card state is first reported.
     */
    private final TFCardStateManager.OnTFCardStateListener tfCardStateListener = new TFCardStateManager.OnTFCardStateListener() {
        private boolean init = false;

        @Override
        public void onInit() {
            init = true;
        }

        @Override
        public void onMounted() {
            if (!init) {
                return;
            }
            LoggerUtil.w("0614", getTag(), "load by mounted");
            RxUtil.runOnIo(o -> loadExternal());
        }

        @Override
        public void onUnmounted() {
            if (!init) {
                return;
            }
            LoggerUtil.w("0614", getTag(), "load by unmounted");
            RxUtil.runOnIo(o -> loadExternal());
        }
    };

    protected abstract String getTag();

    protected abstract int getStreamType();

    protected abstract void loadInternal();

    protected abstract void loadExternal();


    /**
     * Releases the previous manager before replacing it; the lock covers only this swap, not the
     * loaders that run afterwards.
     */
    private synchronized void createSoundPool() {
        if (soundPoolManager != null) {
            soundPoolManager.release();
            soundPoolManager = null;
        }

        soundPoolManager = new SoundPoolManager(getStreamType());
    }
}

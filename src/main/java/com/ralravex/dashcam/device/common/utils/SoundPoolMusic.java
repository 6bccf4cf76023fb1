/*
 * Holds one singleton that plays spoken alert prompts in the language selected by the inherited
 * languageKey, through the inherited soundPoolManager. loadInternal() and loadExternal() each take
 * the prompt table for the current language, copy the resource ids for their own group of prompts
 * into fields, and start loading them. loadInternal() covers driver monitoring and ADAS collision
 * prompts; loadExternal() covers Wi-Fi, crash, harsh driving and overspeed prompts. Each prompt
 * method enqueues its stored id for playback. A prompt whose group was never loaded still holds
 * null, which SoundPoolManager.play ignores, so nothing is heard.
 */
package com.ralravex.dashcam.device.common.utils;

import android.media.AudioManager;

import com.ralravex.dashcam.device.common.R;

public class SoundPoolMusic extends BaseSoundPool {
    private static final String TAG = "SoundPoolMusic";

    /**
     * These are positions in every *_VOICE_OPTION table, so each table must list its 18 resources
     * in this same order. For example, index 3 must be the harsh acceleration prompt in every
     * language, and reordering a table entry silently swaps two prompts.
     */
    private static final int VOICE_OPTION_WIFI_ENABLE_INDEX = 0;
    private static final int VOICE_OPTION_WIFI_DISABLE_INDEX = 1;
    private static final int VOICE_OPTION_CRASH_DETECTED_NOTIFICATION_INDEX = 2;
    private static final int VOICE_OPTION_HARSH_ACCELERATION_NOTIFICATION_INDEX = 3;
    private static final int VOICE_OPTION_HARSH_BRAKING_NOTIFICATION_INDEX = 4;
    private static final int VOICE_OPTION_HARSH_TURNING_NOTIFICATION_INDEX = 5;
    private static final int VOICE_OPTION_OVERSPEED_NOTIFICATION_INDEX = 6;
    private static final int VOICE_OPTION_DMS_EYE_CLOSURE_INDEX = 7;
    private static final int VOICE_OPTION_DMS_YAWNING_INDEX = 8;
    private static final int VOICE_OPTION_DMS_DISTRACTION_INDEX = 9;
    private static final int VOICE_OPTION_DMS_SMOKING_INDEX = 10;
    private static final int VOICE_OPTION_DMS_PHONE_CALLS_INDEX = 11;
    private static final int VOICE_OPTION_DMS_DRIVER_ABNORMAL = 12;
    private static final int VOICE_OPTION_DMS_IR_BLOCKING = 13;
    private static final int VOICE_OPTION_DMS_SEATBELT_UNFASTENED = 14;
    private static final int VOICE_OPTION_ADAS_FCW = 15;
    private static final int VOICE_OPTION_ADAS_PCW = 16;
    private static final int VOICE_OPTION_ADAS_HMW = 17;


    /**
     * The fields are typed Object, so each int resource id is boxed to an Integer, which
     * SoundPoolManager.load and play treat as a raw resource rather than a file path. Each stays
     * null until its load method has run.
     */
    private Object wifi_disable;
    private Object wifi_enable;
    private Object crash_detected;
    private Object harsh_braking;
    private Object harsh_acceleration;
    private Object harsh_turning;
    private Object over_speed;

    private Object dms_close_eyes;
    private Object dms_yawn;
    private Object dms_distraction;
    private Object dms_smoking;
    private Object dms_phone_call;
    private Object dms_driver_abnormal;
    private Object dms_ir_blocking;
    private Object dms_seatbelt_unfastened;
    private Object adas_fcw;
    private Object adas_pcw;
    private Object adas_hmw;

    /**
     * English is also the table chosen for a null or unrecognised language key. It has 18 entries,
     * indexed 0 to 17 by the constants above.
     */
    private static final int[] ENGLISH_VOICE_OPTION = {
            R.raw.english_wifi_enable,
            R.raw.english_wifi_disable,
            R.raw.english_crash_detected_notification,
            R.raw.english_harsh_acceleration_notification,
            R.raw.english_harsh_braking_notification,
            R.raw.english_harsh_turning_notification,
            R.raw.english_overspeed_notification,

            R.raw.english_dms_eyes_close_detection,
            R.raw.english_dms_yawning_detection,
            R.raw.english_dms_distraction_detection,
            R.raw.english_dms_smoking_detection,
            R.raw.english_dms_phone_use_detection,
            R.raw.english_dms_driver_abnormal,
            R.raw.english_dms_ir_blocking,
            R.raw.english_dms_seatbelt_unfastened,

            R.raw.english_adas_forward_collision_warning,
            R.raw.english_adas_pedestrian_collision_warning,
            R.raw.english_adas_headway_monitoring_warning

    };

    private static final int[] SPANISH_VOICE_OPTION = {
            R.raw.spanish_wifi_enable,
            R.raw.spanish_wifi_disable,
            R.raw.spanish_crash_detected_notification,
            R.raw.spanish_harsh_acceleration_notification,
            R.raw.spanish_harsh_braking_notification,
            R.raw.spanish_harsh_turning_notification,
            R.raw.spanish_overspeed_notification,

            R.raw.spanish_dms_eyes_close_detection,
            R.raw.spanish_dms_yawning_detection,
            R.raw.spanish_dms_distraction_detection,
            R.raw.spanish_dms_smoking_detection,
            R.raw.spanish_dms_phone_use_detection,
            R.raw.spanish_dms_driver_abnormal,
            R.raw.spanish_dms_ir_blocking,
            R.raw.spanish_dms_seatbelt_unfastened,

            R.raw.spanish_adas_forward_collision_warning,
            R.raw.spanish_adas_pedestrian_collision_warning,
            R.raw.spanish_adas_headway_monitoring_warning

    };

    /**
     * In the Chinese table, the driver abnormal, IR blocking and seatbelt prompts use the English
     * recordings, so those three alerts are spoken in English.
     */
    private static final int[] CHINESE_VOICE_OPTION = {
            R.raw.chinese_wifi_enable,
            R.raw.chinese_wifi_disable,
            R.raw.chinese_crash_detected_notification,
            R.raw.chinese_harsh_acceleration_notification,
            R.raw.chinese_harsh_braking_notification,
            R.raw.chinese_harsh_turning_notification,
            R.raw.chinese_overspeed_notification,

            R.raw.chinese_dsm_eyes_closure,
            R.raw.chinese_dsm_yawning,
            R.raw.chinese_dsm_distraction,
            R.raw.chinese_dsm_smoking,
            R.raw.chinese_dsm_phone_calls,
            R.raw.english_dms_driver_abnormal,//chinese_dms_driver_abnormal unavailable
            R.raw.english_dms_ir_blocking,//chinese_dms_ir_blocking unavailable
            R.raw.english_dms_seatbelt_unfastened,//chinese_dms_seatbelt_unfastened unavailable

            R.raw.chinese_adas_forward_collision_warning,
            R.raw.chinese_adas_pedestrian_collision_warning,
            R.raw.chinese_adas_headway_monitoring_warning,
    };

    /**
     * In the Polish table, only indices 0 to 6 (Wi-Fi, crash, harsh driving and overspeed) use
     * Polish recordings; every driver monitoring and ADAS prompt, indices 7 to 17, is English.
     */
    private static final int[] POLISH_VOICE_OPTION = {
            R.raw.polish_wifi_enable,
            R.raw.polish_wifi_disable,
            R.raw.polish_crash_detected_notification,
            R.raw.polish_harsh_acceleration_notification,
            R.raw.polish_harsh_braking_notification,
            R.raw.polish_harsh_turning_notification,
            R.raw.polish_overspeed_notification,

            R.raw.english_dms_eyes_close_detection,
            R.raw.english_dms_yawning_detection,
            R.raw.english_dms_distraction_detection,
            R.raw.english_dms_smoking_detection,
            R.raw.english_dms_phone_use_detection,
            R.raw.english_dms_driver_abnormal,//polish_dms_driver_abnormal unavailable
            R.raw.english_dms_ir_blocking,//polish_dms_ir_blocking unavailable
            R.raw.english_dms_seatbelt_unfastened,//polish_dms_seatbelt_unfastened unavailable

            R.raw.english_adas_forward_collision_warning,
            R.raw.english_adas_pedestrian_collision_warning,//polish_adas_pedestrian_collision_warning unavailable

            R.raw.english_adas_headway_monitoring_warning,//polish_adas_headway_monitoring_warning unavailable
    };

    /**
     * The Wi-Fi resources here are named enable_wifi and disable_wifi, but they still sit at index
     * 0 (enable) and index 1 (disable), like the other tables.
     */
    private static final int[] PORTUGUESE_VOICE_OPTION = {
            R.raw.portuguese_enable_wifi,
            R.raw.portuguese_disable_wifi,
            R.raw.portuguese_crash_detected_notification,
            R.raw.portuguese_harsh_acceleration_notification,
            R.raw.portuguese_harsh_braking_notification,
            R.raw.portuguese_harsh_turning_notification,
            R.raw.portuguese_overspeed_notification,

            R.raw.portuguese_dms_eyes_close_detection,
            R.raw.portuguese_dms_yawning_detection,
            R.raw.portuguese_dms_distraction_detection,
            R.raw.portuguese_dms_smoking_detection,
            R.raw.portuguese_dms_phone_use_detection,
            R.raw.portuguese_dms_driver_abnormal,
            R.raw.portuguese_dms_ir_blocking,
            R.raw.portuguese_dms_seatbelt_unfastened,

            R.raw.portuguese_adas_forward_collision_warning,
            R.raw.portuguese_adas_pedestrian_collision_warning,
            R.raw.portuguese_adas_headway_monitoring_warning
    };

    private static final int[] ITALIAN_VOICE_OPTION = {
            R.raw.italian_enable_wifi,
            R.raw.italian_disable_wifi,
            R.raw.italian_crash_detected_notification,
            R.raw.italian_harsh_acceleration_notification,
            R.raw.italian_harsh_braking_notification,
            R.raw.italian_harsh_turning_notification,
            R.raw.italian_overspeed_notification,

            R.raw.italian_dms_eyes_close_detection,
            R.raw.italian_dms_yawning_detection,
            R.raw.italian_dms_distraction_detection,
            R.raw.italian_dms_smoking_detection,
            R.raw.italian_dms_phone_use_detection,
            R.raw.italian_dms_driver_abnormal,
            R.raw.italian_dms_ir_blocking,
            R.raw.italian_dms_seatbelt_unfastened,

            R.raw.italian_adas_forward_collision_warning,
            R.raw.italian_adas_pedestrian_collision_warning,
            R.raw.italian_adas_headway_monitoring_warning
    };

    /**
     * The instance is created when the class is initialised, and the private constructor keeps it
     * the only one. Nothing here loads sounds; a load method must be called before the prompts can
     * play.
     */
    public static final SoundPoolMusic INSTANCE = new SoundPoolMusic();


    private SoundPoolMusic() {
    }


    /**
     * Both load methods are synchronized on the singleton, so the two sets of field writes do not
     * interleave. Calling this again after languageKey changes loads the new language's ids; ids
     * loaded earlier stay in the manager's map because load() does not unload them.
     */
    @Override
    protected synchronized void loadInternal() {
        // The table is chosen at call time, so the fields follow whatever languageKey holds at
        // this moment.
        int[] voiceOptionArray = getVoiceOptionArray();//INTERNAL
        this.dms_close_eyes = voiceOptionArray[VOICE_OPTION_DMS_EYE_CLOSURE_INDEX];
        this.dms_yawn = voiceOptionArray[VOICE_OPTION_DMS_YAWNING_INDEX];
        this.dms_distraction = voiceOptionArray[VOICE_OPTION_DMS_DISTRACTION_INDEX];
        this.dms_smoking = voiceOptionArray[VOICE_OPTION_DMS_SMOKING_INDEX];
        this.dms_phone_call = voiceOptionArray[VOICE_OPTION_DMS_PHONE_CALLS_INDEX];
        this.dms_driver_abnormal = voiceOptionArray[VOICE_OPTION_DMS_DRIVER_ABNORMAL];
        this.dms_ir_blocking = voiceOptionArray[VOICE_OPTION_DMS_IR_BLOCKING];
        this.dms_seatbelt_unfastened = voiceOptionArray[VOICE_OPTION_DMS_SEATBELT_UNFASTENED];
        this.adas_fcw = voiceOptionArray[VOICE_OPTION_ADAS_FCW];
        this.adas_pcw = voiceOptionArray[VOICE_OPTION_ADAS_PCW];
        this.adas_hmw = voiceOptionArray[VOICE_OPTION_ADAS_HMW];
        // Each load() only starts an asynchronous load and returns. A prompt played before its
        // load completes is held in the manager's handler until the sample reports SUCCESS or
        // FAILED, or until the 20 s wait ends.
        soundPoolManager.load(dms_close_eyes);
        soundPoolManager.load(dms_yawn);
        soundPoolManager.load(dms_distraction);
        soundPoolManager.load(dms_smoking);
        soundPoolManager.load(dms_phone_call);
        soundPoolManager.load(dms_driver_abnormal);
        soundPoolManager.load(dms_ir_blocking);
        soundPoolManager.load(dms_seatbelt_unfastened);
        soundPoolManager.load(adas_fcw);
        soundPoolManager.load(adas_pcw);
        soundPoolManager.load(adas_hmw);
    }

    @Override
    protected synchronized void loadExternal() {
        // This mirrors loadInternal for the other seven prompts: indices 0 to 6 of the same
        // language table.
        int[] voiceOptionArray = getVoiceOptionArray();//EXTERNAL
        this.wifi_disable = voiceOptionArray[VOICE_OPTION_WIFI_DISABLE_INDEX];
        this.wifi_enable = voiceOptionArray[VOICE_OPTION_WIFI_ENABLE_INDEX];
        this.crash_detected = voiceOptionArray[VOICE_OPTION_CRASH_DETECTED_NOTIFICATION_INDEX];
        this.harsh_acceleration = voiceOptionArray[VOICE_OPTION_HARSH_ACCELERATION_NOTIFICATION_INDEX];
        this.harsh_braking = voiceOptionArray[VOICE_OPTION_HARSH_BRAKING_NOTIFICATION_INDEX];
        this.harsh_turning = voiceOptionArray[VOICE_OPTION_HARSH_TURNING_NOTIFICATION_INDEX];
        this.over_speed = voiceOptionArray[VOICE_OPTION_OVERSPEED_NOTIFICATION_INDEX];

        soundPoolManager.load(wifi_disable);
        soundPoolManager.load(wifi_enable);
        soundPoolManager.load(crash_detected);
        soundPoolManager.load(harsh_acceleration);
        soundPoolManager.load(harsh_braking);
        soundPoolManager.load(harsh_turning);
        soundPoolManager.load(over_speed);
    }

    @Override
    protected int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    @Override
    protected String getTag() {
        return TAG;
    }


    // Selects the voice resources by language key; unknown keys fall back to English
    private int[] getVoiceOptionArray() {
        if (languageKey == null) {
            return ENGLISH_VOICE_OPTION;
        }
        // Keys are compared with String.equals. "1" selects Spanish, "2" Polish, "7" Italian, "8"
        // Portuguese and "9" Chinese; any other key, such as "3" or "", returns the English table.
        switch (languageKey) {
            default:
                return ENGLISH_VOICE_OPTION;
            case "1":
                return SPANISH_VOICE_OPTION;
            case "9":
                return CHINESE_VOICE_OPTION;
            case "8":
                return PORTUGUESE_VOICE_OPTION;
            case "2":
                return POLISH_VOICE_OPTION;
            case "7":
                return ITALIAN_VOICE_OPTION;
        }
    }

    /**
     * Each prompt method only enqueues a request and returns before the sound plays. This one and
     * the six after it stay silent until loadExternal() has set their fields.
     */
    public void wifi_disable() {
        soundPoolManager.play(wifi_disable);
    }


    public void wifi_enable() {
        soundPoolManager.play(wifi_enable);
    }

    public void crash_detected() {
        soundPoolManager.play(crash_detected);
    }

    public void harsh_acceleration() {
        soundPoolManager.play(harsh_acceleration);
    }

    public void harsh_braking() {
        soundPoolManager.play(harsh_braking);
    }

    public void harsh_turning() {
        soundPoolManager.play(harsh_turning);
    }

    public void over_speed() {
        soundPoolManager.play(over_speed);
    }

    /**
     * This prompt method and every one after it depend on loadInternal(); before it runs, their
     * fields are null and play() returns without queuing anything.
     */
    public void dms_close_eyes() {
        soundPoolManager.play(dms_close_eyes);
    }


    public void dms_distraction() {
        soundPoolManager.play(dms_distraction);
    }


    public void dms_driver_abnormal() {
        soundPoolManager.play(dms_driver_abnormal);
    }

    public void dms_ir_blocking() {
        soundPoolManager.play(dms_ir_blocking);
    }

    public void dms_seatbelt_unfastened() {
        soundPoolManager.play(dms_seatbelt_unfastened);
    }

    public void adas_fcw() {
        soundPoolManager.play(adas_fcw);
    }

    public void adas_pcw() {
        soundPoolManager.play(adas_pcw);
    }

    public void adas_hmw() {
        soundPoolManager.play(adas_hmw);
    }

    public void dms_phone_call() {
        soundPoolManager.play(dms_phone_call);
    }

    public void dms_smoking() {
        soundPoolManager.play(dms_smoking);
    }

    public void dms_yawn() {
        soundPoolManager.play(dms_yawn);
    }

}

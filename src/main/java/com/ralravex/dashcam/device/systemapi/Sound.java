/*
 * Silences the device by clearing the default notification, alarm and ringtone sounds and by
 * writing zero to several system and secure settings for sound effects, key tones and vibration
 * feedback.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.Context;
import android.media.RingtoneManager;
import android.provider.Settings;

/**
 * 声音相关
 */
public class Sound {
    /**
     * 关闭系统提示音(通知、闹钟、铃声)
     */
    public static void disableSound(Context context) {
        disableSound(context, RingtoneManager.TYPE_NOTIFICATION);
        disableSound(context, RingtoneManager.TYPE_ALARM);
        disableSound(context, RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * 关闭Ringtones, notification,Alarms
     */
    private static void disableSound(Context context, int type) {
        // A null URI makes the default for this sound type silent instead of pointing it at
        // another sound.
        RingtoneManager.setActualDefaultRingtoneUri(context, type, null);
    }

    /**
     * 关闭系统其它声音和震动
     */
    public static void disableOtherSoundsAndVibrations(Context context) {
        // 拨号键盘按键音
        Settings.System.putInt(context.getContentResolver(), "dtmf_tone", 0);
        // 锁屏成功后是否有声音
        Settings.System.putInt(context.getContentResolver(), "lockscreen_sounds_enabled", 0);
        // 充电声音的关闭;
        Settings.Secure.putInt(context.getContentResolver(), "charging_sounds_enabled", 0);
        // 是否启用系统声音效果;
        Settings.System.putInt(context.getContentResolver(), "sound_effects_enabled", 0);
        // 是否开启震动反馈;
        Settings.System.putInt(context.getContentResolver(), "haptic_feedback_enabled", 0);
    }
}

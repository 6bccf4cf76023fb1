/*
 * Receives the key broadcast and reads its action and key-code extras. It logs them and passes
 * them to KeyListenerManager for gesture detection, then notifies the NOTIFY_KEY observers with
 * the same intent.
 */
package com.ralravex.dashcam.device.common.dispatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.cycle.TObservableObtain;

/**
 * 系统按键接收器
 */
public class KeyListenerReceiver extends BroadcastReceiver {
    public static final String EXTRA_RALRAVEX_KEY_ACTION = "android.intent.extra.RALRAVEX_KEY_ACTION";
    public static final String EXTRA_RALRAVEX_KEY_CODE   = "android.intent.extra.RALRAVEX_KEY_CODE";
    /**
     * 是否属于按键按下事件
     */
    public static final int KEY_DOWN = 0;
    /**
     * 是否属于按键松开事件
     */
    public static final int KEY_UP = 1;
    private static final String TAG = "KeyListenerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action extra defaults to KEY_DOWN and is treated as a press. Any value other
        // than 0, not only KEY_UP, counts as a release.
        boolean isKeyDown = intent.getIntExtra(EXTRA_RALRAVEX_KEY_ACTION, KEY_DOWN) == 0;
        // A missing code becomes -1, which matches none of the key handlers, so only the observers
        // react to that broadcast.
        int keyCode = intent.getIntExtra(EXTRA_RALRAVEX_KEY_CODE, -1);
        LoggerUtil.f("0602", TAG, "Receive: is key down=" + isKeyDown + ", key code=" + keyCode);
        KeyListenerManager.onKeyListener(intent, isKeyDown, keyCode);

        TObservableObtain.NOTIFY_KEY.notifyObservers(intent);
    }

}

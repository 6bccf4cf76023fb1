/*
 * Routes raw key events to three per-key handlers and passes their gestures on to every registered
 * KeyEventListener. On the upload button, a press maps to onUploadVideo, a double tap to
 * onWFS(false, false, true) and a long press to onSOS. The reset key maps its down event to
 * onRebootAll, and key 141 forwards its down and up events. The listener set and this wiring are
 * static and are set up once when the class loads.
 */
package com.ralravex.dashcam.device.common.dispatch;

import android.content.Intent;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.HashSet;

public final class KeyListenerManager {
    private static final String TAG = "KeyListenerManager";
    /**
     * Adding the same listener twice keeps a single entry, so it is called once per event. The
     * iteration order is not defined.
     */
    private static final HashSet<KeyEventListener> LISTENERS = new HashSet<>();
    public static final  int                       KEY_DIS   = 141;

    /**
     * 下面是精简版的事件处理（只到按钮级别）
     */
    public static final byte KEY_CODE_RESET = (byte) 82;

    public static final  int             KEY_CODE_BTN = 142;//上传
    public static final  KeyActionHandler BTN_KEY      = new KeyActionHandler(KEY_CODE_BTN);
    /**
     * The byte 82 widens to the int 82 in the handler's constructor, so this handler matches key
     * code 82.
     */
    private static final KeyActionHandler RESET_KEY    = new KeyActionHandler(KEY_CODE_RESET);
    public static final  KeyActionHandler DIS_KEY      = new KeyActionHandler(KEY_DIS);
    static {
        BTN_KEY.setKeyActionListener(new KeyActionHandler.KeyActionListener() {
            @Override
            public void onPress(Intent intent) {
                for (KeyEventListener listener : LISTENERS) {
                    listener.onUploadVideo(intent);
                }
            }

            @Override
            public void onDoubleTap(Intent intent) {
                for (KeyEventListener listener : LISTENERS) {
                    listener.onWFS(false, false, true);
                }
            }

            @Override
            public void onLongPress(Intent intent) {
                for (KeyEventListener listener : LISTENERS) {
                    listener.onSOS();
                }
            }
        });
        RESET_KEY.setKeyActionListener(new KeyActionHandler.KeyActionListener() {
            @Override
            public void onDown(Intent intent) {
                // Reboot is reported as soon as the key goes down, without waiting for the release
                // or a timer.
                LoggerUtil.f("0602", TAG, "Reboot");
                for (KeyEventListener listener : LISTENERS) {
                    listener.onRebootAll();
                }
            }
        });
        DIS_KEY.setKeyActionListener(new KeyActionHandler.KeyActionListener() {
            @Override
            public void onDown(Intent intent) {
                for (KeyEventListener listener : LISTENERS) {
                    listener.onDown(intent);
                }
            }

            @Override
            public void onUp(Intent intent) {
                for (KeyEventListener listener : LISTENERS) {
                    listener.onUp(intent);
                }
            }
        });
    }

    /**
     * 添加按键监听
     */
    public static void addListener(KeyEventListener listener) {
        LISTENERS.add(listener);
    }
    /**
     * 移除按键监听
     */
    public static void removeListener(KeyEventListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * 各个按键事件监听
     */
    public static void onKeyListener(Intent intent, boolean isKeyDown, int keyCode) {
        // Every event goes to all three handlers, and each one drops codes that are not its own,
        // so at most one of them reacts.
        BTN_KEY.onKeyEvent(intent, isKeyDown, keyCode);
        RESET_KEY.onKeyEvent(intent, isKeyDown, keyCode);
        DIS_KEY.onKeyEvent(intent, isKeyDown,keyCode);
    }

    /**
     * Wifi状态改变
     */
    public static void onWFSChanged() {
        // The no-argument form reports a change with isOpenWifi set to false.
        onWFSChanged(false);
    }

    /**
     * Wifi状态改变
     * @param isOpenWifi | true 代表打开wifi
     */
    public static void onWFSChanged(boolean isOpenWifi) {
        for (KeyEventListener listener : LISTENERS) {
            // Here isChanged is true and singleTap is false, while the upload button's double tap
            // passes isChanged false and singleTap true, so the two sources can be told apart.
            listener.onWFS(true, isOpenWifi, false);
        }
    }

    /**
     * 这里是总线回调
     */
    public interface KeyEventListener {
        /**
         * 上传视频
         */
        void onUploadVideo(Intent intent);

        /**
         * 快捷键按下
         */
        default void onDown(Intent intent) {}

        /**
         * 快捷键松开
         */
        default void onUp(Intent intent) {}

        /**
         * SOS 求救
         */
        void onSOS();

        /**
         *  | true 代表打开 | false 代表关闭
         */
        void onWFS(boolean isChanged, boolean isOpenWif, boolean singleTap);

        /**
         * 重启dashcam命令
         */
        void onRebootAll();
    }
}

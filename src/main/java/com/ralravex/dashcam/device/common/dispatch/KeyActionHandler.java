/*
 * Turns raw down/up events for one key code into press, double-tap and long-press callbacks using
 * RxJava timers. A down arms a 3-second timer that fires onLongPress; an up before it fires
 * cancels that timer and counts the release. A first release arms an 800 ms timer that fires
 * onPress, and the next down cancels it. A second release then reports onDoubleTap instead.
 */
package com.ralravex.dashcam.device.common.dispatch;

import android.content.Intent;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用来处理单个按键的事件
 */
public class KeyActionHandler {
    private final String       TAG;
    private final int          keyCode;
    /**
     * Counts releases in the current tap sequence and goes back to 0 when a press, double tap or
     * long press is reported. The timer callbacks also reset it.
     */
    private final AtomicInteger mPressTime     = new AtomicInteger(0);
    /**
     * Set by the long-press timer so that the following up is swallowed instead of being counted
     * as a tap.
     */
    private       boolean       mIsLongPress   = false;
    private       Disposable mLongPressDisposable;
    private       Disposable mPressDisposable;
    private       KeyActionListener keyActionListener;

    public KeyActionHandler(int keyCode) {
        this.keyCode = keyCode;
        TAG = "KeyActionHandler-" + keyCode;
    }

    /**
     * 设置 key action listener
     */
    public void setKeyActionListener(KeyActionListener keyActionListener) {
        this.keyActionListener = keyActionListener;
    }

    /**
     * 获取 key action listener
     */
    public KeyActionListener getKeyActionListener() {
        return keyActionListener;
    }

    /**
     * 接受到按键的时候
     */
    public synchronized void onKeyEvent(Intent intent, boolean isDown, int keyCode) {
        // Each handler ignores events for other key codes, which lets one event be passed to
        // several handlers.
        if (this.keyCode != keyCode) {
            return;
        }
        if (isDown) {
            if (mPressTime.get() > 2) {
                mPressTime.set(0);
            }
            if (keyActionListener != null) {
                keyActionListener.onDown(intent);
            }
            // 初始化数据
            mIsLongPress = false;
            // 小于3秒是短按事件
            stopPressDisposable();
            // 大于3秒是长按事件
            stopLongPressDisposable();
            // Because the pending press timer was cancelled just above, a second down within 800
            // ms suppresses onPress. This timer reports a long press if no up arrives first: for
            // example, a down at 0 s with no release fires onLongPress at 3 s.
            mLongPressDisposable = RxUtil.timer(3, TimeUnit.SECONDS)
                                         .subscribe(a -> {
                                             LoggerUtil.i("0602", TAG, "long press");
                                             mPressTime.set(0);
                                             mIsLongPress = true;
                                             if (keyActionListener != null) {
                                                 keyActionListener.onLongPress(intent);
                                             }
                                         });

        } else {
            if (keyActionListener != null) {
                keyActionListener.onUp(intent);
            }
            // 永远判断是否是长按，假使正在长按期间，不处理短按事件
            if (mIsLongPress) {
                mIsLongPress = false;
                return;
            }
            mPressTime.incrementAndGet();
            // A release within 3 s of the down cancels the long-press timer.
            stopLongPressDisposable();
            // Example: a down then an up at 0.2 s arms the 800 ms timer, and with no further input
            // onPress fires at 1.0 s. A second down at 0.5 s cancels that timer, and the second up
            // makes the count 2, which reports onDoubleTap.
            if (mPressTime.get() == 1) {
                mPressDisposable = RxUtil.timer(800, TimeUnit.MILLISECONDS).subscribe(a -> {
                    LoggerUtil.i("0602", TAG, "press");
                    mPressTime.set(0);
                    if (keyActionListener != null) {
                        keyActionListener.onPress(intent);
                    }
                });
            } else if (mPressTime.get() == 2) {
                mPressTime.set(0);
                LoggerUtil.i("0602", TAG, "double tap");
                if (keyActionListener != null) {
                    keyActionListener.onDoubleTap(intent);
                }
            } else {
                // Any other count restarts the sequence without a callback.
                mPressTime.set(0);
            }
        }
    }

    /**
     * 停止长按定时器
     */
    private void stopLongPressDisposable() {
        if (mLongPressDisposable != null) {
            mLongPressDisposable.dispose();
            mLongPressDisposable = null;
        }
    }

    /**
     * 停止短按定时器
     */
    private void stopPressDisposable() {
        if (this.mPressDisposable != null) {
            mPressDisposable.dispose();
            mPressDisposable = null;
        }
    }

    /**
     * 这里监听的是单个按钮的按键
     */
    public interface KeyActionListener {

        /**
         * Every callback defaults to doing nothing, so a listener overrides only the gestures it
         * needs.
         */
        default void onDown(Intent intent) {

        }

        default void onUp(Intent intent) {

        }

        /**
         * 这里是单个按钮的单点回调
         */
        default void onPress(Intent intent) {

        }

        default void onDoubleTap(Intent intent) {

        }

        default void onLongPress(Intent intent) {

        }
    }
}

/*
 * Holds process-wide static values that other components read without a reference to their owner:
 * a factory-mode flag, the last interior camera state, and a supplier for the recording status.
 * The two plain values are volatile, so a write on one thread is seen by readers on other threads.
 */
package com.ralravex.dashcam.device.common.data;

import androidx.core.util.Supplier;

/**
 * 参数共享类
 */
public class VariableSharing {
    private static volatile boolean mFctMode = false;
    private static volatile int lastInteriorCameraState;
    /**
     * Stays null until setRecStatus is called, and getRecStatus reports 0 in that case.
     */
    private static Supplier<Integer> mRecStatus;

    public static boolean isFctMode() {
        return mFctMode;
    }

    /**
     * 设置是否是工厂模式
     */
    public static void setFctMode(boolean fct) {
        mFctMode = fct;
    }

    /**
     * 设置录制状态
     */
    public static void setRecStatus(Supplier<Integer> recStatus) {
        mRecStatus = recStatus;
    }

    /**
     * 获取当前录制状态
     */
    public static int getRecStatus() {
        if (mRecStatus == null) {
            return 0;
        }
        Integer result = mRecStatus.get();
        // A supplier that returns null is also mapped to 0, so the int return never unboxes null.
        return result == null ? 0 : result;
    }

    public static int getLastInteriorCameraState() {
        return lastInteriorCameraState;
    }

    public static void setLastInteriorCameraState(int state) {
        lastInteriorCameraState = state;
    }
}

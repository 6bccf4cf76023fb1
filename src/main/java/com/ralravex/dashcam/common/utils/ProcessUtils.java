/*
 * Gives the running process's name by passing to utilcodex.
 */
package com.ralravex.dashcam.common.utils;

/**
 * Process helpers; hands on to utilcodex.
 */
public final class ProcessUtils {

    /**
     * Throws, so no instance can exist.
     */
    private ProcessUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static String getCurrentProcessName() {
        return com.blankj.utilcode.util.ProcessUtils.getCurrentProcessName();
    }
}

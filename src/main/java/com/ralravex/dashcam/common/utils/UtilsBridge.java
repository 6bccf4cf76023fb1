package com.ralravex.dashcam.common.utils;

import android.app.Application;

/**
 * Joins the project's Utils to utilcodex: both hold the same Application.
 */
final class UtilsBridge {

    private UtilsBridge() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Hands the app on to utilcodex, whose own helpers read it through its Utils.getApp().
     */
    static void init(final Application app) {
        com.blankj.utilcode.util.Utils.init(app);
    }

    /**
     * The running Application, found through the ActivityThread; utilcodex keeps it too.
     */
    static Application getApplicationByReflect() {
        return com.blankj.utilcode.util.Utils.getApp();
    }

    static String getCurrentProcessName() {
        return ProcessUtils.getCurrentProcessName();
    }

    static String getFullStackTrace(final Throwable throwable) {
        return com.blankj.utilcode.util.ThrowableUtils.getFullStackTrace(throwable);
    }

    static boolean writeFileFromString(final String filePath, final String content, final boolean append) {
        return com.blankj.utilcode.util.FileIOUtils.writeFileFromString(filePath, content, append);
    }
}

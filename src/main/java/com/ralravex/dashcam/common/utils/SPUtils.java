package com.ralravex.dashcam.common.utils;

/**
 * The app's default SharedPreferences; hands on to utilcodex.
 */
public final class SPUtils {

    private SPUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static com.blankj.utilcode.util.SPUtils getInstance() {
        return com.blankj.utilcode.util.SPUtils.getInstance();
    }
}

package com.ralravex.dashcam.common.utils;

import java.io.File;

/**
 * Digests as upper-case hex; hands on to utilcodex.
 */
public final class EncryptUtils {

    private EncryptUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static String encryptMD5ToString(final String data) {
        return com.blankj.utilcode.util.EncryptUtils.encryptMD5ToString(data);
    }

    public static String encryptMD5File2String(final File file) {
        return com.blankj.utilcode.util.EncryptUtils.encryptMD5File2String(file);
    }

    public static String encryptSHA256ToString(final String data) {
        return com.blankj.utilcode.util.EncryptUtils.encryptSHA256ToString(data);
    }
}

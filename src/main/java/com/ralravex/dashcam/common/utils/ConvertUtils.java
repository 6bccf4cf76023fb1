package com.ralravex.dashcam.common.utils;

/**
 * Size conversions; hands on to utilcodex.
 */
public final class ConvertUtils {

    private ConvertUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * E.g. 1536 gives "1.500KB".
     */
    public static String byte2FitMemorySize(final long byteSize) {
        return com.blankj.utilcode.util.ConvertUtils.byte2FitMemorySize(byteSize);
    }

    /**
     * byteSize divided by unit (1024, 1048576, ...).
     */
    public static double byte2MemorySize(final long byteSize, final int unit) {
        return com.blankj.utilcode.util.ConvertUtils.byte2MemorySize(byteSize, unit);
    }
}

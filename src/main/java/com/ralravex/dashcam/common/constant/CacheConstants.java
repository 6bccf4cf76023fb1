/*
 * Durations in seconds, e.g. DAY = 24 × 60 × 60 = 86400.
 */
package com.ralravex.dashcam.common.constant;

public interface CacheConstants {
    public static final int SEC = 1;
    public static final int MIN = 60 * SEC;
    public static final int HOUR = 60 * MIN;
    public static final int DAY = 24 * HOUR;
}

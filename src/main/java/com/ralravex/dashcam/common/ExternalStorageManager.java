/*
 * Holds the storage directory-name constants and a lazily created singleton with no state of its
 * own.
 */
package com.ralravex.dashcam.common;

public class ExternalStorageManager {

    /**
     * Holder idiom: the JVM builds INSTANCE once, thread-safely, on the first getInstance call.
     */
    private static class SingleHolder {
        private final static ExternalStorageManager INSTANCE = new ExternalStorageManager();
    }

    private ExternalStorageManager() {

    }

    public static ExternalStorageManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    public static final String DIR_ROOT = "ralravex";
    public static final String DIR_VIDEO = "video";
    public static final String DIR_PROTECTED = "protected";
    public static final String DIR_BIN = "bin";
    public static final String DIR_TRACK = "track";
    public static final String DIR_EVENT = "event";
    public static final String DIR_CRASH = "crash";
    public static final String DIR_LOG = "log";
    public static final String DIR_PIC = "pic";
    public static final String DIR_LINK = "link";
    public static final String DIR_CONFIG = "config";

}

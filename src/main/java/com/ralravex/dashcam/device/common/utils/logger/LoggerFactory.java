/*
 * Caches one Logger per id and tag pair in a static map, so repeated calls with the same strings
 * return the same instance.
 */
package com.ralravex.dashcam.device.common.utils.logger;

import androidx.collection.SimpleArrayMap;

public class LoggerFactory {

    private static final SimpleArrayMap<String, Logger> LOGGER_MAP = new SimpleArrayMap<>();

    /**
     * Synchronized because SimpleArrayMap is not thread-safe; the key is the id followed directly
     * by the tag, and id must not be null since concat is called on it.
     */
    public static synchronized Logger getLogger(final String id, final String TAG) {
        String key = id.concat(TAG);
        Logger loggerTemp = LOGGER_MAP.get(key);
        if (loggerTemp == null) {
            loggerTemp = new Logger(id, TAG);
            LOGGER_MAP.put(key, loggerTemp);
        }
        return loggerTemp;
    }
}

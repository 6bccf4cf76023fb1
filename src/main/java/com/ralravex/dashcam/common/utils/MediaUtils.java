/*
 * Reads the duration in milliseconds of a media file given as a raw resource id or a file path.
 * Both routes go through one MediaMetadataRetriever helper, which returns -1 when the duration is
 * missing or reading fails.
 */
package com.ralravex.dashcam.common.utils;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

/**
 * Media Utils for common use.
 */

public class MediaUtils {
    private static final String TAG = "MediaUtils";

    public static int getDurationById(int id) {
        String path = "android.resource://" + Utils.getApp().getPackageName() + "/" + id;
        return getDuration(Uri.parse(path));
    }

    public static int getDurationByPath(String path) {
        return getDuration(path);
    }

    private static int getDuration(Object obj) {
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            // Strings use the path data source; any other type throws, and the catch turns that
            // into -1.
            if (obj instanceof String) {
                mmr.setDataSource((String) obj);
            } else if (obj instanceof Uri) {
                mmr.setDataSource(Utils.getApp(), (Uri) obj);
            } else {
                throw new RuntimeException("Unsupported obj=" + obj);
            }
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : -1;
        } catch (Exception e) {
            LoggerUtil.d("03", TAG, "getVideoDuration error " + LoggerUtil.getStackTraceString(e));
        } finally {
            if (mmr != null) {
                try {
                    // close is available from Android Q; older versions use release.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mmr.close();
                    } else {
                        mmr.release();
                    }
                } catch (IOException e) {
                    // An IOException from close or release escapes the method unchecked and
                    // replaces any return value.
                    throw MediaUtils.<RuntimeException>sneakyThrow(e);
                }
            }
        }
        return -1;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

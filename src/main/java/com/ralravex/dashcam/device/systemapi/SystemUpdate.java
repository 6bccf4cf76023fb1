/*
 * Installs system updates in one of two ways. The first streams an A/B package to UpdateEngine.
 * The second verifies a package and copies it into the data directory, and a later call hands it
 * to RecoverySystem. For A/B, parse scans the zip entries for the byte offset and size of
 * payload.bin and the lines of payload_properties.txt, and these go to applyPayload. A single
 * static UpdateResultListener receives validity results and the engine progress forwarded by the
 * static callback. For recovery, verifyUpdateFileForRecovery must succeed before updateForRecovery
 * can find the copied file.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;

import com.android.internal.util.Preconditions;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SystemUpdate {
    private static final String TAG = "SystemUpdate";

    /**
     * Both update paths share this listener, and each call that sets it replaces the previous one.
     * The latest caller's listener receives all later callbacks, including engine progress from an
     * earlier update.
     */
    private static UpdateResultListener sUpdateResultListener;

    public static void updateForAB(String path, UpdateResultListener listener) {
        // The wake lock is created once and reused across updates; it is held only around the bind
        // and applyPayload calls.
        if (sWakelock == null) {
            PowerManager pm = (PowerManager) Utils.getApp().getSystemService(
                    Context.POWER_SERVICE);
            sWakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "OTA Wakelock");
        }

        sUpdateResultListener = listener;
        File file = new File(path);

        ParsedUpdate result;
        try {
            // A parse failure, such as a file that is not a valid zip, is only logged, and the
            // listener is not told.
            result = parse(file);
        } catch (Exception e) {
            LoggerUtil.e("0503", TAG, (String.format("For file %s ", file)) + Log.getStackTraceString(e));
            return;
        }


        // A valid package needs a payload.bin entry with a positive size and a
        // payload_properties.txt entry. Otherwise onValid(false) is sent and nothing is applied.
        if (result == null || !result.isValid()) {
            LoggerUtil.i("0503", TAG, "Failed verification " + result.toString());

            if(sUpdateResultListener != null) {
                sUpdateResultListener.onValid(false);
            }
            return;
        }

        if(sUpdateResultListener != null) {
            sUpdateResultListener.onValid(true);
        }
        LoggerUtil.i("0503", TAG, "update valid ok! result = " + result.toString());

        sWakelock.acquire();
        UpdateEngine engine = new UpdateEngine();
        LoggerUtil.i("0503", TAG, "applyPayload start ");

        try {
            // The callback is bound before applying so progress and completion reach
            // sUpdateResultListener. If this fails, the wake lock is released and onValid(false)
            // is sent, after onValid(true) was already sent above.
            engine.bind(sUpdateEngineCallback);
            engine.applyPayload(result.mUrl, result.mOffset, result.mSize, result.mProps);
        } catch (Exception e) {
            LoggerUtil.e("0503", TAG, (String.format("For file %s ", file)) + Log.getStackTraceString(e));
            sWakelock.release();
            notifyValidStatus(false);
            return;
        }

        LoggerUtil.i("0503", TAG, "applyPayload end ");
        sWakelock.release();
    }

    /*Fixed size of a zip local file header*/
    private static final int ZIP_FILE_HEADER = 30;

    /**
     * Finds where payload.bin's data starts inside the zip. For each entry before it, the code
     * adds the fixed 30-byte local header, the name length, the extra field length and the
     * compressed data size. For payload.bin itself it adds only the header, name and extra. For
     * example, a 22-character properties entry with no extra and 100 compressed bytes, followed by
     * payload.bin, gives 30+22+100 plus 30+11, an offset of 193.
     */
    private static ParsedUpdate parse(File updateZip) throws IOException {
        Preconditions.checkNotNull(updateZip);

        try (ZipFile zipFile = new ZipFile(updateZip)) {
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            long offset = 0;
            long size = 0;
            boolean payloadFound = false;
            String[] props = null;

            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                long eSize = entry.getCompressedSize();
                if (!payloadFound) {
                    offset += ZIP_FILE_HEADER;
                    offset += entry.getName().length();
                    if (entry.getExtra() != null) {
                        offset += entry.getExtra().length;
                    }
                }

                // Directory entries still add their header above but skip the data-size addition
                // below.
                if (entry.isDirectory()) {
                    continue;
                }
                if (entry.getName().equals(PAYLOAD_BIN_FILE)) {
                    payloadFound = true;
                    // The compressed size is used as the payload length; entries after payload.bin
                    // no longer move the offset.
                    size = eSize;
                } else if (entry.getName().equals(PAYLOAD_PROPERTIES)) {
                    try (BufferedReader reader =
                                 new BufferedReader(
                                         new InputStreamReader(zipFile.getInputStream(entry)))) {
                        // Each line of the properties file becomes one array element and is passed
                        // unchanged to applyPayload.
                        props = reader.lines().toArray(String[]::new);
                    }
                }
                if (!payloadFound) {
                    offset += eSize;
                }
                Log.d(TAG, String.format("Entry %s", entry.getName()));
            }

            return new ParsedUpdate(updateZip, offset, size, props);
        }
    }


    static class ParsedUpdate {
        final String mUrl;
        final long mOffset;
        final long mSize;
        final String[] mProps;

        ParsedUpdate(File updateZip, long offset, long size, String[] props) {
            // The engine receives the package as a file URL built from the absolute path.
            this.mUrl = FILE_URL_PREFIX + updateZip.getAbsolutePath();
            this.mOffset = offset;
            this.mSize = size;
            this.mProps = props;
        }

        boolean isValid() {
            return mOffset >= 0 && mSize > 0 && mProps != null;
        }

        @Override
        public String toString() {
            return String.format(
                    Locale.getDefault(),
                    "ParsedUpdate: URL=%s, offset=%d, size=%s, props=%s",
                    mUrl,
                    mOffset,
                    mSize,
                    Arrays.toString(mProps));
        }
    }


    private static final String FILE_URL_PREFIX = "file://";
    private static final String PAYLOAD_PROPERTIES = "payload_properties.txt";
    private static final String PAYLOAD_BIN_FILE = "payload.bin";

    private static PowerManager.WakeLock sWakelock;
    private static UpdateEngineCallback sUpdateEngineCallback = new UpdateEngineCallback() {

        @Override
        public void onStatusUpdate(int status, float percent) {
            LoggerUtil.i("0503", TAG, "onStatusUpdate status = " + status + ", percent = " + percent);
            if (sUpdateResultListener != null) {
                sUpdateResultListener.onStatusUpdate(status, percent);
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {

            LoggerUtil.i("0503", TAG, "onPayloadApplicationComplete errorCode = " + errorCode);
            if (sUpdateResultListener != null) {
                sUpdateResultListener.onPayloadApplicationComplete(errorCode);
            }
        }
    };

    public interface UpdateResultListener {
        void onValid(boolean valid);

        default void onStatusUpdate(int status, float percent) {
        }

        default void onPayloadApplicationComplete(int errorCode) {

        }
    }


    /**
     * Fixed location of the copied recovery package, update.zip in the device's data directory.
     */
    private static final String DATA_UPDATE_FILE_PATH = new File(Environment.getDataDirectory(), "update.zip").getPath();

    /**
     * Installs only when an earlier verifyUpdateFileForRecovery copy left the file in place; an
     * IOException from installPackage is only logged.
     */
    public static void updateForRecovery() {
        if(FileUtils.isFileExists(DATA_UPDATE_FILE_PATH)) {
            try {
                LoggerUtil.e("0503", TAG, "updateForRecovery start to install " + DATA_UPDATE_FILE_PATH);
                RecoverySystem.installPackage(Utils.getApp(), new File(DATA_UPDATE_FILE_PATH));
            } catch (IOException e) {
                LoggerUtil.e("0503", TAG, "updateForRecovery exception = " + Log.getStackTraceString(e));
            }
        } else {
            LoggerUtil.e("0503", TAG, "updateForRecovery " + DATA_UPDATE_FILE_PATH + " not exist!!" );

        }
    }

    public static void verifyUpdateFileForRecovery(String localPath, UpdateResultListener listener) {
        sUpdateResultListener = listener;
        try {
            File updataFile = new File(localPath);
            // verifyPackage throws when the signature check fails or the file cannot be read.
            // Either failure skips the copy and reports onValid(false).
            RecoverySystem.verifyPackage(updataFile, new RecoverySystem.ProgressListener() {
                @Override
                public void onProgress(int i) {
                    Log.d(TAG, "updateForRecovery i = " + i);
                }
            }, null);
            // Any existing package at the data path is removed before the new one is copied.
            if(FileUtils.isFileExists(DATA_UPDATE_FILE_PATH)) {
                FileUtils.delete(DATA_UPDATE_FILE_PATH);
            }
            LoggerUtil.e("0503", TAG, "updateForRecovery start copy to " + DATA_UPDATE_FILE_PATH);
            // onValid(true) is sent only after both verification and the copy succeed.
            if(FileUtils.copy(localPath, DATA_UPDATE_FILE_PATH)){
                LoggerUtil.e("0503", TAG, "updateForRecovery copy to " + DATA_UPDATE_FILE_PATH + " finish, perform install package");
                notifyValidStatus(true);
            } else {
                LoggerUtil.e("0503", TAG, "updateForRecovery copy to " + DATA_UPDATE_FILE_PATH + " fails, perform install package");
                notifyValidStatus(false);
            }
        } catch (IOException | GeneralSecurityException e) {
            LoggerUtil.e("0503", TAG,  "updateForRecovery exception = " + Log.getStackTraceString(e));
            notifyValidStatus(false);
        }
    }

    private static void notifyValidStatus(boolean valid) {
        if (sUpdateResultListener != null) {
            sUpdateResultListener.onValid(valid);
        }
    }

    /**
     * Deletes the copied recovery package and logs whether the deletion succeeded.
     */
    public static void clearDataUpdateFile() {
        LoggerUtil.d("0503", TAG, "clear Update File " + DATA_UPDATE_FILE_PATH +  "  result = " + FileUtils.delete(DATA_UPDATE_FILE_PATH));
    }

    public static String getBuildId() {
        // Falls back to the text unknown when the ro.build.id property is not set.
        return SystemProperties.get("ro.build.id", "unknown");
    }
}

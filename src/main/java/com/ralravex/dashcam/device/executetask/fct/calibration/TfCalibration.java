/*
 * Tests the removable SD card. isMounted checks that a mounted path exists and can be written.
 * busTest writes a fixed 12-byte string to a file on the card, reads it back and compares the two.
 * IO failures are sent as stack traces, and the test then returns false.
 */
package com.ralravex.dashcam.device.executetask.fct.calibration;

import android.util.Log;

import com.ralravex.dashcam.device.systemapi.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TfCalibration extends BaseCalibration {

    public boolean isMounted() {
        String path = Storage.getMountedRemovableSDPath();
        if (path == null) {
            return false;
        }
        return new File(path).canWrite();
    }

    public boolean busTest() {
        if (isMounted()) {
            // If the file is missing, it is created and made readable and writable. A creation
            // failure is reported, but the write below is still attempted.
            File file = new File(Storage.getRemovableSDPath() + "/1.txt");
            if (!file.exists()) {
                try {
                    if (file.createNewFile()) {
                        logger.Log_e("create file success");
                    }
                    if (file.setWritable(true)) {
                        logger.Log_e(" file setWritable success");
                    }
                    if (file.setReadable(true)) {
                        logger.Log_e(" file setReadable success");
                    }
                } catch (IOException e) {
                    send(Log.getStackTraceString(e), false);
                    logger.Log_e(Log.getStackTraceString(e));
                }
            }
            try {
                // Opening the output stream truncates the file, and FileOutputStream writes
                // straight to the file, so the input stream reads only the new bytes.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        fos.write("hello world!".getBytes());
                        // 12 is the byte length of hello world!, so a matching read fills the
                        // buffer exactly.
                        byte[] buff = new byte[12];
                        fis.read(buff);
                        String result = new String(buff);
                        logger.Log_e("result -- > " + result);
                        return "hello world!".equals(result);
                    }
                }
            } catch (IOException e) {
                send(Log.getStackTraceString(e), false);
                logger.Log_e(Log.getStackTraceString(e));
            }
        }
        return false;
    }

    private TfCalibration() {
    }

    private static class SingleInstanceHolder {
        private static TfCalibration instance = new TfCalibration();
    }

    public static TfCalibration getInstance() {
        return SingleInstanceHolder.instance;
    }
}

/*
 * Loads the native "crc16" library when the class loads and declares its crc16 function. It also
 * reads a file or stream as text and drops everything from the first "CRC": key onward, returning
 * null when reading fails.
 */
package com.ralravex.dashcam.device.crc16;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CRC16Utils {
    static {
        System.loadLibrary("crc16");
    }

    public static String readContent(String path) {
        try (FileInputStream fileInputStream = new FileInputStream(path)) {
            return readContent(fileInputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readContent(InputStream in) {
        try {
            // The buffer size comes from available(), and the bytes are decoded with the default
            // charset.
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            String content = new String(bytes);
            return removeCRC(content);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static native int crc16(String code);

    /**
     * Cuts at the first "\"CRC\":", e.g. {"a":1,"CRC":5} becomes {"a":1, (with the trailing comma
     * kept); text without the key is returned unchanged.
     */
    public static String removeCRC(String content) {
        int index = content.indexOf("\"CRC\":");
        if (index != -1) {
            return content.substring(0, index);
        }
        return content;
    }
}

/*
 * Builds log tags by prefixing a class name with "Gene.".
 */
package com.ralravex.dashcam.device.preview.preview;

public class TAGUtils {

    public static String getTag(String className) {
        return "Gene." + className;
    }
}

/*
 * Anything whose name the filters can test.
 */
package com.ralravex.dashcam.communication.file;

public interface VideoFileInfo {
    String getName();
}

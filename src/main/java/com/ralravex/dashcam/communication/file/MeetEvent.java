/*
 * A single test applied to a file name.
 */
package com.ralravex.dashcam.communication.file;

public interface MeetEvent {
    boolean meetName(String str);
}

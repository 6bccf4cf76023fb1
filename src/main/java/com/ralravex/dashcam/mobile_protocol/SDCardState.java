/*
 * Plain public-field holder for an SD card's state, its formatting flag, and its total and used
 * space as text.
 */
package com.ralravex.dashcam.mobile_protocol;

public class SDCardState {
    public String state;
    public boolean isFormatting;
    public String totalSpace;
    public String usedSpace;
}

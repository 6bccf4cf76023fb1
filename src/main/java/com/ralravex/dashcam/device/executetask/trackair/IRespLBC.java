/*
 * A sendable response that takes a phone number string before it is sent.
 */
package com.ralravex.dashcam.device.executetask.trackair;

public interface IRespLBC extends IRespSend {
    void setPhoneNumber(String number);
}

/*
 * Maps a message byte array to a byte array through setCountNumber.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

public interface ICountNumber {
    byte[] setCountNumber(byte[] message);
}

/*
 * A sendable response that takes an ignition duration, passed as sec, before it is sent.
 */
package com.ralravex.dashcam.device.executetask.trackair;

public interface IResp_IGN_IGF extends IRespSend {

    void setDurationOfIgnition(long sec);
}

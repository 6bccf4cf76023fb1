/*
 * Reuses the IGN/IGF event reply unchanged, adding no fields or behaviour.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

public class RespEventVGN_VGF extends RespEventIGN_IGF {
}

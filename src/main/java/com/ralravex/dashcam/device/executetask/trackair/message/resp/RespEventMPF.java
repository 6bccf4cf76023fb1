/*
 * Reuses the RespEventMPN_MPF_BTC encoding unchanged and adds the IEventTime interface.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.device.executetask.trackair.IEventTime;

public class RespEventMPF extends RespEventMPN_MPF_BTC implements IEventTime {
}

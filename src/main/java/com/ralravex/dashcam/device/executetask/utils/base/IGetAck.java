/*
 * Builds a reply of a caller-chosen BaseOutMessage subtype from an ack string.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

import com.ralravex.dashcam.device.executetask.trackair.message.BaseOutMessage;

public interface IGetAck  {
    /**
     * 获取应答消息
     */
    public <T extends BaseOutMessage> T getAck(String ack);
}

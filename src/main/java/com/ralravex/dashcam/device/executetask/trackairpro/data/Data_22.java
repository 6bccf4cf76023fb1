/*
 * Reports, as two bytes high first, how many messages held by TrackAirBufferManager are binary
 * messages.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import java.util.List;

/**
 * 未发送记录数
 */
public class Data_22 extends BaseData {
    @Override
    protected void addContent(List<Byte> bytes) {
        int countOfNotSent = 0;
        List<BaseTrackAirMessage> allMessage = TrackAirBufferManager.getInstance().getAllMessage();
        for (BaseTrackAirMessage msg : allMessage) {
            // Only BaseBinMessage instances count, so three binary and two other messages in the
            // buffer give 0x00 0x03.
            if (msg instanceof BaseBinMessage) {
                countOfNotSent++;
            }
        }
        bytes.add(NumberUtils.getHigh(countOfNotSent));
        bytes.add(NumberUtils.getLow(countOfNotSent));
    }
}

/*
 * Presents MessageCMS's camera and output settings through IProtocolConfig.CMS. MessageCMS stores
 * them as strings. The numeric fields (picture count, interval, compression ratio, output
 * duration, toggle times and status) are parsed here with NumberUtils.parseInt on each call. The
 * IDs, resolution and server type stay strings, and the two attribute-mask flags are read as
 * booleans directly.
 */
package com.ralravex.dashcam.device.executetask.trackair.config;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCMS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirCMS implements IProtocolConfig.CMS {
    @Override
    public String getCameraID() {
        return MessageCMS.getCameraIdStr();
    }

    @Override
    public int getPictureNumber() {
        return NumberUtils.parseInt(MessageCMS.getNumberStr());
    }

    @Override
    public int getInterval() {
        return NumberUtils.parseInt(MessageCMS.getIntervalStr());
    }

    @Override
    public int getPhotoCompressionRatio() {
        return NumberUtils.parseInt(MessageCMS.getPhotoCompressionRatioStr());
    }

    /**
     * This getter keeps the Str suffix and returns the resolution text without parsing it.
     */
    @Override
    public String getPhotoResolutionStr() {
        return MessageCMS.getPhotoResolutionStr();
    }

    @Override
    public String getDigitalInputID() {
        return MessageCMS.getDigitalInputIDStr();
    }

    @Override
    public String getServerType() {
        return MessageCMS.getServerTypeStr();
    }

    @Override
    public boolean isAttributeMaskPhotoTimeEnable() {
        return MessageCMS.isAttributeMaskPhotoTimeEnable();
    }

    @Override
    public boolean isAttributeMaskCameraIDEnable() {
        return MessageCMS.isAttributeMaskCameraIDEnable();
    }

    @Override
    public String getOutputID() {
        return MessageCMS.getOutputIDStr();
    }

    @Override
    public int getOutputDuration(){
        return NumberUtils.parseInt(MessageCMS.getDurationStr());
    }

    @Override
    public int getOutputToggleTimes(){
        return NumberUtils.parseInt(MessageCMS.getToggleTimesStr());
    }

    /**
     * Like the other numeric outputs, the status is parsed on each call, so it reflects the
     * current MessageCMS string.
     */
    @Override
    public int getOutputStatus(){
        return NumberUtils.parseInt(MessageCMS.getOutputStatusStr());
    }
}

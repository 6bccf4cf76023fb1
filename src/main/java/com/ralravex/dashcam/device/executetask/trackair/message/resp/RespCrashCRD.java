package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.NumberUtils;

public class RespCrashCRD extends BaseRespMessage {
    /**
     * 0: Crash counter, 2 digits
     */
    public String crashCounter;

    /**
     * 1: Data type, 2 digits
     */
    public String dataType;
    /**
     * 2: Total number of frames of crash report data
     */
    public String totalFrame;
    /**
     * 3: Current frame number
     */
    public String frameNumber;
    /**
     * 4: Frame data
     */
    public String data;

    @Override
    public String[] encodeParams() {
        // crashCounter and dataType go through strWithPrefixZero with width 2 for the two-digit
        // fields. The other three are sent exactly as set.
        return new String[]{
                NumberUtils.strWithPrefixZero(crashCounter, 2),
                NumberUtils.strWithPrefixZero(dataType, 2),
                totalFrame, frameNumber, data};
    }

    public static final int CRD_FRAME_MAX_NUM = 50;
}

/*
 * Outgoing query reply with the "+QRY:" prefix whose encoded params carry frame counters; it is
 * counted under subtype 3.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

public class QRY extends BaseProOutMessage {

    public int currentFrame = 1;
    public int totalFrame = 1;

    public QRY() {
        prefix = "+QRY:";
    }

    @Override
    public String[] encodeParams() {
        // Builds a new array with the total frame and then the current frame first, followed by
        // the params. For example, {"a"} with the defaults becomes {"1","1","a"}. params must not
        // be null.
        String[] newParams = new String[this.params.length + 2];
        newParams[0] = String.valueOf(totalFrame);
        newParams[1] = String.valueOf(currentFrame);
        System.arraycopy(this.params, 0, newParams, 2, params.length);
        return newParams;
    }

    @Override
    public int getCountNumberSubType() {
        return 3;
    }
}

/*
 * Builds CFU status codes as shorts by joining decimal digits around the update type as text.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can.update;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateAccessoryCode;

public class CFUCode extends UpdateAccessoryCode {

    // 1x1
    public short baudRateError(byte src) {
        // The digits are concatenated as a string and then parsed, so src 0 gives 101 and src 1
        // gives 111.
        return NumberUtils.parseShort("1" + src + "1");
    }

    public short responseAbnormal(byte src) {
        return NumberUtils.parseShort("1" + src + "4");
    }

    public short snNotMatch(byte src) {
        return NumberUtils.parseShort("3" + src + "3");
    }

    @Override
    public short refuseUpdate(byte src) {
        // Returns 0 for every type.
        return 0;
    }
}

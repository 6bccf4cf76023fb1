package com.ralravex.dashcam.device.executetask.trackair.message;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.utils.ByteUtils;

/**
 * finalMask collects only the bits that were queried and found set. Example: mask 0x15 queried at
 * indexes 0 and 1 gives "1".
 */
public class BaseMask {
    private final long mask;
    private long finalMask;

    public BaseMask(String mask) {
        // The string is read as hexadecimal.
        this(NumberUtils.parseLong(mask, 16));
    }

    public BaseMask(long mask) {
        this.mask = mask;
    }

    protected final boolean isEnabled(int index) {
        boolean res = ByteUtils.isBitEnable(mask, index);
        if (res) {
            // Java masks the shift count to 0 to 63, so index 64 would mark bit 0.
            finalMask |= 1L << index;
        }
        return res;
    }

    /**
     * @return Returns the bit that were checked default length
     */
    public String getFinalMaskStr() {
        return getFinalMaskStr(0);
    }

    /**
     * @return Returns the bit that were checked with length
     */
    public String getFinalMaskStr(int length) {
        return NumberUtils.toHexString(finalMask, length);
    }
}

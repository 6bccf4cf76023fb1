/*
 * Writes one reserved zero byte. getLength must match it, because Report.getMinLength sums it.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.report;

import java.util.ArrayList;
import java.util.List;

public class Reserved implements IBinary {

    @Override
    public List<Byte> generateData() {
        List<Byte> result = new ArrayList<>();
        result.add((byte) 0x00);
        return result;
    }

    public int getLength() {
        return 1;
    }
}

/*
 * Writes the four-byte frame tail and later stamps the count number and CRC into it. The layout is
 * two count bytes, one CRC byte and the end marker 0x24. This matches the offsets from the array
 * end that setCountNumber and calcCRC8 use.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.report;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.utils.CRC8;

import java.util.ArrayList;
import java.util.List;

public class Tail implements IBinary {
    private static final byte TAIL = 0x24;

    public static void setCountNumber(byte[] MSG, int countNumber) {
        // Arrays shorter than the tail are left unchanged.
        if (MSG.length < 4) {
            return;
        }
        byte high = NumberUtils.getHigh(countNumber);
        byte low = NumberUtils.getLow(countNumber);
        MSG[MSG.length - 4] = high;
        MSG[MSG.length - 3] = low;
    }

    public static void calcCRC8(byte[] resultArr) {
        // Arrays too short to hold the CRC slot are left unchanged.
        if (resultArr.length < 2) {
            return;
        }
        byte crc8_calc = (byte) CRC8.crc8_calc(resultArr);
        resultArr[resultArr.length - 2] = crc8_calc;
    }

    @Override
    public List<Byte> generateData() {
        List<Byte> result = new ArrayList<>();
        BaseBinMessage.addReserved(result, 2);
        result.add((byte) 0x00);
        result.add(TAIL);
        return result;
    }

    public int getLength() {
        return 4;
    }
}

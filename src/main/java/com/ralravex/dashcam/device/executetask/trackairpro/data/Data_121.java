/*
 * Encodes TemperatureTask's latest reading as a two-byte value in tenths, followed by its
 * timestamp through BaseBinMessage.addTime. The body stays empty if the reading or either of its
 * parts is null.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.task.TemperatureTask;

import java.util.List;

public class Data_121 extends BaseData {

    @Override
    protected void addContent(List<Byte> list) {
        Pair<Double, Long> temp = TemperatureTask.INSTANCE.getTemp();
        if (temp == null || temp.first == null || temp.second == null) {
            return;
        }

        // The int cast truncates toward zero. Example: 23.47 becomes 234.7 and then 234, written
        // as its high byte and then its low byte.
        int t = (int) (temp.first * 10);
        list.add(NumberUtils.getHigh(t));
        list.add(NumberUtils.getLow(t));
        BaseBinMessage.addTime(temp.second, list);
    }
}

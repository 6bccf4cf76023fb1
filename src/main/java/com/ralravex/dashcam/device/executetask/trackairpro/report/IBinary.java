/*
 * Common contract through which every frame part produces its bytes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.report;

import java.util.List;

public interface IBinary {
    /**
     * 开始组合协议数据内容
     *
     * @return 新的组合后的数据内容
     */
    List<Byte> generateData();
}

/*
 * Returns a string array of leading parameters, the counterpart of IFixedEndParams.
 */
package com.ralravex.dashcam.device.executetask.utils.base;

public interface IFixedStartParams {
    /**
     * 固定开始参数
     */
    String[] getFixedStartParams();
}

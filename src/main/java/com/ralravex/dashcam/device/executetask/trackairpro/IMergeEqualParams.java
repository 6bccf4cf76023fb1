/*
 * The default implementation reports no id index by returning null.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

public interface IMergeEqualParams {
    default Integer getMergeEqualParamsIdIndex() {
        return null;
    }
}

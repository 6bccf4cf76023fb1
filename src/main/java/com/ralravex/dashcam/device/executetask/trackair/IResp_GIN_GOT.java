/*
 * A sendable response that takes a group id byte and an area type byte.
 */
package com.ralravex.dashcam.device.executetask.trackair;

public interface IResp_GIN_GOT extends IRespSend {

    void setGeoIdPeoIdGroup(byte groupid);

    void setAreaType(byte type);

}

/*
 * Contract for setting driving status on an object that first receives a numeric handle through
 * setHandle.
 */
package com.arcsoft.visdrive.sdk.api.common;

import com.arcsoft.visdrive.sdk.model.common.ArcDrivingStatus;

public interface ArcVisDriveCommonApi {
    int setDrivingStatus(ArcDrivingStatus arcDrivingStatus);

    void setHandle(long handle);
}

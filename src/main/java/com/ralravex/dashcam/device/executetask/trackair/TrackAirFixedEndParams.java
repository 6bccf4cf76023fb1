/*
 * A single TrackAir IFixedEndParams instance, kept unique by the private constructor, which adds
 * nothing to the interface.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import com.ralravex.dashcam.device.executetask.utils.base.IFixedEndParams;

public class TrackAirFixedEndParams implements IFixedEndParams {

    private TrackAirFixedEndParams() {

    }

    public static final TrackAirFixedEndParams INSTANCE = new TrackAirFixedEndParams();

}

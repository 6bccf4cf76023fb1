/*
 * End-of-message settings for the Pro protocol: both flags are false, so no count number is
 * generated or saved.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import com.ralravex.dashcam.device.executetask.utils.base.IFixedEndParams;

public class TrackAirProFixedEndParams implements IFixedEndParams {
    /**
     * Eager singleton with a private constructor.
     */
    public static final TrackAirProFixedEndParams INSTANCE = new TrackAirProFixedEndParams();

    private TrackAirProFixedEndParams() {
    }

    @Override
    public boolean isGenerateCountNumber() {
        return false;
    }

    @Override
    public boolean isSaveCountNumber() {
        return false;
    }
}

/*
 * Base for outgoing TrackAir messages. Decoding is a final no-op here, so outgoing messages never
 * parse input. Fixed start and end params come from the injected providers, which must be set
 * before use.
 */
package com.ralravex.dashcam.device.executetask.trackair.message;

import com.ralravex.dashcam.device.executetask.utils.base.IFixedEndParams;
import com.ralravex.dashcam.device.executetask.utils.base.IFixedStartParams;

abstract public class BaseOutMessage extends BaseTrackAirMessage {
    public IFixedStartParams fixedStartParams;
    public IFixedEndParams fixedEndParams;

    /**
     * Sets cmd and returns this, cast to the caller's chosen type. A wrong type argument fails
     * with ClassCastException at the call site.
     */
    public final <T extends BaseOutMessage> T withCmd(String cmd) {
        this.cmd = cmd;
        return (T) this;
    }

    @Override
    final public void decodeParams(String[] params) {
        //Nothing
    }

    @Override
    public String[] encodeParams() {
        return null;
    }

    public boolean isPFA() {
        return false;
    }

    /**
     * Calls the parent's send directly, skipping any override of send in subclasses.
     */
    public boolean callSuperSend() {
        return super.send();
    }

    public String[] getFixedStartParams() {
        return fixedStartParams.getFixedStartParams();
    }

    public String[] getFixedEndParams() {
        return fixedEndParams.getFixedEndParams(this);
    }
}

/*
 * Outgoing negative acknowledgement that sends the "+NACK:" prefix and its params as given. Like
 * ACK, it is counted under subtype 1.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NACK extends BaseProOutMessage {

    /**
     * These reason codes have source retention only, so they cannot be read through reflection at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Reason {
        byte ERROR_PARAMS = 0;
        byte UNSUPPORTED = 1;
        byte NOT_ALLOW = 2;
    }

    public NACK() {
        prefix = "+NACK:";
    }

    @Override
    public String[] encodeParams() {
        return params;
    }

    @Override
    public int getCountNumberSubType() {
        return 1;
    }
}

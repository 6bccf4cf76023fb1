/*
 * WebSocket server on PORT_FRONT that uses PreviewServer's behaviour unchanged, with address reuse
 * enabled.
 */
package com.ralravex.dashcam.device.preview.preview;

import android.content.Context;

public class PreviewFrontServer extends PreviewServer {

    public PreviewFrontServer(Context context) {
        super(PORT_FRONT, context.getApplicationContext());
        setReuseAddr(true);
    }
}

/*
 * WebSocket server on PORT_AUDIO that sends each audio buffer, unchanged and without NAL parsing,
 * to every connected client.
 */
package com.ralravex.dashcam.device.preview.preview;

import android.content.Context;

public class PreviewAudioServer extends PreviewServer {

    public PreviewAudioServer(Context context) {
        super(PORT_AUDIO, context.getApplicationContext());
        setReuseAddr(true);
    }

    public void sendAudioData(byte[] audioData) {
        // The local override of pushLiveData is empty, so only the client send has an effect.
        pushLiveData(audioData);
        sendData(audioData);
    }

    @Override
    protected void pushLiveData(byte[] frameData) {

    }

    @Override
    protected boolean isCurPortPreviewing() {
        return true;
    }
}

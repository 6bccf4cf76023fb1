/*
 * A WebSocket client on the front preview port of this machine that keeps only binary messages,
 * each copied into a new array and added to the collection it was given; text, open, close and
 * error events are ignored.
 */
package com.ralravex.dashcam.device.preview.preview;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collection;

/** A phone on the front camera's preview server: each frame (binary message) it gets goes into the collection. */
class PreviewPhone extends WebSocketClient {
    /**
     * This collection is filled on the client's own thread, and both tests pass a concurrent
     * collection for that reason.
     */
    private final Collection<byte[]> received;

    PreviewPhone(Collection<byte[]> received) {
        super(URI.create("ws://127.0.0.1:" + PreviewServer.PORT_FRONT));
        this.received = received;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        // Only the buffer's remaining bytes are copied, so the stored array does not depend on the
        // buffer afterwards.
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        received.add(data);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}

// Stand-in for RootEncoder's decoder callback (com.pedro.encoder), which no registry here serves.
package com.pedro.encoder.input.decoder;

public interface VideoDecoderInterface {
    void onVideoDecoderFinished();
}

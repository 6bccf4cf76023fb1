/*
 * Writes a one-second H.264 MP4 with jcodec's encoder and the platform muxer under Robolectric,
 * then has TestDecoder decode it. The calls must come in the order initDecoder, decodeFile,
 * releaseDecoder. The test passes when none of them throws within the 60 s timeout.
 */
package com.pedro.encoder.input.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;

/** TestDecoder takes its decoder's format from the H.264 file it is to decode, then decodes it to the end. */
@RunWith(RobolectricTestRunner.class)
public class TestDecoderTest {
    /**
     * Gives each run a fresh folder for the clip, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60_000)
    public void decodesAnH264File() throws Exception {
        // 1 s of 64x48 H.264 at 5 frames a second.
        File file = tmp.newFile("clip.mp4");
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48));
        muxer.start();
        H264Encoder encoder = H264Encoder.createH264Encoder();
        for (int i = 0; i < 5; i++) {
            // Each frame encodes a blank 64x48 picture; the 64*48*3 = 9216-byte buffer is the room
            // given for the encoded output.
            org.jcodec.common.VideoEncoder.EncodedFrame frame = encoder.encodeFrame(
                    Picture.create(64, 48, ColorSpace.YUV420J), ByteBuffer.allocate(64 * 48 * 3));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Times step by 200,000 µs, so the five frames sit at 0, 0.2, 0.4, 0.6 and 0.8 s. The
            // key-frame flag is passed on so the muxer marks sync samples.
            info.set(0, frame.getData().remaining(), i * 200_000L, frame.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, frame.getData(), info);
        }
        // The muxer is stopped and released before the decoder opens the file, so it reads a
        // finished MP4.
        muxer.stop();
        muxer.release();

        TestDecoder decoder = new TestDecoder();
        decoder.initDecoder(file.getPath(), MediaFormat.MIMETYPE_VIDEO_AVC);
        decoder.decodeFile(file.getPath());
        decoder.releaseDecoder();
    }
}

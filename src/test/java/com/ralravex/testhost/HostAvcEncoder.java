package com.ralravex.testhost;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * The host's H.264 encoder for tests. Robolectric's MediaCodec only copies input to output and
 * never flags a key frame, so this shadow puts jcodec's H.264 encoder (a pure Java encoder) behind
 * MediaCodec "video/avc": NV12 in, Annex-B H.264 out, key frames flagged.
 */
@Implements(MediaCodec.class)
public class HostAvcEncoder extends ShadowMediaCodec {
    private static final int KEY_INTERVAL = 15;
    private static final Avc AVC = new Avc();

    /** Registers the encoder; call before the program creates its codec. */
    public static void install(int maxWidth, int maxHeight) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, maxWidth, maxHeight))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        int frame = maxWidth * maxHeight * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(frame, frame, AVC));
    }

    @Override
    @Implementation(minSdk = Build.VERSION_CODES.LOLLIPOP)
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        boolean key = AVC.width > 0 && AVC.frames % KEY_INTERVAL == 0;
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs,
                key ? flags | MediaCodec.BUFFER_FLAG_KEY_FRAME : flags);
    }

    private static final class Avc implements CodecConfig.Codec {
        private volatile int width;
        private volatile int height;
        private volatile long frames;
        private H264Encoder encoder;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
            }
            frames = 0;
            encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(KEY_INTERVAL);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            int w = width;
            int h = height;
            Picture picture = Picture.create(w, h, ColorSpace.YUV420J);
            byte[] y = picture.getPlaneData(0);
            byte[] u = picture.getPlaneData(1);
            byte[] v = picture.getPlaneData(2);
            int base = in.position();
            // jcodec keeps samples as signed bytes, value - 128.
            for (int i = 0; i < w * h; i++) {
                y[i] = (byte) ((in.get(base + i) & 0xFF) - 128);
            }
            for (int i = 0; i < (w / 2) * (h / 2); i++) {
                u[i] = (byte) ((in.get(base + w * h + i * 2) & 0xFF) - 128);
                v[i] = (byte) ((in.get(base + w * h + i * 2 + 1) & 0xFF) - 128);
            }
            in.position(in.limit());
            VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, ByteBuffer.allocate(w * h * 3));
            // native_queueInputBuffer flagged this output before it was encoded.
            if (frame.isKeyFrame() != (frames % KEY_INTERVAL == 0)) {
                throw new IllegalStateException("key frame flag out of step at frame " + frames);
            }
            frames++;
            out.put(frame.getData());
        }
    }
}

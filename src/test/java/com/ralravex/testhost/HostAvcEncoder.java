package com.ralravex.testhost;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's H.264 encoder. Robolectric's MediaCodec only copies input to output and
 * never flags a key frame, so this shadow puts jcodec's H.264 encoder (a pure Java encoder) behind
 * MediaCodec "video/avc": NV12 in, Annex-B H.264 out, key frames flagged; each codec has its own.
 * As a device's encoder does, it reports SPS and PPS in the output format (csd-0, csd-1) and first hands
 * them out as a codec-config buffer, then each key frame as a buffer of its own starting with the IDR
 * slice; each frame comes out with the next input (Robolectric's codec gives one output per input).
 * As the MediaCodec shadow it also reports the output format of the host's AAC encoder
 * ({@link HostAacEncoder}).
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

    /** The encoder of the codec whose input is being queued on this thread. */
    private static final ThreadLocal<HostAvcEncoder> QUEUEING = new ThreadLocal<>();
    @RealObject
    private MediaCodec codec;
    private int width;
    private long frames;
    private H264Encoder encoder;
    private Picture picture;
    private ByteBuffer encoded;
    /** The frame coded last, handed out with the next input, and its time. */
    private byte[] held;
    private long heldTime;

    @Override
    @Implementation(minSdk = Build.VERSION_CODES.LOLLIPOP)
    protected void native_start() {
        MediaFormat format = ReflectionHelpers.getField(this, "inputFormat");
        width = 0;
        if (ReflectionHelpers.getField(this, "fakeCodec") == AVC) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            picture = Picture.create(width, format.getInteger(MediaFormat.KEY_HEIGHT), ColorSpace.YUV420J);
            encoded = ByteBuffer.allocate(width * picture.getHeight() * 3);
            frames = 0;
            held = null;
            encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(KEY_INTERVAL);
            // No motion search: the host's frames are cheap to code without it, and much faster.
            encoder.setMotionSearchRange(0);
        }
        super.native_start();
        HostAacEncoder.reportFormat(codec, format);
    }

    @Override
    @Implementation(minSdk = Build.VERSION_CODES.LOLLIPOP)
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (width == 0) {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
            return;
        }
        // This input's output buffer takes the frame before it; the first one the codec config.
        long time = frames == 0 ? presentationTimeUs : heldTime;
        int out = frames == 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                : (frames - 1) % KEY_INTERVAL == 0 ? flags | MediaCodec.BUFFER_FLAG_KEY_FRAME : flags;
        heldTime = presentationTimeUs;
        QUEUEING.set(this);
        try {
            super.native_queueInputBuffer(index, offset, size, time, out);
        } finally {
            QUEUEING.remove();
        }
    }

    /** Each codec's frames go to its own encoder (the configured codec object is shared by all). */
    private static final class Avc implements CodecConfig.Codec {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            QUEUEING.get().encode(in, out);
        }
    }

    private void encode(ByteBuffer in, ByteBuffer out) {
        int w = width;
        int h = picture.getHeight();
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
        encoded.clear();
        VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, encoded);
        // native_queueInputBuffer flags this frame's output with the next input.
        if (frame.isKeyFrame() != (frames % KEY_INTERVAL == 0)) {
            throw new IllegalStateException("key frame flag out of step at frame " + frames);
        }
        ByteBuffer data = frame.getData();
        if (frame.isKeyFrame()) {
            // jcodec puts SPS and PPS before each IDR slice: the key frame starts after them.
            List<ByteBuffer> sps = new ArrayList<>();
            List<ByteBuffer> pps = new ArrayList<>();
            H264Utils.wipePSinplace(data, sps, pps);
            if (frames == 0) {
                byte[] csd0 = annexB(0x67, sps.get(0));
                byte[] csd1 = annexB(0x68, pps.get(0));
                reportFormat(csd0, csd1);
                out.put(csd0).put(csd1);
            }
        }
        if (frames > 0) {
            out.put(held);
        }
        held = new byte[data.remaining()];
        data.get(held);
        frames++;
    }

    /** A parameter set as jcodec gives it (no NAL header) with its start code and header (nal_ref_idc 3). */
    private static byte[] annexB(int header, ByteBuffer nal) {
        byte[] bytes = new byte[5 + nal.remaining()];
        bytes[3] = 1;
        bytes[4] = (byte) header;
        nal.duplicate().get(bytes, 5, nal.remaining());
        return bytes;
    }

    /** The output format with the stream's SPS (csd-0) and PPS (csd-1), before the codec-config buffer. */
    private void reportFormat(byte[] csd0, byte[] csd1) {
        MediaFormat configured = ReflectionHelpers.getField(this, "inputFormat");
        Map<String, Object> format = new HashMap<>(ReflectionHelpers.<Map<String, Object>>callInstanceMethod(configured, "getMap"));
        format.put("csd-0", ByteBuffer.wrap(csd0));
        format.put("csd-1", ByteBuffer.wrap(csd1));
        ReflectionHelpers.callInstanceMethod(MediaCodec.class, codec, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(int.class, 1), // EVENT_CALLBACK
                ReflectionHelpers.ClassParameter.from(int.class, 4), // CB_OUTPUT_FORMAT_CHANGE
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(Object.class, format));
    }
}

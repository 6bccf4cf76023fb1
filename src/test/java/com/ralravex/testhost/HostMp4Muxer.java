package com.ralravex.testhost;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's MP4 muxer. Robolectric's MediaMuxer writes the bare sample bytes with no
 * container, so this shadow writes a real MP4 (jcodec's MP4 muxer) for H.264 (Annex-B samples, as
 * MediaCodec and MediaExtractor hand them over, SPS and PPS in the samples or the format's csd-0 and csd-1)
 * and AAC (raw frames, described by the format's csd-0).
 * Other track types are refused. Samples of several tracks may come from several threads, as MediaMuxer
 * takes them.
 */
@Implements(MediaMuxer.class)
public class HostMp4Muxer {
    private static final int TIMESCALE = 1_000_000;
    private String path;
    private SeekableByteChannel channel;
    private MP4Muxer muxer;
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<MuxerTrack> tracks = new ArrayList<>();
    private final List<Packet> pending = new ArrayList<>();
    private final List<Long> frameNo = new ArrayList<>();
    private boolean started;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        this.path = path;
        channel = NIOUtils.writableChannel(new File(path));
        muxer = MP4Muxer.createMP4MuxerToChannel(channel);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("Muxer is not initialized.");
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
            tracks.add(muxer.addCompressedAudioTrack(Codec.AAC, new AudioFormat(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), 16,
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), true, false)));
        } else if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            Size size = new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            tracks.add(muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J)));
        } else {
            throw new IllegalArgumentException("host muxer takes video/avc and audio/mp4a-latm only, not " + mime);
        }
        formats.add(format);
        pending.add(null);
        frameNo.add(0L);
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
        if (tracks.isEmpty()) {
            throw new IllegalStateException("no track");
        }
        started = true;
    }

    @Implementation
    protected synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        if (!started) {
            throw new IllegalStateException("Can't write, muxer is not started");
        }
        ByteBuffer src = byteBuf.duplicate();
        src.limit(info.offset + info.size).position(info.offset);
        MediaFormat format = formats.get(trackIndex);
        boolean aac = MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME));
        long n = frameNo.get(trackIndex);
        // H.264's SPS and PPS come in the format (csd-0, csd-1), as from MediaCodec: jcodec takes them from
        // the samples, so they go before the first.
        ByteBuffer ps = aac || n > 0 || !format.containsKey("csd-1") ? ByteBuffer.allocate(0)
                : ByteBuffer.allocate(format.getByteBuffer("csd-0").remaining() + format.getByteBuffer("csd-1").remaining())
                .put(format.getByteBuffer("csd-0").duplicate()).put(format.getByteBuffer("csd-1").duplicate()).flip();
        ByteBuffer data = ByteBuffer.allocate(ps.remaining() + info.size + (aac ? 7 : 0)).put(ps);
        if (aac) {
            // jcodec takes AAC as ADTS frames: a header from the AudioSpecificConfig, then the raw frame.
            ByteBuffer csd = format.getByteBuffer("csd-0").duplicate();
            int asc = ((csd.get() & 0xFF) << 8) | (csd.get() & 0xFF);
            int length = info.size + 7;
            data.put(new byte[]{(byte) 0xFF, (byte) 0xF1,
                    (byte) ((((asc >> 11) - 1) << 6) | (((asc >> 7) & 0xF) << 2) | (((asc >> 3) & 0xF) >> 2)),
                    (byte) ((((asc >> 3) & 3) << 6) | (length >> 11)), (byte) (length >> 3),
                    (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
        }
        data.put(src).flip();
        frameNo.set(trackIndex, n + 1);
        // AAC frames follow each other, 1024 samples each, as the MP4 keeps them.
        Packet packet = aac
                ? Packet.createPacket(data, n * 1024, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), 1024, n, Packet.FrameType.KEY, null)
                : Packet.createPacket(data, info.presentationTimeUs, TIMESCALE, 0, n,
                (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
        flush(trackIndex, packet);
    }

    /** A sample's duration is known when the next one arrives; the last repeats the one before. */
    private void flush(int trackIndex, Packet next) {
        Packet previous = pending.get(trackIndex);
        if (previous != null) {
            long duration = next != null ? next.pts - previous.pts : Math.max(previous.duration, 1);
            previous.setDuration(Math.max(duration, 1));
            try {
                tracks.get(trackIndex).addFrame(previous);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (next != null) {
                next.setDuration(previous.duration);
            }
        }
        pending.set(trackIndex, next);
    }

    @Implementation
    protected synchronized void stop() {
        if (!started) {
            throw new IllegalStateException("Can't stop due to wrong state.");
        }
        started = false;
        try {
            for (int i = 0; i < tracks.size(); i++) {
                flush(i, null);
            }
            muxer.finish();
            channel.close();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to stop the muxer " + path, e);
        }
    }

    @Implementation
    protected synchronized void release() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }
}

/*
 * Reads a whole MP4 at setDataSource through jcodec's demuxer and keeps, for each video or AAC
 * track, a MediaFormat and every packet with its times converted to microseconds. Other tracks are
 * skipped, so track indices count only the kept ones. One track is selected at a time, and
 * position indexes its packet list: current() gives the packet there or null, and the sample calls
 * return -1 on null. finished() guards both this class and HostMetadataRetriever against partly
 * written files.
 */
package com.ralravex.testhost;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's MP4 reader. Robolectric's MediaExtractor only returns data a test put in
 * beforehand, so this shadow reads MP4 files (jcodec's demuxer) and hands out H.264 samples in
 * Annex-B form and AAC frames (format with csd-0) with their times and sync flags, as the device
 * extractor does.
 */
@Implements(MediaExtractor.class)
public class HostMp4Extractor {
    /**
     * formats and samples run in step: index i of each is the same track.
     */
    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<List<Packet>> samples = new ArrayList<>();
    /**
     * -1 means no track selected.
     */
    private int selected = -1;
    private int position;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        File file = new File(path);
        if (!finished(file)) {
            throw new IOException("Failed to instantiate extractor.");
        }
        // Clears the previous source's tracks, so a second call replaces them rather than adding
        // to them.
        formats.clear();
        samples.clear();
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                DemuxerTrackMeta meta = track.getMeta();
                boolean aac = meta.getCodec() == Codec.AAC;
                if (meta.getVideoCodecMeta() == null && !aac) {
                    continue;
                }
                List<Packet> packets = new ArrayList<>();
                int maxSize = 0;
                Packet packet;
                while ((packet = track.nextFrame()) != null) {
                    // jcodec's demuxer hands H.264 out in Annex-B form already, AAC in ADTS frames:
                    // the raw frame follows the header (7 bytes, 9 with a CRC).
                    ByteBuffer sample = packet.getData();
                    if (aac) {
                        // In the ADTS header the lowest bit of the second byte is
                        // protection_absent: 1 means no CRC and 7 bytes, 0 means 9 bytes. slice
                        // makes the sample start at the raw frame.
                        sample.position(sample.position() + ((sample.get(sample.position() + 1) & 1) == 1 ? 7 : 9));
                        sample = sample.slice();
                    }
                    maxSize = Math.max(maxSize, sample.remaining());
                    // Times go from the track's timescale to microseconds, e.g. pts 45000 at
                    // timescale 90000 gives 500000. AAC frames are all marked key, so each one is
                    // a sync sample.
                    packets.add(Packet.createPacket(sample, packet.pts * 1_000_000L / packet.timescale,
                            1_000_000, packet.duration * 1_000_000L / packet.timescale, packet.frameNo,
                            aac ? Packet.FrameType.KEY : packet.frameType, null));
                }
                MediaFormat format;
                if (aac) {
                    format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                            meta.getAudioCodecMeta().getSampleRate(), meta.getAudioCodecMeta().getChannelCount());
                    // The AAC format carries a csd-0 built from the track's sample rate and
                    // channel count by HostAacEncoder.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(HostAacEncoder.audioSpecificConfig(
                            meta.getAudioCodecMeta().getSampleRate(), meta.getAudioCodecMeta().getChannelCount())));
                } else {
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                            meta.getVideoCodecMeta().getSize().getWidth(), meta.getVideoCodecMeta().getSize().getHeight());
                }
                // The demuxer's duration is in seconds; KEY_DURATION is in microseconds.
                format.setLong(MediaFormat.KEY_DURATION, (long) (meta.getTotalDuration() * 1_000_000L));
                // The largest sample, so a buffer of this size can hold any sample of the track.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
                formats.add(format);
                samples.add(packets);
            }
        }
    }

    @Implementation
    protected int getTrackCount() {
        return formats.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return formats.get(index);
    }

    @Implementation
    protected void selectTrack(int index) {
        // Selecting a track replaces any earlier selection and rewinds to its first sample.
        selected = index;
        position = 0;
    }

    @Implementation
    protected void unselectTrack(int index) {
        if (selected == index) {
            selected = -1;
        }
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (selected < 0) {
            return;
        }
        // Walks key frames in order. With keys at 0, 1000000 and 2000000 µs and timeUs 1400000,
        // PREVIOUS_SYNC lands on 1000000, NEXT_SYNC on 2000000, and CLOSEST_SYNC on 1000000
        // (600000 away against 400000); at 1600000 CLOSEST_SYNC takes 2000000. With no key at or
        // before the time, sync stays at index 0.
        List<Packet> packets = samples.get(selected);
        int sync = 0;
        for (int i = 0; i < packets.size(); i++) {
            Packet p = packets.get(i);
            if (p.isKeyFrame()) {
                if (p.pts <= timeUs || (mode == MediaExtractor.SEEK_TO_NEXT_SYNC && p.pts >= timeUs)) {
                    sync = i;
                    // An exact hit, or the first key after the time in NEXT_SYNC mode, ends the
                    // search.
                    if (p.pts >= timeUs) {
                        break;
                    }
                } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC
                        && p.pts - timeUs < timeUs - packets.get(sync).pts) {
                    sync = i;
                    break;
                } else {
                    break;
                }
            }
        }
        // position is a packet index into the selected track's list, not a time.
        position = sync;
    }

    private Packet current() {
        if (selected < 0) {
            return null;
        }
        List<Packet> packets = samples.get(selected);
        return position < packets.size() ? packets.get(position) : null;
    }

    @Implementation
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        Packet p = current();
        if (p == null) {
            return -1;
        }
        // A duplicate leaves the stored packet's position untouched, so reading again gives the
        // same bytes.
        ByteBuffer data = p.getData().duplicate();
        byteBuf.clear();
        // The sample goes in at offset, and byteBuf ends with position at offset and limit just
        // past the sample; a buffer too small for it throws on put.
        byteBuf.position(offset);
        byteBuf.put(data);
        byteBuf.flip();
        byteBuf.position(offset);
        return data.limit();
    }

    @Implementation
    protected long getSampleTime() {
        Packet p = current();
        return p == null ? -1 : p.pts;
    }

    @Implementation
    protected int getSampleFlags() {
        Packet p = current();
        return p == null ? -1 : (p.isKeyFrame() ? MediaExtractor.SAMPLE_FLAG_SYNC : 0);
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current() == null ? -1 : selected;
    }

    @Implementation
    protected boolean advance() {
        // At the end, advance returns false without moving; stepping onto the end also returns
        // false.
        if (current() == null) {
            return false;
        }
        position++;
        return current() != null;
    }

    @Implementation
    protected void release() {
        formats.clear();
        samples.clear();
    }

    /**
     * Whether the file is a finished MP4: its boxes end where the file ends and one is the movie box. An MP4
     * still being written has an mdat whose size is still 0 (jcodec's parser would go round it for good).
     */
    static boolean finished(File file) {
        // Walks the top-level boxes by their size headers. Size 1 means a 64-bit size follows the
        // type, and size 0, which reaches to the end of the file as in an mdat still being
        // written, fails the size < 8 check. For example, ftyp 32 + mdat 1000 + moov 500 in a
        // 1532-byte file passes.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            boolean movie = false;
            long position = 0;
            while (position + 8 <= in.length()) {
                in.seek(position);
                long size = in.readInt() & 0xFFFFFFFFL;
                // Each box's type is checked, so a moov anywhere among the top-level boxes counts.
                movie |= in.readInt() == 0x6D6F6F76; // moov
                size = size == 1 ? in.readLong() : size;
                if (size < 8) {
                    return false;
                }
                position += size;
            }
            return movie && position == in.length();
        } catch (IOException e) {
            return false;
        }
    }

    /** Duration in ms of the first video track, -1 if the file holds none (for the retriever). */
    static long durationMs(String path) {
        // Returns -1 for an unfinished file, a demux failure or a file with no video track.
        if (!finished(new File(path))) {
            return -1;
        }
        try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(path))) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                if (track.getMeta().getVideoCodecMeta() != null) {
                    // Total duration comes in seconds, converted here to whole milliseconds.
                    return (long) (track.getMeta().getTotalDuration() * 1000);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }
}

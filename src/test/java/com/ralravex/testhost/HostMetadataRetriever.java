/*
 * Answers duration and frame queries for two kinds of source. setDataSource(String) only checks
 * and keeps an MP4 path, while setDataSource(Context, Uri) reads a WAV resource's header at once
 * and keeps its duration as a string. extractMetadata answers only the duration key, and
 * _getFrameAtTime decodes a frame with jcodec, both relying on HostMp4Extractor to refuse files
 * still being written. release and close clear only the path.
 */
package com.ralravex.testhost;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The host's metadata reader: the duration of an MP4 file read from its header, and a frame of its
 * video decoded for real (jcodec's H.264 decoder), the key frame at or before the time asked for
 * (Robolectric's retriever only returns what a test registered beforehand); the duration of a PCM WAV
 * raw resource (android.resource://package/id, the program's sounds) from its RIFF header.
 */
@Implements(MediaMetadataRetriever.class)
public class HostMetadataRetriever {
    private String path;
    private String wavDuration;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null || !new java.io.File(path).isFile()) {
            throw new IllegalArgumentException("file not found: " + path);
        }
        this.path = path;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        try (InputStream in = context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))) {
            DataInputStream wav = new DataInputStream(in);
            // Skips the 12-byte RIFF header (RIFF, size, WAVE) to reach the first chunk.
            byte[] header = new byte[12];
            wav.readFully(header);
            long byteRate = 0;
            while (true) {
                byte[] id = new byte[4];
                wav.readFully(id);
                // WAV sizes are little-endian while readInt reads big-endian, hence the byte swap;
                // the mask keeps the size unsigned.
                long size = Integer.reverseBytes(wav.readInt()) & 0xFFFFFFFFL;
                String chunk = new String(id, StandardCharsets.US_ASCII);
                if (chunk.equals("data")) {
                    // Duration in ms is data bytes times 1000 over byte rate, e.g. 88200 bytes at
                    // 44100 bytes/s gives 2000. A data chunk before any fmt chunk leaves byteRate
                    // 0, and the division error ends in the IllegalArgumentException below.
                    wavDuration = String.valueOf(size * 1000 / byteRate);
                    return;
                }
                // Chunk bodies are padded to an even length, so an odd size reads one byte more.
                byte[] body = new byte[(int) (size + (size & 1))];
                wav.readFully(body);
                if (chunk.equals("fmt ")) {
                    // The byte rate sits at offset 8 of the fmt body, after the format tag,
                    // channel count and sample rate.
                    byteRate = ByteBuffer.wrap(body, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("no PCM WAV resource: " + uri, e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        // A WAV duration wins when a WAV source has also been set.
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && wavDuration != null) {
            return wavDuration;
        }
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && path != null) {
            long duration = HostMp4Extractor.durationMs(path);
            return duration < 0 ? null : String.valueOf(duration);
        }
        return null;
    }

    @Implementation
    protected Bitmap _getFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                     MediaMetadataRetriever.BitmapParams params) {
        // A file still being written returns null before jcodec can be pointed at it.
        if (path == null || !HostMp4Extractor.finished(new File(path))) {
            return null;
        }
        try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(path))) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            // A time of 0 or less takes the first frame without seeking.
            if (timeUs > 0) {
                grab.seekToSecondSloppy(timeUs / 1_000_000.0);
            }
            Picture frame = grab.getNativeFrame();
            if (frame == null) {
                return null;
            }
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
            int w = frame.getCroppedWidth();
            int h = frame.getCroppedHeight();
            int[] argb = new int[w * h];
            byte[] data = rgb.getPlaneData(0);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // jcodec's RGB plane holds 3 bytes a pixel, rows as wide as the uncropped
                    // picture, so only the cropped area is read.
                    int i = (y * rgb.getWidth() + x) * 3;
                    // jcodec keeps samples as signed bytes, value - 128.
                    argb[y * w + x] = 0xFF000000 | ((data[i] + 128) << 16) | ((data[i + 1] + 128) << 8) | (data[i + 2] + 128);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
            // Scales only when both requested dimensions are positive.
            return dstWidth > 0 && dstHeight > 0 ? Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true) : bitmap;
        } catch (Exception e) {
            // Any read or decode failure gives no bitmap rather than an exception.
            return null;
        }
    }

    @Implementation
    protected void release() {
        path = null;
    }

    @Implementation
    protected void close() {
        path = null;
    }
}

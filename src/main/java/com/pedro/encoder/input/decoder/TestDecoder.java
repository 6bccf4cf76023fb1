/*
 * Decodes the AVC video track of a file with a MediaCodec decoder held in a shared field.
 * initDecoder must run first: it creates, configures and starts the codec from the format of the
 * first track matching the given mime. decodeFile then feeds samples from its own extractor and
 * drains output until end of stream. releaseDecoder stops and frees the codec.
 */
package com.pedro.encoder.input.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TestDecoder {

  private MediaCodec mediaCodec;

  public void initDecoder(String path, String mime) throws IOException {
    mediaCodec = MediaCodec.createDecoderByType(mime);
    MediaFormat format = getMediaFormat(path, mime);
    mediaCodec.configure(format, null, null, 0);
    mediaCodec.start();
  }

  public void decodeFile(String path) throws IOException {
    MediaExtractor mediaExtractor = new MediaExtractor();
    try {
    mediaExtractor.setDataSource(path);
    mediaExtractor.selectTrack(getTrackIndex(mediaExtractor, "video/avc"));
    ByteBuffer inputBuffer = ByteBuffer.allocate(0);
    int size = 0;
    boolean endOfStream = false;
    boolean stopDecoder = false;
    long presentationTimeUs = 0;
    while (!stopDecoder) {
      if (!endOfStream) {
        // A timeout of -1 blocks until an input buffer is free.
        int index = mediaCodec.dequeueInputBuffer(-1);
        if (index >= 0) {
          inputBuffer = mediaCodec.getInputBuffer(index);
          size = mediaExtractor.readSampleData(inputBuffer, 0);
          // A negative size means no samples remain, so an empty buffer flagged end-of-stream is
          // queued and no more input is requested.
          if (size < 0) {
            mediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            endOfStream = true;
          } else {
            presentationTimeUs = mediaExtractor.getSampleTime();
            mediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
            // The time is read before queueing, so each sample carries its own time.
            mediaExtractor.advance();
          }
        }
      }

      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // A zero timeout polls output without waiting, so input and output alternate; negative
      // indices are skipped.
      int index = mediaCodec.dequeueOutputBuffer(info, (long) 0);
      if (index >= 0) {
        ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index);
        mediaCodec.releaseOutputBuffer(index, true);

        // The loop ends only when the end-of-stream flag comes out of the output side, after
        // queued frames have drained.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          stopDecoder = true;
        }
      }
    }

    } finally {
      mediaExtractor.release();
    }
  }

  public void releaseDecoder() {
    // Setting the field to null afterward makes a second call do nothing.
    if (mediaCodec != null) {
      mediaCodec.stop();
      mediaCodec.release();
      mediaCodec = null;
    }
  }

  public static MediaFormat getMediaFormat(String videoFile, String mime) throws IOException {

    // A separate extractor is used only to read the track format, and is released in finally even
    // if reading fails.
    MediaExtractor mediaExtractor = new MediaExtractor();
    try {
      mediaExtractor.setDataSource(videoFile);
      MediaFormat mediaFormat =
          mediaExtractor.getTrackFormat(getTrackIndex(mediaExtractor, mime));
      return mediaFormat;
    } finally {
      mediaExtractor.release();
    }
  }

  /**
   * Returns the first track whose mime starts with trackFilter; tracks without a mime are skipped,
   * and -1 means no match.
   */
  public static int getTrackIndex(MediaExtractor mediaExtractor, String trackFilter) {
    int numTracks = mediaExtractor.getTrackCount();
    for (int i = 0; i < numTracks; i++) {
      MediaFormat format = mediaExtractor.getTrackFormat(i);
      String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime != null) {
        if (mime.startsWith(trackFilter)) {
          return i;
        }
      }
    }
    return -1;
  }
}

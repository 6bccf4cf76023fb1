package com.ralravex.testhost;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's microphone and AAC encoder. The host has no microphone, so {@link Microphone} (AudioRecord)
 * records silence, in real time: a read returns when the audio it asks for has been recorded; its
 * smallest buffer is one period of 1024 frames. Behind MediaCodec "audio/mp4a-latm" (mono AAC LC), each
 * 1024 samples of input become one AAC frame that has no spectral data, which is how AAC codes silence;
 * samples that aren't silent are refused, as this encoder can code nothing else. The output format carries
 * the AudioSpecificConfig (csd-0) of the configured rate and channel, as a device encoder reports it.
 */
public final class HostAacEncoder implements ShadowMediaCodec.CodecConfig.Codec {
    private static final int FRAME = 1024;
    /** A mono raw_data_block: SCE, global gain 140, long window, max_sfb 0, no tools, END. */
    private static final byte[] SILENT_FRAME = {0x01, 0x18, 0x20, 0x07};
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private int pending;

    /** Registers the encoder; call before the program creates its codec. */
    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64 * 1024, 1024, new HostAacEncoder()));
    }

    /** AAC LC AudioSpecificConfig: object type 2, the rate's index, the channel configuration. */
    static byte[] audioSpecificConfig(int sampleRate, int channels) {
        int index = 0;
        while (index < RATES.length - 1 && RATES[index] != sampleRate) {
            index++;
        }
        int asc = (2 << 11) | (index << 7) | (channels << 3);
        return new byte[]{(byte) (asc >> 8), (byte) asc};
    }

    /** After the codec's start: an AAC encoder's output format, with its csd-0, to the codec's callback. */
    static void reportFormat(MediaCodec codec, MediaFormat configured) {
        if (configured == null || !MediaFormat.MIMETYPE_AUDIO_AAC.equals(configured.getString(MediaFormat.KEY_MIME))) {
            return;
        }
        Map<String, Object> format = new HashMap<>(ReflectionHelpers.<Map<String, Object>>callInstanceMethod(configured, "getMap"));
        format.put("csd-0", ByteBuffer.wrap(audioSpecificConfig(configured.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                configured.getInteger(MediaFormat.KEY_CHANNEL_COUNT))));
        ReflectionHelpers.callInstanceMethod(MediaCodec.class, codec, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(int.class, 1), // EVENT_CALLBACK
                ReflectionHelpers.ClassParameter.from(int.class, 4), // CB_OUTPUT_FORMAT_CHANGE
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(Object.class, format));
    }

    @Override
    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
        if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 1) {
            throw new IllegalArgumentException("the host's AAC encoder codes mono only");
        }
        pending = 0;
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        while (in.remaining() >= 2) {
            if (in.getShort() != 0) {
                throw new IllegalStateException("the host's AAC encoder codes silence only");
            }
            pending++;
        }
        if (pending >= FRAME) {
            pending -= FRAME;
            out.put(SILENT_FRAME);
        }
    }

    /** The host's microphone: AudioRecord reading silence in real time. */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @RealObject
        private AudioRecord record;
        private long startNs;
        private long bytesRead;
        private int bytesPerSecond;

        @Implementation
        protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
            return FRAME * channelCount * 2;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2;
            startNs = System.nanoTime();
            bytesRead = 0;
            return 0;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
            bytesRead += sizeInBytes;
            long due = startNs + bytesRead * 1_000_000_000L / bytesPerSecond;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return sizeInBytes;
        }
    }
}

/*
 * Keeps one video encoder per tag and parameter set, creating it on the first request and
 * returning the same instance afterwards. getH264Encoder finds the per-tag map and then the
 * encoder, each through a double-checked step under the class lock, so concurrent callers end up
 * with a single instance.
 */
package com.ralravex.camera.encoder;

import com.ralravex.camera.encoder.video.H264Encoder;
import com.ralravex.camera.encoder.video.Nv12Encoder;
import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.watermark.Watermark;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class EncoderManager {
    private final ConcurrentHashMap<String, ConcurrentHashMap<EncoderParams, BaseEncoder>>
            encoderHashMap = new ConcurrentHashMap<>();

    private EncoderManager() {
    }

    public static EncoderManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    public ConcurrentHashMap<EncoderParams, BaseEncoder> getH264Encoder(String tag) {
        return this.encoderHashMap.get(tag);
    }

    /**
     * The watermark list is used only when an encoder is created; later calls with equal params
     * return the existing encoder. Because EncoderParams.equals ignores aac, params that differ
     * only in aac share an encoder. The cast to T is unchecked, so a caller that asks for the
     * wrong subtype gets a ClassCastException at the call site.
     */
    public <T extends BaseEncoder> T getH264Encoder(String tag, EncoderParams encoderParams,
                                                    List<Triple<Integer, Integer, Watermark>> watermarkList) {
        ConcurrentHashMap<EncoderParams, BaseEncoder> baseEncoders = this.encoderHashMap.get(tag);
        if (baseEncoders == null) {
            synchronized (EncoderManager.class) {
                baseEncoders = this.encoderHashMap.get(tag);
                if (baseEncoders == null) {
                    baseEncoders = new ConcurrentHashMap<>();
                    this.encoderHashMap.put(tag, baseEncoders);
                }
            }
        }

        T encoder = (T) baseEncoders.get(encoderParams);
        if (encoder == null) {
            synchronized (EncoderManager.class) {
                encoder = (T) baseEncoders.get(encoderParams);
                if (encoder == null) {
                    if (encoderParams.justNv12) {
                        encoder = (T) new Nv12Encoder(tag, encoderParams);
                    } else {
                        encoder = (T) new H264Encoder(tag, encoderParams, watermarkList);
                    }

                    baseEncoders.put(encoderParams, encoder);
                }
            }
        }
        return encoder;
    }

    private static class SingleHolder {
        private static final EncoderManager INSTANCE = new EncoderManager();
    }
}

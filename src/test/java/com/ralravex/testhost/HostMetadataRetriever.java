package com.ralravex.testhost;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's metadata reader for tests: the duration of an MP4 file read from its header
 * (Robolectric's retriever only returns what a test registered beforehand).
 */
@Implements(MediaMetadataRetriever.class)
public class HostMetadataRetriever {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null || !new java.io.File(path).isFile()) {
            throw new IllegalArgumentException("file not found: " + path);
        }
        this.path = path;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && path != null) {
            long duration = HostMp4Extractor.durationMs(path);
            return duration < 0 ? null : String.valueOf(duration);
        }
        return null;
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

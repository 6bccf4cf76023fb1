// Stand-in for libyuv-android's FilterMode (io.github.crow-misia.libyuv): the served AAR's JNI
// libraries are built for Android only and cannot load on the JVM host. NONE is point sampling;
// the other modes sample bilinearly here.
package io.github.crow_misia.libyuv;

public enum FilterMode {
    NONE(0), LINEAR(1), BILINEAR(2), BOX(3);

    public final int mode;

    FilterMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}

// Stand-in for libyuv-android's RotateMode (io.github.crow-misia.libyuv): the served AAR's JNI
// libraries are built for Android only and cannot load on the JVM host.
package io.github.crow_misia.libyuv;

public enum RotateMode {
    ROTATE_0(0), ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

    public final int degrees;

    RotateMode(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }
}

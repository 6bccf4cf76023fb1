package com.ralravex.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's front camera on the host: camera "0" is present in the platform's CameraManager, and while
 * the program's capture session repeats a request, it delivers frames at the rate the request asks for
 * (its target fps range) to each ImageReader that is a target of the request ({@link HostImageReader}),
 * at that reader's size: a plain picture, dark grey (Y 40, neutral colour) with a lighter bar moving
 * across it, drawn by row copies into reused buffers, so that frames cost little. (The interior camera is
 * one the program finds through its detect line, /sys/class/cam_detect/pr2000, which the host lacks.)
 */
public final class HostCameras {
    /** Y of the background and of the moving bar; chroma is neutral (128). */
    private static final int GREY = 40;
    private static final int BAR = 100;
    private static final Set<String> INSTALLED = ConcurrentHashMap.newKeySet();

    private HostCameras() {
    }

    /** Puts the front camera into the platform's CameraManager; call before the program looks for it. */
    public static void install(Context context) {
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        INSTALLED.add("0");
    }

    /** Writes frame number n of the picture, NV12 of w x h, into frame. */
    static void draw(byte[] frame, int w, int h, long n) {
        int ySize = w * h;
        if ((frame[ySize] & 0xFF) != 128) {
            Arrays.fill(frame, ySize, frame.length, (byte) 128);
        }
        int bar = Math.max(8, w / 30);
        int x = (int) (n * 8 % w);
        byte[] row = new byte[w];
        Arrays.fill(row, (byte) GREY);
        Arrays.fill(row, x, Math.min(w, x + bar), (byte) BAR);
        for (int y = 0; y < h; y++) {
            System.arraycopy(row, 0, frame, y * w, w);
        }
    }

    /** A stream of frames at a rate, on a thread of its own, until stopped. */
    private abstract static class Stream implements Runnable {
        private volatile boolean running = true;
        private final long periodNs;
        long frame;

        Stream(int fps, String name) {
            periodNs = 1_000_000_000L / Math.max(1, fps);
            Thread thread = new Thread(this, name);
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            running = false;
        }

        @Override
        public void run() {
            long next = System.nanoTime();
            while (running) {
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                next = Math.max(next + periodNs, System.nanoTime() - periodNs);
                if (running) {
                    deliver(System.nanoTime());
                    frame++;
                }
            }
        }

        abstract void deliver(long timestampNs);
    }

    /** A camera2 capture session: its repeating request streams frames into the request's targets. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;
        private Stream stream;

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) throws android.hardware.camera2.CameraAccessException {
            int sequence = super.setRepeatingRequest(request, callback, handler);
            String id = session.getDevice().getId();
            if (INSTALLED.contains(id)) {
                Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
                ImageReader[] readers = request.getTargets().stream().map(HostImageReader::readerOf)
                        .filter(r -> r != null).toArray(ImageReader[]::new);
                synchronized (this) {
                    stopStream();
                    stream = new Stream(fps == null ? 30 : fps.getUpper(), "host-camera-" + id) {
                        @Override
                        void deliver(long timestampNs) {
                            for (ImageReader reader : readers) {
                                long n = frame;
                                HostImageReader.queueFrame(reader, timestampNs,
                                        f -> draw(f, reader.getWidth(), reader.getHeight(), n));
                            }
                        }
                    };
                }
            }
            return sequence;
        }

        @Implementation
        protected synchronized void stopRepeating() {
            stopStream();
        }

        @Override
        @Implementation
        protected void close() {
            synchronized (this) {
                stopStream();
            }
            super.close();
        }

        private void stopStream() {
            if (stream != null) {
                stream.stop();
                stream = null;
            }
        }
    }
}

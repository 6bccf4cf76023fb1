package com.ralravex.testhost;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * The host's image queue behind ImageReader (the platform's is native): a camera ({@link HostCameras})
 * writing to the reader's Surface queues a YUV 4:2:0 frame, the reader's listener hears of it as on the
 * device, and acquireNextImage hands it out with the device's plane layout: Y with pixel stride 1, U and V
 * interleaved (pixel stride 2, NV12 order). At most maxImages frames are held at once; a frame that finds
 * no free buffer is dropped, as the device's queue drops it.
 */
@Implements(ImageReader.class)
public class HostImageReader {
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;
    private static final Map<Surface, ImageReader> SURFACES = new WeakHashMap<>();

    @RealObject
    private ImageReader reader;
    private WeakReference<ImageReader> self;
    private final ArrayDeque<Frame> free = new ArrayDeque<>();
    private final ArrayDeque<Frame> queued = new ArrayDeque<>();
    private final Map<Image, Frame> acquired = new HashMap<>();
    private int frames;

    private static final class Frame {
        final byte[] nv12;
        long timestampNs;

        Frame(int size) {
            nv12 = new byte[size];
        }
    }

    /** The reader whose Surface this is, null for another Surface (a preview texture, a codec). */
    public static ImageReader readerOf(Surface surface) {
        synchronized (SURFACES) {
            return SURFACES.get(surface);
        }
    }

    /**
     * A camera's frame to the reader behind the surface: fill gets the frame's NV12 bytes to write.
     * Returns false when the reader holds no free buffer (the frame is dropped).
     */
    public static boolean queueFrame(ImageReader reader, long timestampNs, Consumer<byte[]> fill) {
        HostImageReader host = Shadow.extract(reader);
        Frame frame;
        synchronized (host) {
            frame = host.free.poll();
            if (frame == null && host.frames < reader.getMaxImages() + 1) {
                host.frames++;
                frame = new Frame(reader.getWidth() * reader.getHeight() * 3 / 2);
            }
            if (frame == null) {
                return false;
            }
        }
        fill.accept(frame.nv12);
        frame.timestampNs = timestampNs;
        synchronized (host) {
            host.queued.add(frame);
        }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(Object.class, host.self));
        return true;
    }

    @Implementation
    protected void nativeInit(Object weakSelf, int w, int h, int maxImgs, long consumerUsage,
                              int hardwareBufferFormat, int dataSpace) {
        self = new WeakReference<>(reader);
    }

    @Implementation
    protected Surface nativeGetSurface() {
        Surface surface = new Surface();
        synchronized (SURFACES) {
            SURFACES.put(surface, reader);
        }
        return surface;
    }

    @Implementation
    protected synchronized int nativeImageSetup(Image image) {
        if (acquired.size() >= reader.getMaxImages()) {
            return ACQUIRE_MAX_IMAGES;
        }
        Frame frame = queued.poll();
        if (frame == null) {
            return ACQUIRE_NO_BUFS;
        }
        acquired.put(image, frame);
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestampNs);
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected synchronized void nativeReleaseImage(Image image) {
        Frame frame = acquired.remove(image);
        if (frame != null) {
            free.add(frame);
        }
    }

    @Implementation
    protected synchronized void nativeClose() {
        queued.clear();
        free.clear();
        synchronized (SURFACES) {
            SURFACES.values().remove(reader);
        }
    }

    private synchronized Frame frameOf(Image image) {
        return acquired.get(image);
    }

    /** The planes of an image the reader handed out, over its frame's bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class SurfaceImage {
        @RealObject
        private Image image;

        private ImageReader reader() {
            return ReflectionHelpers.getField(image, "this$0");
        }

        @Implementation
        protected Object[] nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws Exception {
            ImageReader reader = reader();
            HostImageReader host = Shadow.extract(reader);
            byte[] nv12 = host.frameOf(image).nv12;
            int w = reader.getWidth();
            int ySize = w * reader.getHeight();
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object[] planes = (Object[]) java.lang.reflect.Array.newInstance(planeClass, 3);
            planes[0] = plane.newInstance(image, w, 1, ByteBuffer.wrap(nv12, 0, ySize).slice());
            planes[1] = plane.newInstance(image, w, 2, ByteBuffer.wrap(nv12, ySize, ySize / 2 - 1).slice());
            planes[2] = plane.newInstance(image, w, 2, ByteBuffer.wrap(nv12, ySize + 1, ySize / 2 - 1).slice());
            return planes;
        }

        @Implementation
        protected int nativeGetWidth() {
            return reader().getWidth();
        }

        @Implementation
        protected int nativeGetHeight() {
            return reader().getHeight();
        }

        @Implementation
        protected int nativeGetFormat(int readerFormat) {
            return readerFormat;
        }
    }
}

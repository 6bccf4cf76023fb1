/*
 * Takes still pictures for one camera. Each capture's result callbacks and the ImageReader's image
 * callback run on the request handler thread and meet in mTakePicture, keyed by timestamp;
 * whichever of the two arrives second saves the picture. onCaptureStarted registers a 4-second
 * timeout per capture, which reports an error and drops any parked image if the pair never
 * completes. JPEG frames are written as they are. YUV frames are converted to NV12, then
 * optionally scaled, flipped and watermarked, and finally compressed to JPEG by the static
 * saveYuv, which other callers can also use.
 */
package com.ralravex.camera.request;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.camera.utils.CallbackUtils;
import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.utils.Utils;
import com.ralravex.camera.utils.YUVUtils;
import com.ralravex.camera.watermark.Watermark;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import io.github.crow_misia.libyuv.AbgrBuffer;
import io.github.crow_misia.libyuv.FilterMode;
import io.github.crow_misia.libyuv.Nv12Buffer;
import io.github.crow_misia.libyuv.RotateMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class ImageRequest extends BaseRequest<ImageRequest.TakePictureParams> implements ImageReader.OnImageAvailableListener {
    private static final String TAG = "ImageRequest";
    /**
     * Serves as both the reader's maxImages and mTakePicture's initial capacity. Images parked
     * while they wait for their capture result count toward this limit, and acquireNextImage
     * throws once the limit is reached.
     */
    public static final int MAX_IMAGES = 10;

    private final int width;
    private final int height;
    private final int format;
    private ImageReader imageReader;

    /**
     * Maps a sensor timestamp to (image, params). One side stays null until the other callback
     * arrives, and the entry is removed once the capture is saved, fails or times out.
     */
    public ArrayMap<Long, Pair<Image, ImageRequest.TakePictureParams>> mTakePicture = new ArrayMap<>(MAX_IMAGES);
    /**
     * An entry exists from onCaptureStarted until the capture is saved, fails or times out.
     * onSaveFailed uses its presence to decide whether to report an error.
     */
    public ArrayMap<Long, Pair<ImageRequest.TakePictureParams, Runnable>> mTakePictureTimeout = new ArrayMap<>();

    public ImageRequest(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
        if (format == ImageFormat.YUV_420_888) {
            // NV12 needs width*height*3/2 bytes, e.g. 1920*1080*3/2 = 3,110,400. JPEG requests
            // leave the pool null.
            byteBufferPool = new ByteBufferPool(width * height * 3 / 2, true);
        }
    }

    @Override
    public Surface prepareSurface() {
        imageReader = ImageReader.newInstance(width, height, format, MAX_IMAGES);
        // Image callbacks run on the same handler thread as the capture callbacks, so both maps
        // are updated from one thread.
        imageReader.setOnImageAvailableListener(this, getHandler());
        return imageReader.getSurface();
    }

    @Override
    public CaptureRequest.Builder prepareRequestBuilder(CameraDevice cameraDevice) {
        CaptureRequest.Builder builder = null;
        try {
            builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        } catch (Exception e) {
            LoggerUtil.e("0C", getLogTag(), "prepareRequestBuilder " + LoggerUtil.getStackTraceString(e));
        }
        return builder;
    }

    @Override
    public void startRequest(CameraCaptureSession session, CaptureRequest.Builder builder, TakePictureParams params) {
        if (params == null) return;

        try {
            session.capture(builder.build(), new CallbackUtils.SessionCaptureCallbackForPhoto() {
                // Stays zero until onCaptureStarted runs; onCaptureFailed uses it to tell whether
                // a timeout was registered.
                private long captureTimestamp;

                @Override
                public String getTag() {
                    return getLogTag();
                }

                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                    captureTimestamp = timestamp;
                    Runnable task = ImageRequest.this.timeout(timestamp);
                    mTakePictureTimeout.put(timestamp, new Pair<TakePictureParams, Runnable>(params, task));
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    if (captureTimestamp != 0) {
                        removeTimeout(captureTimestamp);
                        discardImage(captureTimestamp);
                    }
                    // Sent even when the capture never started, so a capture that fails before
                    // starting still gets an error.
                    params.onError(TakePictureParams.ERROR_CAPTURE_FAILED, getCameraId());
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // For the same frame the image timestamp equals SENSOR_TIMESTAMP, which lets
                    // the two callbacks find each other.
                    long sensorTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                    LoggerUtil.i("0C", getLogTag(), "onCaptureCompleted: " + sensorTimestamp);
                    Pair<Image, ImageRequest.TakePictureParams> pair = mTakePicture.get(sensorTimestamp);
                    if (pair == null || pair.first == null) {//onImageAvailable未回调
                        // Parks the params with no image until onImageAvailable saves them.
                        mTakePicture.put(sensorTimestamp, new Pair(null, params));
                    } else {//onImageAvailable先回调
                        try {
                            // If save throws before removeTimeout, ERROR_SAVE is reported here
                            // for this capture.
                            save(pair.first, params);
                        } catch (Exception e) {
                            onSaveFailed(sensorTimestamp, pair.first, params, e);
                        }
                    }
                }
            }, getHandler());
        } catch (Throwable throwable) {
            // Covers exceptions thrown synchronously by build or capture, which are reported the
            // same way as a failed capture.
            LoggerUtil.e("0C", getLogTag(), "startRequest " + LoggerUtil.getStackTraceString(throwable));
            params.onError(TakePictureParams.ERROR_CAPTURE_FAILED, getCameraId());
        }
    }

    /**
     * Removes a parked entry and closes its image if one was held, which frees a reader slot. Does
     * nothing for an unknown timestamp.
     */
    private void discardImage(long timestamp) {
        Pair<Image, TakePictureParams> pair = mTakePicture.remove(timestamp);
        if (pair != null && pair.first != null) pair.first.close();
    }

    /**
     * A throw that happens after removeTimeout leaves no timeout entry, so this path sends nothing
     * more; callback may already have reported to params. The image is closed in both cases.
     */
    private void onSaveFailed(long timestamp, Image image, TakePictureParams params, Exception e) {
        LoggerUtil.e("0C", getLogTag(), "save " + LoggerUtil.getStackTraceString(e));
        discardImage(timestamp);
        image.close();
        if (mTakePictureTimeout.containsKey(timestamp)) {
            removeTimeout(timestamp);
            params.onError(TakePictureParams.ERROR_SAVE, getCameraId());
        }
    }

    private void removeTimeout(long timestamp) {
        Pair<TakePictureParams, Runnable> pair = mTakePictureTimeout.remove(timestamp);
        // Cancels the pending timer so it cannot also report an error after the capture has
        // resolved.
        if (pair != null && pair.second != null) getHandler().removeCallbacks(pair.second);
    }

    /**
     * Posts a task that runs after 4000 ms. It removes the capture's timeout entry, closes any
     * parked image and reports ERROR_CAPTURE_TIMEOUT. If save or a failure got there first, the
     * task was cancelled or finds no entry and reports nothing.
     */
    private Runnable timeout(long timestamp) {
        Runnable task = () -> {
            Pair<TakePictureParams, Runnable> pair = mTakePictureTimeout.remove(timestamp);
            discardImage(timestamp);
            if (pair != null && pair.first != null) {
                LoggerUtil.w("0C", getLogTag(), "timeout, timestamp=" + timestamp);
                pair.first.onError(TakePictureParams.ERROR_CAPTURE_TIMEOUT, getCameraId());
            }
        };
        getHandler().postDelayed(task, 4000);
        return task;
    }

    private void save(Image image, TakePictureParams params) {
        boolean result = false;
        // Any other reader format leaves result false, which callback reports as ERROR_SAVE.
        if (format == ImageFormat.JPEG) {//jpeg
            result = saveJpeg(image, params.outFile);
        } else if (format == ImageFormat.YUV_420_888) {
            result = saveYuv(image, params);
        }

        // Read before close, because an Image cannot be used after it is closed; the value keys
        // both maps.
        final long timestamp = image.getTimestamp();
        // The timer is cancelled before the result is reported, so the capture gets only one
        // outcome.
        removeTimeout(timestamp);
        image.close();
        callback(getCameraId(), getLogTag(), params, result, timestamp);

        mTakePicture.remove(timestamp);
        LoggerUtil.i("0C", getLogTag(), "remaining size=" + mTakePicture.size());
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) {
            LoggerUtil.e("0C", getLogTag(), "onImageAvailable: image is null");
            return;
        }

        long timestamp = image.getTimestamp();
        LoggerUtil.i("0C", getLogTag(), "onImageAvailable: " + timestamp);

        Pair<Image, ImageRequest.TakePictureParams> pair = mTakePicture.get(timestamp);
        if (pair == null || pair.second == null) {//onCaptureCompleted未回调
            // Keeps the image open until onCaptureCompleted supplies params, and it holds a reader
            // slot until then.
            mTakePicture.put(timestamp, new Pair(image, null));
        } else {//onCaptureCompleted先回调
            try {
                save(image, pair.second);
            } catch (Exception e) {
                onSaveFailed(timestamp, image, pair.second, e);
            }
        }
    }

    /**
     * Closes the reader and every parked image and cancels pending timers, so captures still in
     * flight get no timeout error. Then super.release quits the handler.
     */
    @Override
    public void release() {
        if (imageReader != null) {
            imageReader.close();
        }
        if (mTakePicture != null) {
            int count = mTakePicture.size();
            if (count != 0) {
                LoggerUtil.i("0C", getLogTag(), "release: size=" + count);
                for (Pair<Image, TakePictureParams> pair : mTakePicture.values()) {
                    if (pair == null || pair.first == null) continue;
                    pair.first.close();
                }
                mTakePicture.clear();
            }
            mTakePicture = null;
        }
        if (mTakePictureTimeout != null) {
            for (Pair<TakePictureParams, Runnable> pair : mTakePictureTimeout.values()) {
                if (pair == null || pair.second == null) continue;
                // Must run before super.release, which sets to null the handler these timers were
                // posted to.
                getHandler().removeCallbacks(pair.second);
            }
            mTakePictureTimeout = null;
        }
        super.release();
    }

    @Override
    public String getLogTag() {
        return TAG + Utils.getCameraIdForLog(getCameraId()) + width + "*" + height;
    }

    @Override
    public boolean stopRequest(CameraCaptureSession session, TakePictureParams params) {
        // A single capture has nothing to stop, so this only reports success.
        return true;
    }

    /**
     * Copies data into a temporary native NV12 buffer, scales it and returns the result as a new
     * array. Both buffers are closed before returning, including a dst that was passed in. data
     * must fit in width*height*3/2 bytes.
     */
    public static byte[] scale(byte[] data, int width, int height, int newWidth, int newHeight, Nv12Buffer dst) {
        Nv12Buffer nv12Buffer = Nv12Buffer.Factory.allocate(width, height);
        nv12Buffer.asBuffer().put(data);
        Nv12Buffer newNv12Buffer = scale(nv12Buffer, width, height, newWidth, newHeight, dst);
        nv12Buffer.close();
        byte[] scalData = newNv12Buffer.asByteArray();
        newNv12Buffer.close();
        return scalData;
    }

    /**
     * FilterMode.NONE is libyuv point sampling. A given dst is filled and returned, so its size
     * sets the output size; otherwise a newWidth x newHeight buffer is allocated, and the caller
     * must close it.
     */
    public static Nv12Buffer scale(Nv12Buffer src, int width, int height, int newWidth, int newHeight, Nv12Buffer dst) {
        if (dst == null) {
            dst = Nv12Buffer.Factory.allocate(newWidth, newHeight);
        }
        src.scale(dst, FilterMode.NONE);
        return dst;
    }

    /**
     * Packs the image planes into an NV12 pool item and passes its bytes to the static saveYuv
     * with this camera id, so the flip step can apply. Then it returns the item to the pool.
     */
    private boolean saveYuv(Image image, TakePictureParams params) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        ByteBufferPool.ByteBufferItem byteBufferItem = YUVUtils.yuv420ToNV12(image, System.nanoTime(), byteBufferPool);
        boolean result = ImageRequest.saveYuv(byteBufferItem.data, w, h, getLogTag(), params, getCameraId());
        byteBufferItem.forceRelease();
        return result;
    }

    /**
     * A JPEG image arrives as one plane holding the encoded file, so its bytes are written
     * unchanged. Only IOException becomes false; other exceptions reach onSaveFailed.
     */
    private boolean saveJpeg(Image image, File file) {
        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
        byte[] byteArray = new byte[byteBuffer.remaining()];
        byteBuffer.get(byteArray);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(byteArray);
            return true;
        } catch (IOException e) {
            LoggerUtil.e("0C", getLogTag(), "saveJpeg " + LoggerUtil.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Turns a save result into the params callbacks: success reports outFile, failure reports
     * ERROR_SAVE, and both pass the given camera id.
     */
    public static void callback(String cameraId, String logTag, TakePictureParams params, boolean result, long timestamp) {
        if (result) {
            params.onPictureTaken(params.outFile, cameraId);
            LoggerUtil.i("0C", logTag, "save successful, path=" + params.outFile.getAbsolutePath() + ", timestamp=" + timestamp);
        } else {
            params.onError(TakePictureParams.ERROR_SAVE, cameraId);
            LoggerUtil.i("0C", logTag, "save error, path=" + params.outFile.getAbsolutePath() + ", timestamp=" + timestamp);
        }
    }

    public static boolean saveYuv(byte[] yuv, int width, int height, String logTag, TakePictureParams params) {
        // A null camera id skips the flip step.
        return saveYuv(yuv, width, height, logTag, params, null);
    }

    /**
     * Synchronized on the class, so saves from every instance run one at a time. The NV12 data
     * goes through optional downscaling, a 180-degree flip and watermarking, then is converted to
     * ABGR and compressed to JPEG at quality 90. Each intermediate native buffer is closed as soon
     * as it is replaced.
     */
    public static synchronized boolean saveYuv(byte[] yuv, int width, int height, String logTag, TakePictureParams params, String cameraId) {
        final File outFile = params.outFile;
        FileUtils.createOrExistsDir(outFile.getParentFile());
        int destWidth = width, destHeight = height;

        Nv12Buffer nv12Buffer = Nv12Buffer.Factory.allocate(destWidth, destHeight);
        nv12Buffer.asBuffer().put(yuv);

        // The dimensions are divided and truncated: scale 3 on 1920x1080 gives 640x360, and scale
        // 1.5 gives 1280x720. Scale 1 skips this step.
        if (params.scale > 1.0F) {//压缩尺寸；
            LoggerUtil.e("0C", logTag, "saveYuv scale=" + params.scale);
            destWidth = ((int) (destWidth / params.scale));
            destHeight = ((int) (destHeight / params.scale));
            Nv12Buffer destNv12Buffer = scale(nv12Buffer, width, height, destWidth, destHeight, null);
            nv12Buffer.close();
            nv12Buffer = destNv12Buffer;
        }
        if (cameraId != null && CameraIntegrationManager.INSTANCE.isFlipFrame(cameraId)) {
            LoggerUtil.e("0C", logTag, "flip image");
            // A 180-degree rotation keeps the size, so the buffer uses the current destination
            // dimensions.
            Nv12Buffer destNv12Buffer = Nv12Buffer.Factory.allocate(destWidth, destHeight);
            nv12Buffer.rotate(destNv12Buffer, RotateMode.ROTATE_180);
            nv12Buffer.close();
            nv12Buffer = destNv12Buffer;
        }
        if (!CollectionUtils.isEmpty(params.watermarks)) {
            // Watermarks are drawn on a heap copy, which is then written back; clear() resets the
            // position so put overwrites from the start.
            final byte[] buffer = nv12Buffer.asByteArray();
            YUVUtils.nv12_21_WaterMaker(buffer, destWidth, destHeight, params.watermarks);
            final ByteBuffer byteBuffer = nv12Buffer.asBuffer();
            byteBuffer.clear();
            byteBuffer.put(buffer);
        }

        boolean result = false;
        AbgrBuffer abgrBuffer = AbgrBuffer.Factory.allocate(destWidth, destHeight);
        nv12Buffer.convertTo(abgrBuffer);
        nv12Buffer.close();
        Bitmap bitmap = abgrBuffer.asBitmap();
        // The finally block frees the ABGR buffer and the bitmap on every return path.
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {//保存失败
                LoggerUtil.e("0C", logTag, "saveYuv compress error, path=" + outFile.getAbsolutePath());
                return false;
            }
            result = true;
        } catch (Exception e) {
            LoggerUtil.e("0C", logTag, "saveYuv, path=" + outFile.getAbsolutePath() + "\n" + LoggerUtil.getStackTraceString(e));
            return false;
        } finally {
            abgrBuffer.close();
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Holds one capture's output file, downscale factor and watermark list, plus the callbacks
     * that receive either the result or one of the negative error codes.
     */
    public static abstract class TakePictureParams extends BaseParams {
        public final static int ERROR_SAVE = -200;
        public final static int ERROR_CAPTURE_FAILED = -300;
        public final static int ERROR_CAPTURE_TIMEOUT = -400;
        public final File outFile;
        public float scale;
        public final List<Triple<Integer, Integer, Watermark>> watermarks;

        public TakePictureParams(File outFile, float scale, List<Triple<Integer, Integer, Watermark>> watermarks) {
            // Scale is a divisor, so values below 1, which would enlarge the image, are rejected;
            // 1 keeps the original size.
            if (scale < 1F) throw new RuntimeException("scale must be >= 1");
            this.outFile = outFile;
            this.scale = scale;
            this.watermarks = watermarks;
        }

        @Override
        public String toString() {
            return "{outFile=" + (outFile == null ? "null" : outFile.getName()) + ",scale=" + scale + '}';
        }

        public abstract void onPictureTaken(File file, String cameraId);

        public abstract void onError(int code, String cameraId);
    }
}

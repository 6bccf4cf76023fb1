/*
 * Converts Android YUV_420_888 camera images into packed byte layouts (NV12, NV21, I420, YV12),
 * some of them written into arrays taken from a ByteBufferPool. It also stamps watermarks into
 * I420 or NV12/NV21 frames. Watermark pixels come from each Watermark's cached WatermarkData: NV12
 * bytes plus a per-pixel alpha grid, where 0 lets the watermark fully cover the frame and 255
 * leaves the frame unchanged. The pool-item overload uses the item's hasApplyWatermark flag so one
 * frame is stamped at most once through it.
 */
package com.ralravex.camera.utils;

import android.media.Image;
import android.util.Log;

import com.ralravex.camera.CameraIntegrationManager;
import com.ralravex.camera.watermark.Watermark;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class YUVUtils {
    private static final String TAG = "YUVUtils";

    /**
     * Uses the Image when both inputs are given. Otherwise the raw bytes are copied into a pooled
     * item at offset 0, and that item's array must hold data.length bytes or System.arraycopy
     * throws.
     */
    public static ByteBufferPool.ByteBufferItem handleData(Image image, byte[] data, long size, ByteBufferPool byteBufferPool) {
        if (image != null) {
            return yuv420ToNV12(image, size, byteBufferPool);
        } else {
            if (data == null) {
                throw new RuntimeException("image or data must not null");
            }
            ByteBufferPool.ByteBufferItem byteBufferItem = byteBufferPool.obtain(size);
            System.arraycopy(data, 0, byteBufferItem.data, 0, data.length);
            byteBufferItem.offset = 0;
            byteBufferItem.length = data.length;
            return byteBufferItem;
        }
    }

    /**
     * 图像格式YUV_420_888 -> NV12
     */
    public static ByteBufferPool.ByteBufferItem yuv420ToNV12(Image image, long size, ByteBufferPool byteBufferPool) {
        // Exceptions below are logged and swallowed, and the item is returned in either case.
        ByteBufferPool.ByteBufferItem bufferItem = byteBufferPool.obtain(size);
        try {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer yBuffer = planes[0].getBuffer();
            ByteBuffer uBuffer = planes[1].getBuffer();

            // Both plane buffers are copied whole with bulk gets, not stepped by pixel stride. The
            // result is NV12 only when plane 1's buffer already holds interleaved U and V bytes.
            int ylen = yBuffer.remaining();
            int uvLen = uBuffer.remaining();
            // The length is luma bytes plus chroma bytes plus one. A mismatch with the pooled
            // array size is only logged; if the array is too short, the bulk get below throws and
            // the catch handles it.
            int length = ylen + uvLen + 1;
            byte[] bytes = bufferItem.data;
            bufferItem.offset = 0;
            bufferItem.length = length;

            if (length != bytes.length) {
                LoggerUtil.e("0C", TAG, "yuv420ToNV12 error, y=" + ylen + ", u=" + uvLen + ", length=" + bytes.length);
            }

            yBuffer.get(bytes, 0, ylen);
            uBuffer.get(bytes, ylen, uvLen);
        } catch (Exception e) {
            LoggerUtil.e("0C", TAG, "yuv420ToNV12 error=" + LoggerUtil.getStackTraceString(e) + "\nstack=" + com.ralravex.dashcam.common.utils.Utils.getStackTrace());
        }
        return bufferItem;
    }

    /**
     * 图像格式YUV_420_888 -> NV21
     */
    public static byte[] yuv420ToNV21(Image image) {
        // Uses the same whole-buffer copy as the NV12 path but reads plane 2. The array is one
        // byte longer than the copied data, so its last byte stays zero.
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int ylen = yBuffer.remaining();
        int uvLen = vBuffer.remaining();
        byte[] bytes = new byte[ylen + uvLen + 1];
        yBuffer.get(bytes, 0, ylen);
        vBuffer.get(bytes, ylen, uvLen);
        return bytes;
    }

    /**
     * 图像格式YUV_420_888 -> I420(YU12)  y和完整u和完整v都是分立在一起
     */
    public static byte[] yuv420ToYU12(Image image) {
        // The output is width*height luma bytes followed by two quarter-size chroma planes; for
        // example, 640x480 gives 307200 + 76800 + 76800 = 460800 bytes.
        byte[] retData = new byte[image.getWidth() * image.getHeight() * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        //Y是属于全采样，即每个像素都有Y
        Image.Plane plane0 = planes[0];
        Log.i(TAG, "yuv420ToI420:000 row=" + plane0.getRowStride() + ", pixel=" + plane0.getPixelStride());
        ByteBuffer buffer0 = plane0.getBuffer();
        int size = image.getWidth() * image.getHeight();
        // Luma is read as one contiguous block of width*height bytes, so rows are taken as packed.
        // The logged row stride shows whether they are.
        buffer0.get(retData, 0, size);

        //U是属于4:2:0采样，每四个点中取一个点
        Image.Plane plane1 = planes[1];
        Log.i(TAG, "yuv420ToI420:111 row=" + plane1.getRowStride() + ", pixel=" + plane1.getPixelStride());
        ByteBuffer buffer1 = plane1.getBuffer();
        int pixelStride1 = plane1.getPixelStride();
        int i = 0;
        // Absolute get(i) leaves the buffer position unchanged, so remaining() stays fixed while i
        // steps by the pixel stride. With stride 2 and 7 remaining bytes, indices 0, 2, 4 and 6
        // are taken, giving 4 samples.
        while (i < buffer1.remaining()) {
            retData[size++] = buffer1.get(i);
            i += pixelStride1;
        }

        //V是属于4:2:0采样，每四个点中取一个点
        Image.Plane plane2 = planes[2];
        Log.i(TAG, "yuv420ToI420:222 row=" + plane2.getRowStride() + ", pixel=" + plane2.getPixelStride());
        ByteBuffer buffer2 = plane2.getBuffer();
        int pixelStride2 = plane2.getPixelStride();
        i = 0;

        while (i < buffer2.remaining()) {
            retData[size++] = buffer2.get(i);
            i += pixelStride2;
        }
        return retData;
    }

    /**
     * 图像格式YUV_420_888 -> YV12
     */
    public static ByteBufferPool.ByteBufferItem yuv420ToYV12(Image image, long size, ByteBufferPool byteBufferPool) {
        // Samples the same way as yuv420ToYU12 but writes into a pooled array, with the V plane
        // placed before the U plane.
        ByteBufferPool.ByteBufferItem byteBufferItem = byteBufferPool.obtain(size);
        byte[] retData = byteBufferItem.data;

        Image.Plane[] planes = image.getPlanes();
        //Y是属于全采样，即每个像素都有Y
        Image.Plane plane0 = planes[0];
        ByteBuffer buffer0 = plane0.getBuffer();
        int index = image.getWidth() * image.getHeight();
        buffer0.get(retData, 0, index);

        //V是属于4:2:0采样，每四个点中取一个点，V是第3个Plane
        Image.Plane plane2 = planes[2];
        ByteBuffer buffer2 = plane2.getBuffer();
        int pixelStride2 = plane2.getPixelStride();
        int i = 0;
        while (i < buffer2.remaining()) {
            retData[index++] = buffer2.get(i);
            i += pixelStride2;
        }

        //U是属于4:2:0采样，每四个点中取一个点，U是第2个Plane
        Image.Plane plane1 = planes[1];
        ByteBuffer buffer1 = plane1.getBuffer();
        int pixelStride1 = plane1.getPixelStride();
        i = 0;
        while (i < buffer1.remaining()) {
            retData[index++] = buffer1.get(i);
            i += pixelStride1;
        }
        return byteBufferItem;
    }

    public static void save(byte[] bytes, String name) {
        // Writes name.yuv into the first external media directory, replacing any existing file.
        // I/O errors are printed and not rethrown.
        File file = new File(CameraIntegrationManager.INSTANCE.getContext().getExternalMediaDirs()[0], name + ".yuv");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将水印图像根据矩形坐标应用到画布上
     * @param dst 画布
     * @param width 画布宽
     * @param height 画布高
     * @param bpArr 水印图像数据
     * @param bpWidth 水印图像宽
     * @param bpHeight 水印图像高
     * @param startX 画布开始X
     * @param startY 画布开始Y
     */
    public static void i420WaterMaker(byte[] dst, int width, int height, byte[] bpArr, int bpWidth, int bpHeight, int startX, int startY) {
        // In planar I420, U starts at sizeY and V at sizeY + sizeU. For a 1280x720 frame, U begins
        // at 921600 and V at 1152000.
        int sizeY = width * height;
        int sizeU = sizeY / 4;
        int waterMarkerSizeY = bpWidth * bpHeight;
        int waterMarkerSizeU = waterMarkerSizeY / 4;
        //Y水印应用
        for (int i = 0; i < bpHeight; i++) {
            // Rows are copied straight over the frame with no alpha blending, so the watermark
            // replaces the pixels it covers.
            System.arraycopy(bpArr, i * bpWidth, dst, (i + startY) * width + startX, bpWidth);
        }
        //U水印应用
        int startYU = startX / 2;
        int startYV = startY / 2;
        int bpHeightU = bpHeight / 2;
        int bpWidthU = bpWidth / 2;
        int widthU = width / 2;
        for (int j = 0; j < bpHeightU; j++) {
            System.arraycopy(bpArr, waterMarkerSizeY + j * bpWidthU, dst, sizeY + (j + startYV) * widthU + startYU, bpWidthU);
        }
        //V水印应用
        for (int j = 0; j < bpHeightU; j++) {
            System.arraycopy(bpArr, waterMarkerSizeY + waterMarkerSizeU + j * bpWidthU, dst, sizeY + sizeU + (j + startYV) * widthU + startYU, bpWidthU);
        }
    }

    public static void nv12_21_WaterMaker(byte[] dst, int width, int height, List<Triple<Integer, Integer, Watermark>> watermarkList) {
        nv12_21_WaterMaker(null, dst, width, height, watermarkList);
    }

    public static void nv12_21_WaterMaker(ByteBufferPool.ByteBufferItem bufferItem, byte[] dst, int width, int height, List<Triple<Integer, Integer, Watermark>> watermarkList) {
        // With a pool item, every call after the first for that item returns at once. With a null
        // item there is no guard, and each call blends again.
        if (bufferItem != null) {
            if (bufferItem.hasApplyWatermark) {
                return;
            }
            bufferItem.hasApplyWatermark = true;
        }
        // Each Triple gives the x and y origin in frame pixels and the watermark. Later entries
        // are drawn over earlier ones.
        for (Triple<Integer, Integer, Watermark> watermark : watermarkList) {
            nv12_21_WaterMaker(bufferItem, dst, width, height, watermark.first, watermark.second, watermark.third);
        }
    }

    /**
     * Blends one watermark into a frame whose interleaved chroma rows follow the width*height luma
     * block, each row width bytes long. Watermarks with no built NV12 data are skipped.
     */
    private static void nv12_21_WaterMaker(ByteBufferPool.ByteBufferItem bufferItem, byte[] dst, int width, int height, int startX, int startY, Watermark watermark) {
        if (watermark == null) return;
        Watermark.WatermarkData watermarkData = watermark.getWatermarkData();
        if (watermarkData == null || watermarkData.lastNv12Data == null) {
            return;
        }
        byte[] watermarkNv12Data = watermarkData.lastNv12Data;
        int bpWidth = watermarkData.lastWidth;
        int bpHeight = watermarkData.lastHeight;
        int[][] alphaArray = watermarkData.pixelAlphaArr;
        int sizeY = width * height;
        int waterMarkerSizeY = bpWidth * bpHeight;
        //Y水印应用
        for (int i = 0; i < bpHeight; i++) {
            for (int j = 0; j < bpWidth; j++) {
                //水印图像Y色值
                byte waterMarkerY = watermarkNv12Data[i * bpWidth + j];
                int index = (i + startY) * width + startX + j;
                if (index >= dst.length) {
                    continue;
                }
                // When alpha is missing it stays 0, which draws the watermark pixel fully opaque.
                int alpha = 0;
                if (alphaArray != null && i < alphaArray.length && j < alphaArray[i].length) {
                    alpha = alphaArray[i][j];
                } else {
                    LoggerUtil.e("0C", TAG, "Y ArrayIndexOutOfBounds=" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
                }
                //水印图像Y与背景图像Y混合
                int mergeY = ((255 - alpha) * Byte.toUnsignedInt(waterMarkerY) + Byte.toUnsignedInt(dst[index]) * alpha) / 255;
                // Worked blend: alpha 0 gives the watermark value and alpha 255 keeps the frame
                // value. With alpha 51, watermark 200 and frame 100, the result is (204*200 +
                // 51*100)/255 = 180.
                dst[index] = (byte) mergeY;
            }
        }
        //UV水印应用
        int startYY = startY / 2;
        int bpHeightUV = bpHeight / 2;
        for (int i = 0; i < bpHeightUV; i++) {
            for (int j = 0; j < bpWidth; j++) {
                //水印图像UV在源数组index
                int index0 = i * bpWidth + waterMarkerSizeY + j;
                if (index0 >= watermarkNv12Data.length) {
                    LoggerUtil.e("0C", TAG, "UV1 ArrayIndexOutOfBounds=" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
                    continue;
                }
                byte waterMarkerUV = watermarkNv12Data[index0];
                //UV在目标数组index
                int index = (i + startYY) * width + sizeY + startX + j;
                if (index >= dst.length) {
                    continue;
                }
                int alpha = 0;
                if (alphaArray != null) {
                    // Each chroma byte covers a 2x2 pixel block, so its alpha is that block's
                    // mean; for i = 3 and j = 5, rows 6–7 and columns 4–5 are averaged. U and V of
                    // a pair share the block because j is rounded down to even.
                    int i_2 = i * 2;
                    int j_2 = j / 2 * 2;
                    if (i_2 + 1 < alphaArray.length && j_2 + 1 < alphaArray[i].length) {
                        //取 2*2 矩阵alpha平均值
                        alpha = (int) ((alphaArray[i_2][j_2] + alphaArray[i_2][j_2 + 1]
                                + alphaArray[i_2 + 1][j_2] + alphaArray[i_2 + 1][j_2 + 1]) / 4.0);
                    } else {
                        LoggerUtil.e("0C", TAG, "UV2 ArrayIndexOutOfBounds=" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
                    }
                }
                //水印图像UV与背景图像UV混合
                int mergeY = ((255 - alpha) * Byte.toUnsignedInt(waterMarkerUV) + Byte.toUnsignedInt(dst[index]) * alpha) / 255;
                dst[index] = (byte) mergeY;
            }
        }
    }
}

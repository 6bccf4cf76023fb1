/*
 * Resizes and recompresses camera snapshots to preset resolutions and JPEG quality levels, then
 * hands the result to a callback. A static table keyed by camera id and resolution code gives each
 * preset's base quality and size. compress(File) looks up the preset and rescales the file in
 * place when its dimensions differ. It then runs Luban into a shared output directory and deletes
 * the output right after the callback returns. compress(Bitmap) first writes the bitmap to a
 * temporary JPEG in that same directory and blocks until the file-based path reports back, and the
 * directory itself is created or emptied when the class is first loaded.
 */
package com.ralravex.dashcam.device.carrecorder.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.util.Consumer;

import com.ralravex.camera.utils.Triple;
import com.ralravex.dashcam.common.utils.ImageUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class CompressImageUtils {


    private static final String TAG = "CompressUtils";

    /**
     * The outer key is the camera id (0 or 1) and the inner key is the resolution code; camera 1
     * has no code 0, so asking for it makes compress throw.
     */
    private static final ArrayMap<Integer, ArrayMap<Byte, Triple<Byte, Integer, Integer>>> RESOLUTION_MAP = new ArrayMap<>();

    static {
        // Runs once when the class loads, so files left in the output directory by an earlier run
        // are removed before any compression starts.
        File rootFile = getRootFile();

        if (!rootFile.exists()) {
            rootFile.mkdirs();
        } else {
            FileUtils.deleteAllInDir(rootFile);
        }

        /*
         *    <Byte, Triple<Byte, Integer, Integer>>   :  <key, <quality, width, height>>
         * */
        ArrayMap<Byte, Triple<Byte, Integer, Integer>> map1 = new ArrayMap<>();

        ArrayMap<Byte, Triple<Byte, Integer, Integer>> map0 = new ArrayMap<>();
        RESOLUTION_MAP.put(1, map1);
        RESOLUTION_MAP.put(0, map0);

        map0.put((byte) 0, new Triple<>((byte) 15, 1920, 1080));
        map0.put((byte) 1, new Triple<>((byte) 25, 1280, 720));
        map0.put((byte) 2, new Triple<>((byte) 60, 640, 360));
        map0.put((byte) 3, new Triple<>((byte) 60, 320, 180));

        map1.put((byte) 1, new Triple<>((byte) 30, 1280, 720));
        map1.put((byte) 2, new Triple<>((byte) 20, 640, 360));
        map1.put((byte) 3, new Triple<>((byte) 60, 320, 180));
    }

    private static final short MAX_WIDTH = 1920;
    private static final short MAX_HEIGHT = 1080;
    private static final byte MAX_QUALITY = 90;

    /**
     * Shared directory used by the class-load cleanup, by Luban's output and by the temporary
     * files from compress(Bitmap).
     */
    private static File getRootFile() {

        return new File(Utils.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/luban/image/");
    }

    private static final String ALGORITHM = "fast_bilinear";


    /**
     * Builds a command-line argument array: the input path, a scale filter such as scale=640:360
     * for 640 by 360, the scaler flag name, then the output path.
     */
    private static String[] getScaleImageCmd(String oldImagePath, String newImagePath, int newWidth, int newHeight, String algorithm) {
        return new String[]{"-i", oldImagePath, "-vf", "scale=" + newWidth + ":" + newHeight, "-sws_flags", algorithm, newImagePath};
    }

    /**
     * 根据摄像头id，质量和原图地址压缩图片，
     *
     * @param file       图片地址
     * @param cameraId   摄像头id
     * @param resolution 分辨率
     * @param quality    质量
     * @param callback   回调图片地址
     */
    public static void compress(File file,
                                int cameraId,
                                byte resolution,
                                byte quality,
                                Consumer<File> callback) {

        // An unknown camera id throws at once and never reaches the callback.
        ArrayMap<Byte, Triple<Byte, Integer, Integer>> map = RESOLUTION_MAP.get(cameraId);
        if (map == null) {
            throw new RuntimeException("Camera ID 错误，id=" + cameraId);
        }

        Triple<Byte, Integer, Integer> triple = map.get(resolution);

        if (triple == null || triple.first == null || triple.second == null || triple.third == null) {
            throw new RuntimeException("未找到相应的分辨率");
        }
        // The Triple holds quality first, then width and height; quality starts at the preset
        // value, so a quality code outside 0 to 2 leaves it unchanged.
        int targetWidth = triple.second;
        int targetHeight = triple.third;
        int targetQuality = triple.first;

        // 0: 默认质量, 1: 默认与最高质量的中间值, 2: 最高质量
        switch (quality) {
            case 0:
                targetQuality = triple.first;
                break;
            case 1:
                // Halfway between the preset and 90, using integer division: a preset of 15 gives
                // 15 + 75/2 = 15 + 37 = 52, and a preset of 60 gives 75.
                targetQuality = triple.first + (90 - triple.first) / 2;
                break;
            case 2:
                targetQuality = 90;
                break;
            default:
                break;
        }

        LoggerUtil.i("060B", TAG, "start compress, w=" + targetWidth + ", h=" + targetHeight + ", quality=" + targetQuality + ", " + file.getAbsolutePath() + ", " + ((file != null ? file.exists() : false)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only decode reads the image size without allocating pixels, so the full
        // decode below happens only when a rescale is needed.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth != targetWidth || options.outHeight != targetHeight) {
            LoggerUtil.i("060B", TAG, "need scale pic, options.outWidth=" + options.outWidth +
                    ", options.outHeight=" + options.outHeight + ", targetWidth=" + targetWidth +
                    ", targetHeight=" + targetHeight);
            // The rescaled JPEG overwrites the source file, so Luban below always reads the
            // target-sized image; for compress(Bitmap) that source is its temporary file.
            Bitmap mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            Bitmap dstBitmap = ImageUtils.scale(mBitmap, targetWidth, targetHeight, true);
            ImageUtils.save(dstBitmap, file, Bitmap.CompressFormat.JPEG, true);
        }

        // ignoreBy(1) sets Luban's skip threshold to 1 KB, so only files under 1 KB are left as
        // they are; output goes to the shared directory.
        Luban.with(Utils.getApp())
                .load(file)
                .ignoreBy(1)
                .setQuality((byte) targetQuality)
                .setTargetDir(getRootFile().getAbsolutePath())
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        LoggerUtil.i("060B", TAG, "onStart");
                    }

                    @Override
                    public void onSuccess(File file) {
                        LoggerUtil.i("060B", TAG, "onSuccess:" + file.getAbsolutePath());
                        handleFile(file);
                    }

                    // The callback must finish with the file before it returns, because the output
                    // is deleted straight afterwards; on error it receives null instead.
                    private void handleFile(File file) {
                        callback.accept(file);
                        try {
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoggerUtil.e("060B", TAG, "onError:" + Log.getStackTraceString(e));
                        handleFile(null);
                    }
                }).launch();
    }


    /**
     * 将位图保存为临时文件后按指定的分辨率和质量压缩
     *
     * @param bitmap     位图资源
     * @param cameraId   摄像头id
     * @param resolution 分辨率
     * @param quality    质量
     * @param callback   回调图片
     */
    public static void compress(Bitmap bitmap,
                                int cameraId,
                                byte resolution,
                                byte quality,
                                Consumer<File> callback) {
        // A random name keeps concurrent calls from overwriting each other's temporary files in
        // the shared directory.
        File file = new File(getRootFile(), UUID.randomUUID().toString() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Quality 95 keeps the intermediate copy close to the bitmap; the final quality and
            // size come from compress(File).
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)) {
                fos.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.accept(null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The bitmap is recycled in every outcome, so the caller must not use it after this
            // call.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If the file could not be opened, the callback has already received null.
        if (file.exists()) {
            // The latch turns Luban's asynchronous callback into a blocking wait, so this method
            // returns only after the callback has run and the temporary file can be deleted.
            CountDownLatch latch = new CountDownLatch(1);
            compress(file, cameraId, resolution, quality, file1 -> {
                callback.accept(file1);
                latch.countDown();
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // On interruption the flag is restored and the temporary file is left in place, to
                // be cleared when the directory is emptied on a later class load.
                Thread.currentThread().interrupt();
                return;
            }
            file.delete();
        }
    }



}

/*
 * Keeps one Watermark object per distinct watermark description and records, for each frame
 * (camera id plus size), where each one is drawn as (offsetX, offsetY, watermark) triples. add
 * looks up or creates the shared Watermark, appends a triple to the frame's list and starts any
 * new Watermark; remove releases it and prunes its triples from every frame. getWatermarks hands
 * out the live list for a frame, so holders see later changes. init must supply a text view
 * provider before any text watermark is created, and release empties everything and clears that
 * provider.
 */
package com.ralravex.camera.watermark;

import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.watermark.info.BaseWatermarkInfo;
import com.ralravex.camera.watermark.info.FrameInfo;
import com.ralravex.camera.watermark.info.ImageWatermarkInfo;
import com.ralravex.camera.watermark.info.TextWatermarkInfo;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 管理批量添加，移除水印
 */
public class WatermarkManager {

    public static final WatermarkManager INSTANCE = new WatermarkManager();
    private static final String TAG = "WatermarkM";

    /**
     * frame info <width, height> list
     * <add once, query many times>
     */
    private final ArrayMap<FrameInfo, CopyOnWriteArrayList<Triple<Integer, Integer, Watermark>>>
            watermarkMapByFrame = new ArrayMap<>();
    /**
     * 每个水印信息对应的水印对象，仅一份
     */
    private final ArrayMap<BaseWatermarkInfo, Watermark> allWatermark = new ArrayMap<>();

    /**
     * Null until init and again after release; getWatermark dereferences it for every new text
     * watermark.
     */
    private IGetTextViewProvider getTextViewProvider;


    private WatermarkManager() {
    }

    public void init(IGetTextViewProvider getTextViewProvider) {
        LoggerUtil.i("0C01", TAG, "init");
        this.getTextViewProvider = getTextViewProvider;
    }


    /**
     * 添加水印
     * 对于同类型的水印，一次请求，仅添加一次显示
     */
    public synchronized void add(FrameInfo frameInfo, BaseWatermarkInfo watermarkInfo) {
        // Lookup goes through the info's equals, which ignores offsets, so an equal info at
        // another offset reuses the existing Watermark and only gets a new triple.
        Watermark watermark = allWatermark.get(watermarkInfo);
        if (watermark == null) {
            // The new Watermark is stored before its triple is added and started only after, so
            // start runs once per Watermark; the reuse path below never calls it.
            watermark = getWatermark(watermarkInfo);
            allWatermark.put(watermarkInfo, watermark);
            addWatermark(frameInfo, watermarkInfo, watermark);
            LoggerUtil.i("0C01", TAG, "add and start," +
                    "frameInfo=" + frameInfo + "," +
                    "watermarkInfo=" + watermarkInfo + "," +
                    "watermark=" + watermark);
            watermark.start();/*开始记录内容更新*/
            return;
        }

        LoggerUtil.i("0C01", TAG, "add," +
                "frameInfo=" + frameInfo + "," +
                "watermarkInfo=" + watermarkInfo + "," +
                "watermark=" + watermark);
        addWatermark(frameInfo, watermarkInfo, watermark);
    }


    public synchronized void remove(FrameInfo frameInfo, BaseWatermarkInfo watermarkInfo) {
        // Drops the shared Watermark for every frame, and prunes its triples from the list of every
        // frame.
        Watermark watermark = allWatermark.remove(watermarkInfo);
        LoggerUtil.i("0C01", TAG, "remove," +
                "frameInfo=" + frameInfo + "," +
                "watermarkInfo=" + watermarkInfo + "," +
                "watermark=" + watermark);
        if (watermark != null) {/*后台线程，停止记录更新*/
            watermark.release();
            for (CopyOnWriteArrayList<Triple<Integer, Integer, Watermark>> list : watermarkMapByFrame.values()) {/*移除各帧上使用此水印的所有条目*/
                // Iterating a CopyOnWriteArrayList walks a snapshot, so removing from the list
                // inside the loop does not throw; triples match by Watermark identity.
                for (Triple<Integer, Integer, Watermark> triple : list) {
                    if (triple.third == watermark) {
                        list.remove(triple);
                    }
                }
            }
        }
    }

    /**
     * Logs the contents of both maps, one line per entry.
     */
    public void print() {
        for (Map.Entry<BaseWatermarkInfo, Watermark> wi : allWatermark.entrySet()) {
            Log.i("WatermarkManager", "add: " + wi.getKey() + "\n" + wi.getValue());
        }
        for (Map.Entry<FrameInfo, CopyOnWriteArrayList<Triple<Integer, Integer, Watermark>>> wm : watermarkMapByFrame.entrySet()) {
            Log.i("WatermarkManager", "print: " + wm.getKey() + "\n" + wm.getValue());
        }
    }


    /**
     * Skips the append when the frame already holds a triple with the same offsets and the same
     * Watermark instance; the Integer fields unbox for the offset comparison. Example: adding
     * (0,40,W) twice leaves one entry, while (0,80,W) would add a second.
     */
    private void addWatermark(FrameInfo frameInfo, BaseWatermarkInfo watermarkInfo, Watermark watermark) {
        List<Triple<Integer, Integer, Watermark>> watermarkList = getWatermarks(frameInfo);
        for (Triple<Integer, Integer, Watermark> triple : watermarkList) {
            if (triple != null &&
                    triple.first != null && triple.second != null && triple.third != null &&
                    triple.first == watermarkInfo.offsetX &&
                    triple.second == watermarkInfo.offsetY &&
                    triple.third == watermark
            ) {
                return;
            }
        }
        watermarkList.add(new Triple<>(watermarkInfo.offsetX, watermarkInfo.offsetY, watermark));
    }


    /**
     * Releases every Watermark and empties each frame's list in place, keeping the list objects,
     * so lists already returned by getWatermarks become empty. Clearing the provider makes isInit
     * false, and init must run again before a text watermark can be created.
     */
    public synchronized void release() {
        LoggerUtil.i("0C01", TAG, "release");
        for (Watermark w : allWatermark.values()) {
            w.release();
        }
        allWatermark.clear();
        for (Map.Entry<FrameInfo, CopyOnWriteArrayList<Triple<Integer, Integer, Watermark>>> watermarkList : watermarkMapByFrame.entrySet()) {
            watermarkList.getValue().clear();
        }
        getTextViewProvider = null;
    }


    /**
     * Creates and stores an empty list on the first request for a frame, then returns the stored
     * list itself, so later adds and removes show through to callers such as stream params.
     */
    public synchronized List<Triple<Integer, Integer, Watermark>> getWatermarks(FrameInfo frameInfo) {
        CopyOnWriteArrayList<Triple<Integer, Integer, Watermark>> list = watermarkMapByFrame.get(frameInfo);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            watermarkMapByFrame.put(frameInfo, list);
        }
        return list;
    }


    /**
     * Text infos get a TextWatermark built with the provider's result for that info, and image
     * infos decode the file at imagePath; any other subtype throws RuntimeException.
     */
    private Watermark getWatermark(BaseWatermarkInfo watermarkInfo) {
        Watermark watermark;
        if (watermarkInfo instanceof TextWatermarkInfo) {
            TextWatermarkInfo twi = (TextWatermarkInfo) watermarkInfo;
            watermark = new TextWatermark(twi, getTextViewProvider.getTextViewProvider(twi));
        } else if (watermarkInfo instanceof ImageWatermarkInfo) {
            ImageWatermarkInfo iwi = (ImageWatermarkInfo) watermarkInfo;
            watermark = new ImageWatermark((BitmapFactory.decodeFile(iwi.imagePath)));
        } else {
            throw new RuntimeException("错误的类型");
        }
        return watermark;
    }


    /**
     * True once init has set a provider, false before that and after release.
     */
    public boolean isInit() {
        return getTextViewProvider != null;
    }
}

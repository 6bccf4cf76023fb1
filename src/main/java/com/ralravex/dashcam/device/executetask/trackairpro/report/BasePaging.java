/*
 * Splits a tree of binary items into pages that each fit within MAX_REPORT_LENGTH. Children that
 * are themselves pageable are paged first, so their page maps are filled before their bytes are
 * measured. The parent then packs the resulting items in order into pages. Each page is a fresh
 * instance from newInstance with its own map from item to generated bytes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.report;

import androidx.collection.ArrayMap;

import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePaging<T extends IBinary> implements IBinary {
    /**
     * Unpaged children, added by subclass constructors. They are replaced by the child pages when
     * any child was paged.
     */
    private final List<T> srcDataList = new ArrayList<>();
    /**
     * Items and bytes assigned to this page; pagingData resets it before filling.
     */
    private ArrayMap<T, List<Byte>> currDataMap;

    protected BasePaging(ArrayMap<T, List<Byte>> currDataMap) {
        this.currDataMap = currDataMap;
    }

    public List<BasePaging<T>> pagingData(BasePaging<T> source, int reportMinLength) {
        List srcPagingList = new ArrayList<>();
        for (T temp : source.getSrcDataList()) {
            if (temp instanceof BasePaging<?>) {
                BasePaging<T> basePaging = (BasePaging<T>) temp;
                //子项本身也是BasePaging时, 递归分页
                srcPagingList.addAll(basePaging.pagingData(basePaging, reportMinLength));
            }
        }
        // Replaces this object's list, not source's, so callers pass the object itself as source.
        if (!srcPagingList.isEmpty()) {
            srcDataList.clear();
            srcDataList.addAll(srcPagingList);
        }
        BasePaging<T> paging = source;
        List<BasePaging<T>> pagingList = new ArrayList<>();
        pagingList.add(paging);
        paging.currDataMap = new ArrayMap<>();
        List<T> tempSrcDataList = paging.srcDataList;
        // Each page starts with reportMinLength of fixed overhead. For example, with 23 and items
        // of 700, 700 and 100 bytes: 723 and 1423 fit, 1523 does not. The pages therefore hold
        // 700+700 and 100, and the count restarts at 123.
        int currSize = reportMinLength;
        for (int i = 0; i < tempSrcDataList.size(); i++) {
            T temp = tempSrcDataList.get(i);
            List<Byte> byteList = temp.generateData();
            currSize = currSize + byteList.size();
            if (currSize > BaseBinMessage.MAX_REPORT_LENGTH) {
                //当前页数已经存不下该数据
                if (paging.currDataMap.isEmpty()) {
                    //一个完整的data大小比上报长度大,直接上报
                    LoggerUtil.i("0F", getClass().getName(), "pagingData too big");
                    paging.currDataMap.put(temp, byteList);
                    // A following page is opened only if items remain, so no empty trailing page
                    // is produced.
                    if (i != tempSrcDataList.size() - 1) {
                        //新的一页
                        paging = newInstance();
                        pagingList.add(paging);
                    }
                    currSize = reportMinLength;
                } else {
                    //新的一页
                    paging = newInstance();
                    pagingList.add(paging);
                    paging.currDataMap.put(temp, byteList);
                    currSize = reportMinLength + byteList.size();
                }
            } else {
                // Values come back in ArrayMap iteration order, which follows key hash codes
                // rather than put order.
                paging.currDataMap.put(temp, byteList);
            }
        }
        return pagingList;
    }

    protected abstract BasePaging<T> newInstance();

    protected void addSrcData(T data) {
        srcDataList.add(data);
    }

    private List<T> getSrcDataList() {
        return srcDataList;
    }

    public ArrayMap<T, List<Byte>> getCurrDataMap() {
        return currDataMap;
    }
}

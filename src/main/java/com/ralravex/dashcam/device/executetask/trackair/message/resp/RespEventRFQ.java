/*
 * Answers a file-list query by sending one RFQ event per page of at most fifty files. The static
 * send computes the page count and gives each event its page number, the page total and a sublist.
 * encodeParams turns one page into a file count, the page numbers and a comma-separated name-size
 * list, and adds the serial number when the CFG setting asks for it.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.resp;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.ConvertUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageCFG;

import java.io.File;
import java.util.List;

public class RespEventRFQ extends BaseRespMessage {
    public List<File> fileList;
    private static final int PAGE_SIZE = 50;

    //Total number of pages of this query
    private int totalPageCount = 0;
    //Current page number
    private int curPageNumber = 0;

    @Override
    public String[] encodeParams() {
        boolean showRTOSerialNumber = MessageCFG.At.isShowRTOSerialNumber();
        String[] params = new String[showRTOSerialNumber ? 5 : 4];
        //Total number of pages
        params[1] = String.valueOf(totalPageCount);
        //Current page number
        params[2] = String.valueOf(curPageNumber);
        //Number of files, and file details as name-size (unit KB), comma separated
        if (CollectionUtils.isEmpty(fileList)) {
            // An empty page still reports a count of "0" with its page numbers, and slot 3 stays
            // null.
            params[0] = String.valueOf(0);
        } else {
            params[0] = String.valueOf(fileList.size());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fileList.size(); i++) {
                File file = fileList.get(i);
                // Each entry is the file name, a dash and the size, converted with a 1024 unit and
                // rounded to a whole number, e.g. "a.jpg-12".
                sb.append(file.getName()).append("-")
                        .append((int) NumberUtils.round(ConvertUtils.byte2MemorySize(file.length(), 1024), 0));
                if (i != fileList.size() - 1) {
                    sb.append(",");
                }
            }
            params[3] = sb.toString();
        }

        if (showRTOSerialNumber) {
            params[4] = serialNumber;
        }

        return params;
    }

    /**
     * When the picture from the file list query, if the number of over 'PAGE_SIZE' will be segmented
     * Transmission if data need to be split multiple segments, each segment total and page number constant
     */
    public static void send(List<File> fileList, String serialNumber) {
        // A null or empty list still produces exactly one event, with the page total and page
        // number both zero.
        if (CollectionUtils.isEmpty(fileList)) {
            RespEventRFQ event = TrackAirMessageFactory.getEvent("RFQ");
            event.fileList = null;
            event.totalPageCount = 0;
            event.curPageNumber = 0;
            event.serialNumber = serialNumber;
            event.send();
        } else {
            int totalSize = fileList.size();
            int mPageCount;
            // Ceiling division: 100 files give 2 pages, 120 give 3.
            if (totalSize % PAGE_SIZE == 0) {
                mPageCount = totalSize / PAGE_SIZE;
            } else {
                mPageCount = totalSize / PAGE_SIZE + 1;
            }
            int beginIndex = 0;
            int endIndex = 0;
            int mPagesNumber = 1;
            while (mPagesNumber <= mPageCount) {
                RespEventRFQ event = TrackAirMessageFactory.getEvent("RFQ");
                event.totalPageCount = mPageCount;
                event.curPageNumber = mPagesNumber;
                // endIndex grows by at most fifty while totalSize shrinks by the same amount; for
                // 120 files the pages cover 0-50, 50-100 and 100-120.
                endIndex += Math.min(totalSize, PAGE_SIZE);
                // subList returns a view backed by fileList, so that list must not be structurally
                // changed while any page is still in use.
                event.fileList = fileList.subList(beginIndex, endIndex);
                totalSize -= Math.min(totalSize, PAGE_SIZE);
                beginIndex = endIndex;
                event.serialNumber = serialNumber;
                event.send();

                mPagesNumber++;
            }
        }
    }
}

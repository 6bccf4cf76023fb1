/*
 * Encodes a list of media files as a count byte followed by one entry per file. Each entry has 4
 * reserved bytes, a 4-byte file length, a 1-byte name length and the name bytes. The static
 * builders produce this content for callers to pass in as raw content, since the class itself adds
 * no default body. Sources are resolved through MediaFileNameUtils, and a name with no matching
 * file still gets an entry with length zero.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Data_104 extends BaseData {

    public static List<Byte> getContentList(String path) {
        return getContentList(new File(path));
    }

    public static List<Byte> getContentList(File file) {
        return getContentList(Collections.singletonList(file));
    }

    /**
     * Splits the files into chunks of groupSize, each becoming its own content list. Example: 5
     * files with groupSize 2 give chunks of 2, 2 and 1. An empty or null list gives a single
     * content list holding just the count byte 0.
     */
    public static List<List<Byte>> getMultiContentList(List<File> fileList, int groupSize) {
        if (CollectionUtils.isEmpty(fileList)) {
            List<Byte> content = new ArrayList<>();
            content.add((byte) 0);
            return Collections.singletonList(content);
        } else {
            List<List<Byte>> dataList = new ArrayList<>();
            int index = 0;
            while (index < fileList.size()) {
                int end = index + groupSize;
                if (end > fileList.size()) {
                    end = fileList.size();
                }
                dataList.add(getContentList(fileList.subList(index, end)));
                index = end;
            }
            return dataList;
        }
    }

    public static List<Byte> getContentListBySource(boolean isVideo, String source) {
        // An empty or one-character source produces the empty form, a single 0 count byte.
        if (TextUtils.isEmpty(source) || source.length() == 1) {
            return getContentList((List<File>) null);
        } else {
            String path = (isVideo ? MediaFileNameUtils.searchVideoFileByName(source) : MediaFileNameUtils.searchPicFileByName(source));
            if (TextUtils.isEmpty(path)) {
                // When no stored file matches the name, the name is still reported through a
                // virtual entry instead of being dropped.
                return getContentListByVirtualFile(source);
            } else {
                return getContentList(path);
            }
        }
    }

    /**
     * Builds a one-entry list in the same layout as getContentList, with the file length written
     * as all four bytes of 0.
     */
    private static List<Byte> getContentListByVirtualFile(String fileName) {
        List<Byte> contentList = new ArrayList<>();

        contentList.add((byte) 1);

        BaseBinMessage.addReserved(contentList, 4);

        // fileLen
        contentList.add(NumberUtils.getByte(0, 3));
        contentList.add(NumberUtils.getByte(0, 2));
        contentList.add(NumberUtils.getByte(0, 1));
        contentList.add(NumberUtils.getByte(0, 0));

        // getBytes() uses the platform default charset. The name length is stored as one byte, so
        // only its low 8 bits are kept.
        byte[] fileNameBytes = fileName.getBytes();
        contentList.add((byte) fileNameBytes.length);
        for (byte b : fileNameBytes) {
            contentList.add(b);
        }

        return contentList;
    }

    /**
     * The count is a single byte, so only the low 8 bits of fileList.size() are kept. The file
     * length is cast from long to int and written from byte index 3 down to 0. A missing file
     * reports a length of 0 through File.length().
     */
    public static List<Byte> getContentList(List<File> fileList) {
        List<Byte> contentList = new ArrayList<>();

        if (CollectionUtils.isEmpty(fileList)) {
            contentList.add((byte) 0);
        } else {
            contentList.add((byte) fileList.size());
            for (File file : fileList) {
                BaseBinMessage.addReserved(contentList, 4);

                // fileLen
                int fileLen = (int) file.length();
                contentList.add(NumberUtils.getByte(fileLen, 3));
                contentList.add(NumberUtils.getByte(fileLen, 2));
                contentList.add(NumberUtils.getByte(fileLen, 1));
                contentList.add(NumberUtils.getByte(fileLen, 0));

                byte[] fileNameBytes = file.getName().getBytes();
                contentList.add((byte) fileNameBytes.length);
                for (byte b : fileNameBytes) {
                    contentList.add(b);
                }
            }
        }
        return contentList;
    }
}

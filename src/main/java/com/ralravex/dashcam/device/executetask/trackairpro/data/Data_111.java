/*
 * Reports the last trigger id and trigger status recorded by DisManager as a two-byte default
 * body. The static getContentList lets other code build the same two bytes on its own.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.utils.trackair.DisManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class Data_111 extends BaseData {
    @Override
    protected void addDefaultContent(List<Byte> list) {
        list.addAll(getContentList());
    }

    public static List<Byte> getContentList() {
        List<Byte> contentList = new ArrayList<>();

        // Both values are cast to byte, so only their low 8 bits go on the wire. UNKNOWN (255) is
        // sent as 0xFF.
        contentList.add((byte) DisManager.INSTANCE.getLastTriggerId());
        contentList.add((byte) DisManager.INSTANCE.getLastTriggerStatus());

        return contentList;
    }

    /**
     * Status values are kept only at source level. UNKNOWN is an int so that 255 stays positive,
     * while LOW and HIGH are already bytes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
        int UNKNOWN = 255;
        byte LOW = (byte) 0;
        byte HIGH = (byte) 1;
    }
}

/*
 * Builds the video-source payload: one source byte followed by ten reserved bytes.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.data;

import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class Data_160 extends BaseData{
    public static List<Byte> fromVideoSource(String videoSource) {
        List<Byte> bytes = new ArrayList<>();
        // Any string whose length is not exactly 1 yields an empty list; a single non-digit
        // character still reaches Byte.valueOf and throws NumberFormatException.
        if (videoSource.length() != 1)
            return bytes;

        // 视频源(车外/车内)
        bytes.add(Byte.valueOf(videoSource));

        //Reserved
        BaseBinMessage.addReserved(bytes, 10);

        return bytes;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoSource {
        byte FRONT_CAMERA = (byte) 0x00;
        byte INTERIOR_CAMERA = (byte) 0x01;
    }
}

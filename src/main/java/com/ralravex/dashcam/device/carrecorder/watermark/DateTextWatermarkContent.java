/*
 * Supplies watermark text holding the current local date and time, formatted again on every call.
 */
package com.ralravex.dashcam.device.carrecorder.watermark;

import com.ralravex.camera.watermark.content.ITextWatermarkContent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTextWatermarkContent implements ITextWatermarkContent {

    @Override
    public String getContent() {
        // A new formatter is built per call, so no SimpleDateFormat instance (which is not
        // thread-safe) is shared; HH gives 24-hour time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}

/*
 * Source-only byte constants for picture resolution, from 0 for 1920x1080 down to 3 for 320x180.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PictureResolution {
    byte _1920_1080 = 0;
    byte _1280_720 = 1;
    byte _640_360 = 2;
    byte _320_180 = 3;
}

/*
 * Lets a sendable response carry a byte report type. Nested source-only constants for SPD, EPS and
 * FRI use 0 and 1 for their two states: outside or inside, and normal or corner.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IReportType extends IRespSend {
    void setReportType(byte reportType);

    byte getReportType();

    @Retention(RetentionPolicy.SOURCE)
    @interface SPDReportType {

        byte OUTSIDE_THE_PREDEFINED_SPEED_RANGE = 0;
        byte INSIDE_THE_PREDEFINED_SPEED_RANGE = 1;

    }

    @Retention(RetentionPolicy.SOURCE)
    @interface EPSReportType {

        byte OUTSIDE = 0;
        byte INSIDE = 1;

    }

    @Retention(RetentionPolicy.SOURCE)
    @interface FRIReportType {

        byte NORMAL = 0;
        byte CORNER = 1;

    }
}

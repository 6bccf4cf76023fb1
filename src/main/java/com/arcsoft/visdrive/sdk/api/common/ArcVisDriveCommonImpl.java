/*
 * Checks driving-status and image arguments, returning 0 on success or a negative code.
 * setDrivingStatus depends on setHandle having stored a nonzero handle first, while the static
 * isImageDataValid needs no handle.
 */
package com.arcsoft.visdrive.sdk.api.common;

import com.arcsoft.visdrive.sdk.constant.common.ArcImageFormat;
import com.arcsoft.visdrive.sdk.constant.common.ArcTurnSignal;
import com.arcsoft.visdrive.sdk.model.common.ArcDrivingStatus;

import java.nio.ByteBuffer;

public class ArcVisDriveCommonImpl implements ArcVisDriveCommonApi {
    public long handle;

    @Override
    public int setDrivingStatus(ArcDrivingStatus arcDrivingStatus) {
        // The handle check runs before the argument checks, so an unset handle gives -10000 even
        // for null input.
        if (handle == 0L) {
            return -10000;
        }
        if (arcDrivingStatus == null) {
            return -2;
        }
        // Speed must fit 0 to 255 inclusive; 256 or -1 returns -2.
        if (arcDrivingStatus.speed < 0 || arcDrivingStatus.speed > 255) {
            return -2;
        }
        // Only ArcTurnSignal's 0, 1 and 2 pass; a value such as 3 returns -2.
        if (arcDrivingStatus.turnSignal != ArcTurnSignal.TYPE_NONE
                && arcDrivingStatus.turnSignal != ArcTurnSignal.TYPE_LEFT
                && arcDrivingStatus.turnSignal != ArcTurnSignal.TYPE_RIGHT
        ) {
            return -2;
        }
        return 0;
    }

    @Override
    public void setHandle(long handle) {
        this.handle = handle;
    }

    public static int isImageDataValid(int width,
                                       int height,
                                       ByteBuffer byteBuffer,
                                       ArcImageFormat arcImageFormat) {
        if (width < 1 || height < 1
                || width > 9999
                || height > 9999) {
            return -2;
        }

        if (byteBuffer == null || byteBuffer.capacity() == 0) {
            return -2;
        }

        // Width must be a multiple of 4 and height a multiple of 2: 1280x720 passes, while
        // 1282x720 gives -5005. This runs before the format check, so a misaligned frame reports
        // -5005 whatever its format.
        int widthAlignValue = 4;
        int heightAlignValue = 2;
        if (width % widthAlignValue != 0 || height % heightAlignValue != 0) {
            // 图像尺寸未对齐
            return -5005;
        }

        if (arcImageFormat != ArcImageFormat.ARC_IMAGE_FORMAT_NV12
                && arcImageFormat != ArcImageFormat.ARC_IMAGE_FORMAT_NV21
        ) {
            return -2;
        }


        return 0;
    }
}

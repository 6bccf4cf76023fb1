package com.ralravex.camera.encoder.video;

import com.ralravex.camera.encoder.BaseEncoder;
import com.ralravex.camera.encoder.EncoderParams;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.camera.utils.DropFrame;
import com.ralravex.camera.utils.ScaleFrame;
import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.utils.YUVUtils;
import com.ralravex.camera.watermark.Watermark;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.List;

/**
 * An encoder of NV12 camera frames for one camera and one set of EncoderParams. The request asks
 * getDropFrame() whether to skip a frame; the frames passed to encode() are scaled from the
 * camera size (setMaxWidthHeight) to the encoder size and get the watermarks drawn in.
 */
public abstract class BaseVideoEncoder extends BaseEncoder {
    protected final String cameraId;
    private final EncoderParams encoderParams;
    private final List<Triple<Integer, Integer, Watermark>> watermarkList;
    private final DropFrame dropFrame;
    private volatile ScaleFrame scaleFrame;
    private int maxWidth;
    private int maxHeight;

    public BaseVideoEncoder(String name, String cameraId, EncoderParams encoderParams,
                            List<Triple<Integer, Integer, Watermark>> watermarkList) {
        super(name);
        this.cameraId = cameraId;
        this.encoderParams = encoderParams;
        this.watermarkList = watermarkList;
        this.dropFrame = new DropFrame(encoderParams.frameRate, getLogTag());
    }

    public EncoderParams getEncoderParams() {
        return encoderParams;
    }

    public DropFrame getDropFrame() {
        return dropFrame;
    }

    /**
     * The size of the frames the camera delivers. Frames of another size than the encoder's are
     * scaled before encoding.
     */
    public synchronized void setMaxWidthHeight(int maxWidth, int maxHeight) {
        if ((this.maxWidth == maxWidth) && (this.maxHeight == maxHeight)) {
            return;
        }
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        ScaleFrame old = scaleFrame;
        if ((maxWidth == encoderParams.width) && (maxHeight == encoderParams.height)) {
            scaleFrame = null;
        } else {
            LoggerUtil.i("0C", getLogTag(), "scale " + maxWidth + "*" + maxHeight + " to "
                    + encoderParams.width + "*" + encoderParams.height);
            scaleFrame = new ScaleFrame(maxWidth, maxHeight, encoderParams);
        }
        if (old != null) {
            old.release();
        }
    }

    @Override
    public void encode(ByteBufferPool.ByteBufferItem item) {
        if (!isRunning()) {
            super.encode(item);
            return;
        }
        ScaleFrame scale = scaleFrame;
        if (scale != null) {
            // The scaled copy belongs to this encoder alone; the camera frame is handed back.
            item = scale.scale(item, getHashCode());
        }
        List<Triple<Integer, Integer, Watermark>> watermarks = watermarkList;
        if ((watermarks != null) && !watermarks.isEmpty()) {
            YUVUtils.nv12_21_WaterMaker(item, item.data, encoderParams.width, encoderParams.height, watermarks);
        }
        super.encode(item);
    }

    @Override
    public String toString() {
        return getLogTag() + "{" + encoderParams + "}";
    }
}

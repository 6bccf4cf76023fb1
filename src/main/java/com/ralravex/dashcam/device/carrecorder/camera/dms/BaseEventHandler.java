/*
 * Common flow for a detection event that carries a camera frame. handleEvent may play the
 * subclass's voice prompt and notifies DmsStatus. It may rescale the frame to the protocol's
 * configured resolution and draws watermarks on a private copy. It then posts the picture as a
 * CameraMediaEvent and reports the event, both stamped with one timestamp. Subclasses supply only
 * the event type and the prompt.
 */
package com.ralravex.dashcam.device.carrecorder.camera.dms;

import com.ralravex.camera.request.ImageRequest;
import com.ralravex.camera.utils.ByteBufferPool;
import com.ralravex.camera.utils.Triple;
import com.ralravex.camera.utils.YUVUtils;
import com.ralravex.camera.watermark.Watermark;
import com.ralravex.camera.watermark.WatermarkManager;
import com.ralravex.camera.watermark.info.FrameInfo;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.utils.DmsStatus;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.Arrays;
import java.util.List;

public abstract class BaseEventHandler {
  private final String eventId;

  public BaseEventHandler(String eventId) {
    this.eventId = eventId;
  }

  public String getEventId() {
    return eventId;
  }

  /**
   * obj must be a ByteBufferPool.ByteBufferItem whenever watermarks apply, because it is cast
   * without a check.
   */
  public void handleEvent(String cameraId, int width, int height, byte[] picData, Object obj) {
    if (ProtocolControl.get(IProtocolConfig.VOL.class).isTtsDssByEventId(eventId)) {
      this.onTTS();
    }

    DmsStatus.INSTANCE.onEvent(eventId);
    long currentTime = System.currentTimeMillis();

    IProtocolConfig.PPC ppc = ProtocolControl.get(IProtocolConfig.PPC.class);
    byte[] bytes = null;
    if(ppc.isModeEnable()) {
      // Only id "0" counts as the front camera; any other id selects the rear settings.
      boolean isFrontCamera = "0".equals(cameraId);
      float scale = ppc.getScaleByCamera(isFrontCamera);
      int[] size = ppc.getPictureResolutionByCamera(isFrontCamera);
      LoggerUtil.i("11", "Event"+ eventId,"handleEvent, scale=" + scale + ", size=" + Arrays.toString(size));
      // Example: a 1920x1080 frame with a configured 1280x720 is scaled, and width and height are
      // replaced, so watermarks are placed on the smaller frame.
      if(size[0] != width || size[1] != height){
        bytes = ImageRequest.scale(picData, width, height, size[0], size[1], null);
        width = size[0];
        height = size[1];
      }
    }

    // Reached when no scaling ran or it returned null; the copy keeps watermark drawing off the
    // caller's picData.
    if (bytes == null) {
      bytes = new byte[picData.length];
      System.arraycopy(picData, 0, bytes, 0, bytes.length);
    }

    List<Triple<Integer, Integer, Watermark>> watermarks = WatermarkManager.INSTANCE.getWatermarks(
            new FrameInfo(cameraId, width, height));

    if (!CollectionUtils.isEmpty(watermarks)) {
      YUVUtils.nv12_21_WaterMaker(((ByteBufferPool.ByteBufferItem) obj), bytes, width, height, watermarks);
    }
    CameraMediaEvent.postWithPicData(this.getEventType(), currentTime, cameraId, bytes);
    //report event
    ProtocolControl.INSTANCE.REPORT.sendDSS(eventId, currentTime);
  }

  protected abstract int getEventType();

  protected abstract void onTTS();

  public boolean isTriggerEventWhenNotCalibrate() {
    return false;
  }

}

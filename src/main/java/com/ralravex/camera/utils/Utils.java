/*
 * Static helpers for the camera and encoder code. They name pixel formats, image formats and H.264
 * NAL types for logs, write AAC ADTS headers, and copy and format MediaCodec buffer info. They
 * also format capture requests and codec details and wire a TextureView's SurfaceTexture to a
 * preview size. The methods stand alone, with three exceptions: getImageFormat falls back to
 * getPixelFormat, the two preview methods work as a pair, and getH264Type keeps the last type it
 * saw in static state.
 */
package com.ralravex.camera.utils;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;

import androidx.core.util.Consumer;

import com.ralravex.camera.CameraInfo;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.Arrays;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * H.264 nal_unit_type values that getH264Type compares against.
     */
    public static final int NAL_SLICE = 1;
    public static final int NAL_SLICE_DPA = 2;
    public static final int NAL_SLICE_DPB = 3;
    public static final int NAL_SLICE_DPC = 4;
    public static final int NAL_I = 5;
    public static final int NAL_SEI = 6;
    public static final int NAL_SPS = 7;
    public static final int NAL_PPS = 8;
    public static final int NAL_AUD = 9;
    public static final int NAL_FILLER = 12;
    /**
     * Last type seen by getH264Type, shared by all callers on all threads; it is used only to log
     * a run of plain slices once.
     */
    private static int mLastType = -1;

    /**
     * Builds a separate BufferInfo with the same offset, size, timestamp and flags, so later
     * changes to info do not reach the copy.
     */
    public static MediaCodec.BufferInfo copyBufferInfo(MediaCodec.BufferInfo info) {
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        copy.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        return copy;
    }

    /**
     * Writes a 7-byte ADTS header into packet[0..6], with the AAC payload expected to follow.
     * packetLen becomes the 13-bit ADTS frame length, which counts the header too. Its top 2 bits
     * go in byte 3, the middle 8 in byte 4 and the low 3 at the top of byte 5. For packetLen 1000:
     * byte 3 = 64 + 0 = 64, byte 4 = (1000 & 0x7FF) >> 3 = 125, byte 5 = (0 << 5) + 0x1F = 0x1F.
     * Lengths of 8192 or more spill into the other bits of byte 3.
     */
    public static void addADTStoPacket(byte[] packet, int packetLen) {
        // ADTS 头部字节
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte) 0x50;//MPEG-4 AAC LC（低复杂度）
        packet[3] = (byte) (64 + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Maps a pixel-format number to a readable name for logs; any unlisted value yields "unknown "
     * plus the number, e.g. 5 gives "unknown 5".
     */
    public static String getPixelFormat(int pixelFormat) {
        String name;
        switch (pixelFormat) {
            case 0:
                name = "UNKNOWN";
                break;
            case -3:
                name = "TRANSLUCENT";
                break;
            case -2:
                name = "TRANSPARENT";
                break;
            case -1:
                name = "OPAQUE";
                break;
            case 1:
                name = "RGBA_8888";
                break;
            case 2:
                name = "RGBX_8888";
                break;
            case 22:
                name = "RGBA_F16";
                break;
            case 256:
                name = "JPEG";
                break;
            case 3:
                name = "RGB_888";
                break;
            case 4:
                name = "RGB_565";
                break;
            case 6:
                name = "RGBA_5551";
                break;
            case 7:
                name = "RGBA_4444";
                break;
            case 8:
                name = "A_8";
                break;
            case 9:
                name = "L_8";
                break;
            case 10:
                name = "LA_88";
                break;
            case 11:
                name = "RGB_332";
                break;
            case 16:
                name = "YCbCr_422_SP";
                break;
            case 17:
                name = "YCbCr_420_SP";
                break;
            case 20:
                name = "YCbCr_422_I";
                break;
            case 43:
                name = "RGBA_1010102";
                break;
            default:
                name = "unknown " + pixelFormat;
                break;
        }
        return name;
    }

    /**
     * Names an image-format number for logs, checking its own table first and then getPixelFormat.
     * A value in both tables gets this table's name: 16 gives "NV16", not "YCbCr_422_SP". A value
     * listed only in getPixelFormat, such as 1, gives "RGBA_8888".
     */
    public static String getImageFormat(int pixelFormat) {
        String name;
        switch (pixelFormat) {
            case 34:
                name = "PRIVATE";
                break;
            case 35:
                name = "YUV_420_888";
                break;
            case 36:
                name = "RAW_PRIVATE";
                break;
            case 37:
                name = "RAW10";
                break;
            case 38:
                name = "RAW12";
                break;
            case 39:
                name = "YUV_422_888";
                break;
            case 40:
                name = "YUV_444_888";
                break;
            case 41:
                name = "FLEX_RGB_888";
                break;
            case 42:
                name = "FLEX_RGBA_8888";
                break;
            case 256:
                name = "JPEG";
                break;
            case 257:
                name = "DEPTH_POINT_CLOUD";
                break;
            case 1144402265:
                name = "DEPTH16";
                break;
            case 32:
                name = "RAW_SENSOR";
                break;
            case 842094169:
                name = "YV12";
                break;
            case 1768253795:
                name = "DEPTH_JPEG";
                break;
            case 1212500294:
                name = "HEIC";
                break;
            case 538982489:
                name = "Y8";
                break;
            case 4:
                name = "RGB_565";
                break;
            case 20:
                name = "YUY2";
                break;
            case 16:
                name = "NV16";
                break;
            case 17:
                name = "NV21";
                break;
            case 0:
                name = "UNKNOWN";
                break;
            default:
                name = getPixelFormat(pixelFormat);
                break;
        }
        return name;
    }

    /**
     * Takes the NAL header at byte 4, after a four-byte start code, and keeps its low five bits as
     * the type; e.g. 0x65 & 31 = 5 (NAL_I) and 0x67 & 31 = 7 (NAL_SPS). The array must hold at
     * least five bytes.
     */
    public static int getH264Type(byte[] frame) {
        int type = frame[4] & 31;
        if (type == NAL_SLICE) {
            // Plain slices are logged only when the previous call's type differed, so a run of
            // slices logs once; every other type logs on each call.
            if (mLastType != type) {
                Log.i(TAG, "h264: slice");
            }
        } else if (type == NAL_SLICE_DPA) {
            Log.i(TAG, "h264: slice dpa");
        } else if (type == NAL_SLICE_DPB) {
            Log.i(TAG, "h264: slice dpb");
        } else if (type == NAL_SLICE_DPC) {
            Log.i(TAG, "h264: slice dpc");
        } else if (type == NAL_I) {
            Log.i(TAG, "h264: IIII");
        } else if (type == NAL_SEI) {
            Log.i(TAG, "h264: sei");
        } else if (type == NAL_SPS) {
            Log.i(TAG, "h264: sps");
        } else if (type == NAL_PPS) {
            Log.i(TAG, "h264: pps");
        } else if (type == NAL_AUD) {
            Log.i(TAG, "h264: aud");
        } else if (type == NAL_FILLER) {
            Log.i(TAG, "h264: filler");
        } else {
            Log.i(TAG, "h264: other " + type);
        }
        mLastType = type;
        return type;
    }


    public static void preview(TextureView textureView, Size size, Consumer<SurfaceTexture> available) {
        // An already available texture is configured at once; otherwise a listener configures it
        // when it becomes available.
        if (textureView.isAvailable()) {
            LoggerUtil.i("0C", TAG, "surfaceTextureAvailable");
            surfaceTextureAvailable(textureView.getSurfaceTexture(), size, available);
        } else {
            // This replaces any listener the TextureView already had. Size changes are only
            // logged; the buffer size set earlier is not reapplied.
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    LoggerUtil.i("0C", TAG, "onSurfaceTextureAvailable " + width + ", " + height);
                    surfaceTextureAvailable(surfaceTexture, size, available);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                    LoggerUtil.i("0C", TAG, "onSurfaceTextureSizeChanged " + width + ", " + height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    LoggerUtil.i("0C", TAG, "onSurfaceTextureDestroyed");
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });
        }

    }

    private static void surfaceTextureAvailable(SurfaceTexture surfaceTexture, Size size, Consumer<SurfaceTexture> available) {
        // Sets the buffer size before the consumer runs, so whatever it builds from the texture
        // gets the requested size.
        surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        available.accept(surfaceTexture);
    }

    /**
     * Returns the first square size the camera lists for SurfaceTexture output, e.g. 1080 x 1080
     * from [1920 x 1080, 1080 x 1080]. It returns null when the camera lists no sizes and 1200 x
     * 1200 when none is square.
     */
    public static Size getPreviewSize(String cameraId) {
        // 查看支持的预览尺寸
        Size[] previewSizeArray = CameraInfo.getInstance().getOutputSize(cameraId, SurfaceTexture.class);
        if (previewSizeArray == null) {
            return null;
        }
        for (Size previewSize : previewSizeArray) {
            // 设置个不拉伸的预览尺寸,显示正常
            if (previewSize.getHeight() == previewSize.getWidth()) {
                LoggerUtil.i("0C", "Utils", "getOptimalSize: " + previewSize);
                return previewSize;
            }
        }
        return new Size(1200, 1200);
    }

    public static String getCameraIdForLog(String cameraId) {
        // E.g. camera "0" gives "_id=0_".
        return "_id=" + cameraId + "_";
    }

    public static String printRequest(CaptureRequest request) {
        // Starts with the request's own toString, then adds one "key=..., value=..." line per key,
        // skipping keys whose value is null.
        StringBuilder stringBuilder = new StringBuilder("request=" + request);
        for (CaptureRequest.Key<?> key : request.getKeys()) {
            Object value = request.get(key);
            if (value == null) {
                continue;
            }
            stringBuilder.append("key=").append(key).append(", value=").append(value).append("\n");
        }

        return stringBuilder.toString();
    }

    public static String getCodecInfo(MediaCodecInfo codecInfo) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("getSupportedTypes ").append(Arrays.toString(codecInfo.getSupportedTypes())).append("\n");
        // These MediaCodecInfo getters exist only from API 29 (Q), so on older devices the text
        // has just the types, name and encoder flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            stringBuilder.append("getCanonicalName=").append(codecInfo.getCanonicalName()).append("\n");
            stringBuilder.append("isAlias ").append(codecInfo.isAlias()).append("\n");
            stringBuilder.append("isHardwareAccelerated ").append(codecInfo.isHardwareAccelerated()).append("\n");
            stringBuilder.append("isSoftwareOnly ").append(codecInfo.isSoftwareOnly()).append("\n");
            stringBuilder.append("isVendor ").append(codecInfo.isVendor()).append("\n");
        }
        stringBuilder.append("getName ").append(codecInfo.getName()).append("\n");
        stringBuilder.append("isEncoder ").append(codecInfo.isEncoder()).append("\n");

        return stringBuilder.toString();
    }

    public static String getInfo(MediaCodec.BufferInfo info) {
        return "presentationTimeUs=" + info.presentationTimeUs + ", offset=" + info.offset + ", size=" + info.size + ", flags=" + info.flags;
    }
}

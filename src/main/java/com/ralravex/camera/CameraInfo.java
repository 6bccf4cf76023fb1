/*
 * Answers questions about the device's cameras through one shared instance that holds the platform
 * CameraManager, which init must supply before any query. Each method reads CameraCharacteristics
 * or the camera id list. It catches CameraAccessException by printing the stack trace and falling
 * back to a default: null, an empty array, zero, false or an "unknown" string. Facing lookups
 * convert between lens-facing constants, camera ids and readable names.
 */
package com.ralravex.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.Arrays;

/**
 * 主要获取 camera 配置信息
 **/
public class CameraInfo {
    /**
     * Null until init runs; every query uses it, so a query made earlier throws a
     * NullPointerException.
     */
    private CameraManager mManager;

    private CameraInfo() {
    }

    public static CameraInfo getInstance() {
        return SingleHolder.INSTANCE;
    }

    public void init(CameraManager mManager) {
        this.mManager = mManager;
    }

    public String getBackCameraId() {
        return getCameraId(CameraCharacteristics.LENS_FACING_BACK);
    }

    public String getFrontCameraId() {
        return getCameraId(CameraCharacteristics.LENS_FACING_FRONT);
    }

    public CameraCharacteristics getCameraCharacteristics(String id) {
        try {
            return mManager.getCameraCharacteristics(id);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the characteristics cannot be read. Sizes are sorted by width, widest
     * first, and equal widths keep the order the configuration map gave because sorting an object
     * array is stable. Widths 1280, 1920, 640 come back as 1920, 1280, 640.
     */
    public <T> Size[] getOutputSize(String id, Class<T> t) {
        Size[] outputSizes = null;
        try {
            CameraCharacteristics cameraCharacteristics = mManager.getCameraCharacteristics(id);
            StreamConfigurationMap configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            outputSizes = configurationMap.getOutputSizes(t);

            Arrays.sort(outputSizes, (size1, size2) -> {
                if (size1.getWidth() < size2.getWidth()) {
                    return 1;
                } else if (size1.getWidth() > size2.getWidth()) {
                    return -1;
                }
                return 0;
            });
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return outputSizes;
    }

    /**
     * @param facing CameraCharacteristics.LENS_FACING_BACK
     */
    public String getCameraId(int facing) {

        // Returns the first id, in the platform's list order, whose facing matches; cameras
        // without a facing value are skipped. Null comes back when no camera matches or access
        // fails.
        try {
            for (String id : mManager.getCameraIdList()) {
                CameraCharacteristics characteristics = mManager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获得 camera 朝向是哪个
     */
    public String getCameraFacing(String id) {
        Integer facing = null;
        try {
            CameraCharacteristics characteristics = mManager.getCameraCharacteristics(id);
            facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null) {
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    return "front";
                } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return "back";
                } else if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                    return "external";
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Reached when the facing is missing, not recognised or could not be read. A failed read
        // gives "unknown null".
        return "unknown " + facing;
    }

    public String[] getCameraIdList() {
        String[] cameraIdList = null;
        try {
            cameraIdList = mManager.getCameraIdList();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // A failure gives an empty array rather than null.
        return cameraIdList != null ? cameraIdList : new String[]{};
    }

    public int getSensorOrientation(String cameraId) {
        try {
            CameraCharacteristics characteristics = mManager.getCameraCharacteristics(cameraId);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (sensorOrientation != null) {
                return sensorOrientation;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Zero also covers a missing orientation value.
        return 0;
    }

    /**
     * 是否 front 朝向
     */
    public boolean isFacingFront(String cameraId) {
        try {
            CameraCharacteristics characteristics = mManager.getCameraCharacteristics(cameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null) {
                return (facing == CameraCharacteristics.LENS_FACING_FRONT);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // False also covers a missing facing value and access failures, not only cameras that do
        // not face front.
        return false;
    }

    /**
     * The holder class delays creating the instance until getInstance first touches it.
     */
    private static class SingleHolder {
        private static final CameraInfo INSTANCE = new CameraInfo();
    }


}

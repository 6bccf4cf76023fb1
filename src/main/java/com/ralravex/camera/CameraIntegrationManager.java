/*
 * Maps each configured camera id to either the camera2-based or the camera1-based multi-camera
 * manager, and forwards open, close and request calls to that manager. init records the settings
 * for each camera (flip, maximum frame rate, discardFrameWhenOpenedInMs) and initialises each
 * distinct manager once. Later lookups by id read those settings; an unknown id falls back to a
 * default or does nothing. Flip changes are sent to registered listeners, and a newly added
 * listener is given the current flip state of every camera.
 */
package com.ralravex.camera;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import com.ralravex.camera.api1.MultiCamera1Manager;
import com.ralravex.camera.api2.MultiCamera2Manager;
import com.ralravex.camera.request.BaseRequest;
import com.ralravex.camera.request.BaseRequest.BaseParams;
import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * camera2 与 camera1 的集成处理
 **/
public class CameraIntegrationManager extends BaseStateManager<CameraIntegrationManager.OnCameraTypeInfoListener> {
    public static final CameraIntegrationManager INSTANCE = new CameraIntegrationManager();
    private static final String TAG = "CameraIntegration";
    /**
     * Maps camera id to the manager its api2 flag chose; several ids can share one manager.
     */
    private final SimpleArrayMap<String, AbsMultiCameraManager<?>> mCameraMap = new SimpleArrayMap<>();
    /**
     * Settings in init order. A copy-on-write list lets lookups and listener replay iterate over a
     * snapshot while a later init clears and refills it.
     */
    private final CopyOnWriteArrayList<CameraTypeInfo> mCameraTypeInfoMap = new CopyOnWriteArrayList<>();
    private Context mContext;

    private CameraIntegrationManager() {

    }

    /**
     * 初始化总入口
     */
    public final void init(Context context, CameraTypeInfo... cameraTypeInfos) {
        // An empty argument list throws before any state changes, so the previous configuration
        // stays in place. An empty camera id throws partway through the loop instead, after both
        // collections were cleared, leaving them partly filled.
        if (cameraTypeInfos.length == 0) {
            throw new RuntimeException("cameraId$type is empty");
        }
        mContext = context;
        // Both the info list and the routes from an earlier init are cleared.
        mCameraTypeInfoMap.clear();
        mCameraMap.clear();
        // The set makes each distinct manager's init run once per call, even when several ids
        // share that manager.
        HashSet<AbsMultiCameraManager<?>> cameraManagers = new HashSet<>();
        for (CameraTypeInfo cameraTypeInfo : cameraTypeInfos) {
            if (TextUtils.isEmpty(cameraTypeInfo.cameraId)) {
                throw new RuntimeException("cameraId is empty");
            }

            mCameraTypeInfoMap.add(cameraTypeInfo);

            // A repeated camera id is routed to the later entry's manager, but both entries stay
            // in the settings list, where most lookups stop at the first match.
            AbsMultiCameraManager<?> cameraManager = cameraTypeInfo.api2 ? MultiCamera2Manager.getInstance() : MultiCamera1Manager.INSTANCE;
            mCameraMap.put(cameraTypeInfo.cameraId, cameraManager);
            cameraManagers.add(cameraManager);
        }

        for (AbsMultiCameraManager<?> cameraIntegrationManager : cameraManagers) {
            cameraIntegrationManager.init();
        }
    }

    @Override
    protected void onAddListener(OnCameraTypeInfoListener listener) {
        // Gives the new listener the current flip state of every configured camera, so it does not
        // have to query each one.
        for (CameraTypeInfo cameraTypeInfo : mCameraTypeInfoMap) {
            listener.onFlipFrameChanged(cameraTypeInfo.cameraId, cameraTypeInfo.flipFrame);
        }
    }

    public boolean isFlipFrame(String id) {
        for (CameraTypeInfo cameraTypeInfo : mCameraTypeInfoMap) {
            // Returns true if any entry for the id has flipping turned on.
            if (cameraTypeInfo.cameraId.equals(id) && cameraTypeInfo.flipFrame) {
                return true;
            }
        }
        return false;
    }

    public int getMaxFps(String id) {
        for (CameraTypeInfo cameraTypeInfo : mCameraTypeInfoMap) {
            if (cameraTypeInfo.cameraId.equals(id)) {
                return cameraTypeInfo.maxFps;
            }
        }
        // 30 is the default for ids that were not configured.
        return 30;
    }

    public int getDiscardFrameWhenOpenedInMs(String id) {
        for (CameraTypeInfo cameraTypeInfo : mCameraTypeInfoMap) {
            if (cameraTypeInfo.cameraId.equals(id)) {
                return cameraTypeInfo.discardFrameWhenOpenedInMs;
            }
        }
        return 0;
    }

    /**
     * 是否翻转画面
     */
    public void setFlipFrame(String id, boolean flipFrame) {
        // Only the first entry with a matching id is updated and announced; an unknown id changes
        // nothing and notifies no one.
        for (CameraTypeInfo cameraTypeInfo : mCameraTypeInfoMap) {
            if (cameraTypeInfo.cameraId.equals(id)) {
                cameraTypeInfo.flipFrame = flipFrame;

                forEach(c -> {
                    c.onFlipFrameChanged(id, flipFrame);
                });

                return;
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns false both when the id was not configured and when the chosen manager fails to open
     * the camera.
     */
    public boolean openCamera(String id) {
        AbsMultiCameraManager<?> cameraManager = mCameraMap.get(id);
        if (cameraManager != null) {
            boolean open = cameraManager.openCamera(id);
            LoggerUtil.i("0C", TAG, "id" + id + ",open=" + open);
            return open;
        }
        return false;
    }

    public void closeCamera(String id) {
        AbsMultiCameraManager<?> cameraManager = mCameraMap.get(id);

        if (cameraManager != null) {
            cameraManager.closeCamera(id);
        }
    }

    public void addRequest(String id, int requestId, BaseRequest baseRequest) {
        AbsMultiCameraManager<?> cameraManager = mCameraMap.get(id);

        if (cameraManager != null) {
            cameraManager.addRequest(id, requestId, baseRequest);
        }
    }

    public boolean requestReady(String id) {
        AbsMultiCameraManager<?> cameraManager = mCameraMap.get(id);

        if (cameraManager != null) {
            return cameraManager.requestReady(id);
        }
        return false;
    }

    public void startRequest(String id, int requestId, BaseParams baseParams) {
        AbsMultiCameraManager<?> cameraManager = mCameraMap.get(id);

        if (cameraManager != null) {
            cameraManager.startRequest(id, requestId, baseParams);
        }
    }

    public void stopRequest(String id, int requestId, BaseParams baseParams) {
        AbsMultiCameraManager<?> cameraManager = mCameraMap.get(id);

        if (cameraManager != null) {
            cameraManager.stopRequest(id, requestId, baseParams);
        }
    }

    public BaseRequest getRequest(String id, int requestId) {
        AbsMultiCameraManager<?> cameraManager = mCameraMap.get(id);

        if (cameraManager != null) {
            return cameraManager.getRequest(id, requestId);
        }
        return null;
    }

    public interface OnCameraTypeInfoListener {
        void onFlipFrameChanged(String id, boolean flipFrame);
    }

    public static class CameraTypeInfo {
        public final String cameraId;
        /**
         * 是否是 camera2
         */
        public final boolean api2;
        /**
         * 是否翻转画面
         */
        public volatile boolean flipFrame;

        /**
         * Set to 0 by the four-argument constructor.
         */
        public final int discardFrameWhenOpenedInMs;

        public final int maxFps;

        public CameraTypeInfo(String cameraId, boolean api2, boolean flipFrame, int maxFps) {
            this(cameraId, api2, flipFrame, maxFps, 0);
        }

        public CameraTypeInfo(String cameraId, boolean api2, boolean flipFrame, int maxFps, int discardFrameWhenOpenedInMs) {
            this.cameraId = cameraId;
            this.api2 = api2;
            this.flipFrame = flipFrame;
            this.discardFrameWhenOpenedInMs = discardFrameWhenOpenedInMs;
            this.maxFps = maxFps;
        }
    }

    /**
     * Null when the id was not configured or its manager has no device manager for it; the second
     * case is also logged as an error.
     */
    public AbsCameraDeviceManager getCameraDeviceManager(String id) {
        AbsMultiCameraManager<?> cameraManager = mCameraMap.get(id);

        if (cameraManager != null) {
            return cameraManager.getCameraDeviceManager(id);
        }

        return null;
    }
}

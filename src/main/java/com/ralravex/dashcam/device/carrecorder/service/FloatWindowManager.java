/*
 * Shows a full-screen system overlay window built from a layout, and wires its controls to launch
 * test activities, switch GNSS NMEA output, show CPU temperature and start or stop camera preview.
 * Its front and back TextureViews are handed to the shared camera operator. Surface callbacks keep
 * a count of ready surfaces, so waitTextureViewAvailable can block a caller until both exist or 15
 * s pass; losing a surface closes that camera. Ignition-on starts a repeating CPU-info task and
 * ignition-off cancels it. The window is added to the window manager during the first getInstance
 * call.
 */
package com.ralravex.dashcam.device.carrecorder.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralravex.cv200.camera.test.CameraActivity;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.carrecorder.DssEventActivity;
import com.ralravex.dashcam.device.carrecorder.DssTestActivity;
import com.ralravex.dashcam.device.carrecorder.R;
import com.ralravex.dashcam.device.carrecorder.TestActivity;
import com.ralravex.dashcam.device.carrecorder.camera.ICameraOperator;
import com.ralravex.dashcam.device.carrecorder.camera.RalraVexCameraOperator;
import com.ralravex.dashcam.device.carrecorder.camera.TextureListenerImpl;
import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.common.utils.DeviceUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.ToastUtils;
import com.ralravex.dashcam.device.common.utils.logger.Logger;
import com.ralravex.dashcam.device.common.utils.logger.LoggerFactory;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FloatWindowManager {

    protected Logger logger = LoggerFactory.getLogger("03", "FloatWindowManager");
    public WindowManager.LayoutParams wmParams;
    public WindowManager mWindowManager;
    private final Context mContext;
    public RelativeLayout mFloatLayout;

    /**
     * Volatile so that a change made by hideScreen or setFullScreen on one thread is seen by
     * isFullScreen callers on other threads.
     */
    private volatile boolean isFullScreen = false;

    /**
     * Number of surfaces (front and back) that must be ready before waitTextureViewAvailable is
     * woken; mTextureViewAvailableSize counts them and is guarded by this object's monitor.
     */
    private static final int TEXTURE_VIEW_SIZE = 2;
    private int mTextureViewAvailableSize = 0;

    private static final String TAG = "FloatWindowManager";

    private TextView temperature;
    private CheckBox showTemp;

    private TextureView mBackTextureView;
    private TextureView mFrontTextureView;

    private Button mTxtBack;
    private Button mTxtFront;

    private static FloatWindowManager sInstance;

    private RalraVexCameraOperator mCameraOperator;

    /**
     * The context passed on the first call is the one kept for the life of the singleton; contexts
     * passed on later calls are ignored.
     */
    public static synchronized FloatWindowManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FloatWindowManager(context);
        }
        return sInstance;
    }

    private FloatWindowManager(Context applicationContext) {
        this.mContext = applicationContext;
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_SYSTEM_ALERT draws above other apps, and FLAG_NOT_FOCUSABLE leaves key input to the
        // windows behind the overlay.
        wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = LayoutParams.MATCH_PARENT;
        wmParams.height = LayoutParams.MATCH_PARENT;

        // Inflated with a null parent, so the window's size and position come from wmParams and
        // not from the layout's root attributes.
        mFloatLayout = (RelativeLayout) LayoutInflater.from(applicationContext).inflate(R.layout.activity_main, null);

        mFloatLayout.findViewById(R.id.btn_1).setOnClickListener(v -> {
            Intent intent = new Intent(mContext, TestActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
            // non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        });

        mFloatLayout.findViewById(R.id.btn_camera).setOnClickListener(v -> {
            Intent intent = new Intent(mContext, CameraActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        });

        mFloatLayout.findViewById(R.id.btn_dss).setOnClickListener(v -> {
            Intent intent = new Intent(mContext, DssEventActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        });

        mFloatLayout.findViewById(R.id.btn_dss2).setOnClickListener(v -> {
            Intent intent = new Intent(mContext, DssTestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        });

        mFloatLayout.findViewById(R.id.btn_hide).setOnClickListener(v -> {
            hideScreen();
        });

        ((CheckBox) mFloatLayout.findViewById(R.id.btn_nmea)).setOnCheckedChangeListener((buttonView, nmea) -> {
            // Writes a static flag on GNSSManager directly, so the change takes effect without any
            // call into that class.
            GNSSManager.mIsOpenNmea = nmea;
        });

        temperature = mFloatLayout.findViewById(R.id.temperature);
        showTemp = mFloatLayout.findViewById(R.id.cb_temperature);
        // Checking hides the checkbox itself and shows the temperature. Because the checkbox is
        // then GONE, in this class only the ignition-off handler unchecks it and brings it back.
        showTemp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                showTemp.setVisibility(View.GONE);
                temperature.setVisibility(View.VISIBLE);
            } else {
                showTemp.setVisibility(View.VISIBLE);
                temperature.setVisibility(View.GONE);
            }
        });

        ((CheckBox) mFloatLayout.findViewById(R.id.btn_preview)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(mCameraOperator != null) {
                if(RalraVexCameraOperator.mIsFrontRecording) {
                    if(isChecked) {
                        mCameraOperator.startPreview("0");
                    } else {
                        mCameraOperator.stopPreview("0");
                    }
                } else {
                    ToastUtils.showLong("The front camera is not recording and cannot preview!!");
                }
                if(RalraVexCameraOperator.mIsBackRecording) {
                    if(isChecked) {
                        mCameraOperator.startPreview("1");
                    } else {
                        mCameraOperator.stopPreview("1");
                    }
                } else {
                    ToastUtils.showLong("The back camera is not recording and cannot preview!!");
                }
            }
        });

        mBackTextureView = mFloatLayout.findViewById(R.id.ttv_back);
        mFrontTextureView = mFloatLayout.findViewById(R.id.ttv_front);

        mTxtBack = mFloatLayout.findViewById(R.id.txt_back);
        mTxtFront = mFloatLayout.findViewById(R.id.txt_front);

        mWindowManager.addView(mFloatLayout, wmParams);

        mCameraOperator = RalraVexCameraOperator.getInstance(applicationContext);
        mCameraOperator.setFrontTextureView(mFrontTextureView);
        mCameraOperator.setBackTextureView(mBackTextureView);
        // Callbacks may arrive off the UI thread, so label changes are posted to mFloatLayout.
        // Only which values 0 (front) and 1 (back) change a label; any other value is ignored.
        mCameraOperator.setCameraOperatorCallback(new ICameraOperator.ICameraOperatorCallback() {
            @Override
            public void onStartRecord(int which) {
                mFloatLayout.post(() -> {
                    if (which == 0) {
                        mTxtFront.setText(R.string.start);
                    } else if (which == 1) {
                        mTxtBack.setText(R.string.start);
                    }
                });
            }

            @Override
            public void onOpenedCamera(int which) {

            }

            @Override
            public void onStopRecord(int which) {
                mFloatLayout.post(() -> {
                    if (which == 0) {
                        mTxtFront.setText(R.string.pause);
                    } else if (which == 1) {
                        mTxtBack.setText(R.string.pause);
                    }
                });
            }

            @Override
            public void onClosedCamera(int which) {

            }
        });

        // The boolean passed to notifyTextureViewAvailable only marks front or back in the log.
        // Both listeners count in the same way.
        mFrontTextureView.setSurfaceTextureListener(new TextureListenerImpl() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                notifyTextureViewAvailable(true);
                logger.Log_e("mFrontTextureView ---> onSurfaceTextureAvailable");
            }

            /**
             * TextureView 被销毁时需要停止 Camera
             */
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The count drops before the camera is closed, so a later waitTextureViewAvailable
                // blocks again until this surface returns.
                notifyTextureViewDestroyed();
                logger.Log_e("mFrontTextureView ---> onSurfaceTextureDestroyed");
                if (mCameraOperator != null) {
                    mCameraOperator.closeCamera("0");
                }
                return super.onSurfaceTextureDestroyed(surface);
            }
        });

        mBackTextureView.setSurfaceTextureListener(new TextureListenerImpl() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                notifyTextureViewAvailable(false);
                logger.Log_e("mBackTextureView ---> onSurfaceTextureAvailable");
            }

            /**
             * TextureView 被销毁时需要停止 Camera
             */
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                notifyTextureViewDestroyed();
                logger.Log_e("mBackTextureView ---> onSurfaceTextureDestroyed");
                if (mCameraOperator != null) {
                    mCameraOperator.closeCamera("1");
                }
                return super.onSurfaceTextureDestroyed(surface);
            }
        });

        // Registered once, because the constructor runs only once per singleton.
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOn() {
                startTask();
            }

            @Override
            public void onIgnitionOff() {
                stopTask();
                // Switched to the main thread because this view is touched here. Unchecking hides
                // the temperature and shows the checkbox again.
                RxUtil.runOnMain(v -> showTemp.setChecked(false));
            }
        });
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Shrinks the window to 1x1 pixel instead of removing it, so the layout stays attached.
     * Exceptions from updateViewLayout are printed and ignored.
     */
    public void hideScreen() {
        isFullScreen = false;
        wmParams.width = 1;
        wmParams.height = 1;
        try {
            mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the full-screen size set in the constructor.
     */
    public void setFullScreen() {
        isFullScreen = true;
        wmParams.width = LayoutParams.MATCH_PARENT;
        wmParams.height = LayoutParams.MATCH_PARENT;
        try {
            mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开一个定时器输出 CPU 信息
     */
    private void startTask() {
        // Cancels any earlier schedule so that repeated ignition-on events never leave two tasks
        // running. cancel(false) lets a pass that is already running finish.
        if(mShowRightInfoFuture != null) {
            mShowRightInfoFuture.cancel(false);
        }

        // The first run starts at once, then each later run starts 4 s after the previous one
        // ends.
        mShowRightInfoFuture = DispatchExecutor.getWORK().scheduleWithFixedDelay(mOtherTask, 0, 4, TimeUnit.SECONDS);
    }

    private void stopTask() {
        // The future is kept after cancel; a later startTask simply cancels it again, which does
        // nothing.
        if(mShowRightInfoFuture != null) {
            mShowRightInfoFuture.cancel(false);
        }
    }

    /**
     * Synchronized because wait() needs this monitor. It waits once, for at most 15 s, and returns
     * after a notifyAll, a timeout or an interrupt. Calling it on the main thread would hold that
     * thread for up to 15 s, while Android delivers TextureView callbacks on the UI thread.
     * Example: with the count at 1, the caller waits; the second surface raises the count to 2,
     * notifyAll runs and the caller returns.
     */
    public synchronized void waitTextureViewAvailable() {
        if(mTextureViewAvailableSize < TEXTURE_VIEW_SIZE) {
            try {
                LoggerUtil.w("0903", TAG, "waitTextureViewAvailable");
                wait(15000);
                LoggerUtil.w("0903", TAG, "waitTextureViewAvailable completed");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Checks each view's real state, since the wait can end by timeout with a surface still
        // missing.
        if(!mFrontTextureView.isAvailable()) {
            LoggerUtil.e("0903", TAG, "front textureView not available");
        }
        if(!mBackTextureView.isAvailable()) {
            LoggerUtil.e("0903", TAG, "back textureView not available");
        }
    }

    private ScheduledFuture<?> mShowRightInfoFuture;

    /**
     * 1.CPU 温度
     */
    private final Runnable mOtherTask = new Runnable() {
        // Used only by this runnable. A fixed-delay schedule never runs two passes at once.
        private String lastCpuInfo = null;
        @Override
        public void run() {
            String cpuInfo = DeviceUtils.printCpuInfo();
            // Pushes text only when it changed and the checkbox is checked. lastCpuInfo is updated
            // even while hidden, so if the reading stays the same after the checkbox is checked
            // again, nothing new is shown until the value changes.
            if(!cpuInfo.equals(lastCpuInfo) && showTemp != null && showTemp.isChecked()) {
                RxUtil.runOnMain(v -> temperature.setText(cpuInfo));
            }
            lastCpuInfo = cpuInfo;
        }
    };

    /**
     * Clamped at 0. Example: a count of 0 followed by an extra destroy goes to -1 and is reset to
     * 0, so the next two available callbacks still reach the threshold.
     */
    private synchronized void notifyTextureViewDestroyed() {
        mTextureViewAvailableSize--;
        if(mTextureViewAvailableSize < 0) {
            mTextureViewAvailableSize = 0;
        }
    }

    private synchronized void notifyTextureViewAvailable(boolean wake) {
        LoggerUtil.w("0903", TAG, "notifyTextureViewAvailable,front="+wake);
        mTextureViewAvailableSize++;
        // Uses >= so that a surface recreated after being destroyed also wakes waiters once the
        // count is back at 2.
        if(mTextureViewAvailableSize >= TEXTURE_VIEW_SIZE) {
            notifyAll();
        }
        LoggerUtil.w("0903", TAG, "notifyTextureViewAvailable completed");
    }
}

/*
 * Watches geofences with ids 0 to 19 and reports when the vehicle enters or leaves them. For each
 * fence with a positive mode and a positive check interval, checkGEOById starts a periodic Rx
 * check on the io scheduler and keeps its Disposable in mGeoTaskMap. Each check compares the
 * distance between the last GNSS fix and the fence centre with the radius and stores the in/out
 * status in GeoPeoStatusManager. When the status changes, it calls triggerResp, which sends
 * GIN/GOT and GES reports and updates the fence settings. GEO commands arriving over EventBus
 * clear and restart fences. Ignition-off moves fences with trigger mode 21 or 22 to the current
 * position and leaves only those running.
 */
package com.ralravex.dashcam.device.executetask.trackair.task.gps;

import android.content.Context;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageGEO;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.utils.LonLatUtil;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.GeoPeoStatusManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.PDSManager;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GEOTask extends BaseTask implements IgnitionManager.IgnitionListener {

    public static final String KEY_GEO_TASK = "GEOTask";

    private static final String TAG = "GEOTask";

    /**
     * Maps each fence id to its running check; a Disposable that is disposed but still stored
     * counts as absent, because checkGEOById starts a new check in its place.
     */
    private HashMap<Byte, Disposable> mGeoTaskMap = new HashMap<>();

    private Context mContext;

    /**
     * The task that hears ignition changes and GEO commands. A new task, which GpsTaskGroup puts in
     * place of the stopped one, takes its place, so the stopped one is not started again.
     */
    private static GEOTask sRegisteredTask;

    /**
     * If the last saved state was boot, the in/out status of all 20 fences is cleared, so no stale
     * status from before carries over into the new checks.
     */
    public GEOTask(Context context) {
        mContext = context;

        if (SaveStateManager.getInstance().isLastStateBoot()) {
            for (byte i = 0; i <= 19; i++) {
                GeoPeoStatusManager.clearGeo(i);
            }
        }

        // Unregisters the previous instance so that only one task reacts to each ignition change
        // and GEO command; without this both would start and report checks.
        if (sRegisteredTask != null) {
            IgnitionManager.getInstance().removeListener(sRegisteredTask);
            EventBus.getDefault().unregister(sRegisteredTask);
        }
        sRegisteredTask = this;
        IgnitionManager.getInstance().addListener(this);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessageGEO.At data) {
        // Id -1 stands for every fence. A single id has its status cleared, its live check
        // disposed and its check started again, because checkGEOById reads the mode, radius and
        // interval only when a check starts.
        if (data.geoId == -1) {
            for (byte i = 0; i <= 19; i++) {
                GeoPeoStatusManager.clearGeo(i);
            }
            reRunTask();
        } else {
            GeoPeoStatusManager.clearGeo(data.geoId);

            if (mGeoTaskMap != null) {
                Disposable disposable = mGeoTaskMap.get(data.geoId);
                // Only a live check is disposed and removed; a disposed entry left in the map is
                // replaced by checkGEOById.
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                    mGeoTaskMap.remove(data.geoId);
                }
            }
            checkGEOById(data.geoId);
        }
    }

    @Override
    protected void execute() {
        // Tries all 20 ids; fences whose mode or interval is not positive start nothing and have
        // any live check disposed.
        for (byte i = 0; i <= 19; i++) {
            checkGEOById(i);
        }
    }

    @Override
    protected void refreshParameter() {


    }

    @Override
    public void stop() {
        // Disposes every check and empties the map, so the next checkGEOById for any id builds a
        // fresh subscription.
        if (null != mGeoTaskMap) {
            final Collection<Disposable> disposables = mGeoTaskMap.values();
            for (Disposable disposable : disposables) {
                if (null != disposable && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
            mGeoTaskMap.clear();
        }
    }

    /**
     * Synchronized because ticks for different fences run on io threads and can reach this at the
     * same time.
     */
    @Override
    protected synchronized void triggerResp(Object... objects) {
        // The fence id is parsed from the string form of the first argument, so the Byte passed by
        // checkGEOById works.
        final byte geoId = Byte.valueOf(objects[0].toString());

        // 判断GEO的配置上报情况
        final byte geoMode = MessageGEO.At.getGEOMode(geoId);

        // 获取GEO进出标志
        final int isGeoIn = GeoPeoStatusManager.getGeoStatus(geoId);

        // GEO的触发类型
        final byte triggerMode = MessageGEO.At.getTriggerMode(geoId);

        // 获取触发上报开关
        byte triggerReport = MessageGEO.At.getTriggerReport(geoId);

        // 当前处于进入还是离开
        Boolean isIn = null;
        // Mode 1 reports entering, 2 leaving and 3 both, and status 1 means in and 2 out. Example:
        // mode 2 with status 1 leaves isIn null, so no GIN/GOT is sent and onGeoIn is not called.
        if ((geoMode == 1 || geoMode == 3) && isGeoIn == 1) {
            isIn = true;
        } else if ((geoMode == 2 || geoMode == 3) && isGeoIn == 2) {
            isIn = false;
        }

        long currentTime = System.currentTimeMillis();

        final boolean isSendGeo = PDSManager.isSendGeo(geoId);

        LoggerUtil.f("0105", TAG, "PDS allow send GEO=" + isSendGeo + ", current GEOID="
                + (geoId) + " is " + (isIn != null ? (isIn ? "in" : "out") : null));

        // The in/out transition is recorded in GeoPeoStatusManager even when PDS blocks the
        // report; only the GIN/GOT message and media event 14 depend on isSendGeo.
        if (isIn != null) {
            if (isSendGeo) {
                String dateM = DateTimeUtil.getYyyyMMddHHmmss(currentTime);
                // 发送 GIN 或 GOT
                if (isIn) {
                    ProtocolControl.INSTANCE.REPORT.sendGIN((byte) 1, geoId, dateM);
                } else {
                    ProtocolControl.INSTANCE.REPORT.sendGOT((byte) 1, geoId, dateM);
                }

                CameraMediaEvent.post(14, currentTime, geoId);
            }

            if (isIn) {
                GeoPeoStatusManager.onGeoIn(geoId);
            } else {
                GeoPeoStatusManager.onGeoOut(geoId);
            }
        }

        // After any positive trigger mode the GEO mode is set to 0, so later calls send no GIN/GOT
        // for this fence and the next checkGEOById disposes its check. Mode 22 also clears its
        // trigger mode, so it is not moved again at the next ignition-off, while mode 21 keeps it.
        if (triggerMode > 0) {
            if ((triggerReport == 1) && !IgnitionManager.getInstance().isIgnitionOn()) {
                final String modeText = String.valueOf(triggerMode);

                // The mode is sent as its decimal text, for example "21".
                ProtocolControl.INSTANCE.REPORT.sendGES(modeText, geoId);
            }

            // 置0触发上报模式
            MessageGEO.At.setGEOMode(geoId, (byte) 0);

            // 清除自动设的GEO参数
            if (triggerMode == 22) {
                MessageGEO.At.setTriggerMode(geoId, (byte) 0);
            }
        }
    }

    /**
     * The mode and radius are read once here and captured by the subscription, so later changes
     * take effect only after the check is started again.
     */
    private void checkGEOById(final byte geoId) {
        Disposable disposable = mGeoTaskMap.get(geoId);
        final int checkInterval = MessageGEO.At.getValidMinCheckInterval();
        final byte geoMode = MessageGEO.At.getGEOMode(geoId);
        final int radius = MessageGEO.At.getRadius(geoId);
        if (checkInterval > 0 && geoMode > 0) {
            if (disposable == null || disposable.isDisposed()) {
                disposable = RxUtil.interval(0L, checkInterval,
                        TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long tick) throws Exception {
                                // Each tick runs on an io thread.
                                Log.d(TAG, "Check Geo " + geoId + ", 接收处理线程：" + Thread.currentThread().getName());

                                final GNSSLocation gnssLocation = GNSSManager.getLastLocation();
                                // With no fix yet, the tick is skipped and the stored status is
                                // left alone.
                                if (null == gnssLocation) {
                                    return;
                                }

                                double distance = LonLatUtil.getDistance(MessageGEO.At.getLongitude(geoId),
                                        MessageGEO.At.getLatitude(geoId),
                                        gnssLocation.getLongitude(),
                                        gnssLocation.getLatitude());

                                distance = Math.abs(distance);

                                // 当前进入还是离开 (1: in, 2: out)
                                final int currentStatus;
                                // The comparison is strict: with radius 100 and distance exactly
                                // 100, the status is 2, meaning out.
                                if (distance < radius) {
                                    currentStatus = 1;
                                } else {
                                    currentStatus = 2;
                                }

                                final int lastEnterStatus = GeoPeoStatusManager.getGeoStatus(geoId);
                                // The new status is stored before triggerResp runs because
                                // triggerResp reads it back through getGeoStatus to decide between
                                // in and out.
                                if (currentStatus != lastEnterStatus) {

                                    LoggerUtil.d("0106", TAG, "GEOID = " + geoId
                                            + ", lastEnteringStatus = " + lastEnterStatus
                                            + ", currentStatus = " + currentStatus
                                            + ", distance = " + distance
                                            + ", radius = " + radius);

                                    GeoPeoStatusManager.setIsGeoIn(geoId, currentStatus == 1);

                                    if (geoMode > 0) {
                                        triggerResp(geoId);
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // An error ends this subscription, so the fence is not checked
                                // again until checkGEOById finds it disposed and starts a new one.
                                Log.e(TAG, "onError-accept");
                                throwable.printStackTrace();
                            }
                        });
                // Stored so that later calls see a live check and do not start a duplicate.
                mGeoTaskMap.put(geoId, disposable);
            }
        } else {
            // The disposed entry stays in the map; a later start replaces it.
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    @Override
    public void onIgnitionOn() {
        runTask();
    }

    @Override
    public void onIgnitionOff() {
        // Fences are moved first, so the checks started again below use the new centre and the
        // leave-only mode.
        for (byte geoId = 0; geoId <= 19; geoId++) {
            handleIgnitionOffByGeoId(geoId);
        }
        // All checks are disposed after the fences are moved, and only the trigger mode 21 and 22
        // fences are checked again; onIgnitionOn starts the rest through runTask.
        stop();
        for (byte geoId = 0; geoId <= 19; geoId++) {
            final byte triggerMode = MessageGEO.At.getTriggerMode(geoId);
            if (triggerMode == 21 || triggerMode == 22) {
                checkGEOById(geoId);
            }
        }
    }

    private void handleIgnitionOffByGeoId(final byte geoId) {
        final byte triggerMode = MessageGEO.At.getTriggerMode(geoId);
        // For trigger modes 21 and 22, the fence is re-centred on the last fix, set to exit-only
        // reporting and the vehicle counted inside it. Without a fix the fence is left unchanged.
        if (triggerMode == 21 || triggerMode == 22) {
            final GNSSLocation gnssLocation = GNSSManager.getLastLocation();
            if (null == gnssLocation) {
                return;
            }

            // Example: right after the move the distance is about 0, below the radius, so the
            // status stays in. Once the vehicle goes beyond the radius, the status becomes out and
            // triggerResp sends GOT if PDS allows, then GES if triggerReport is 1 and the ignition
            // is still off.
            MessageGEO.At.setGEOMode(geoId, (byte) 0x02);

            MessageGEO.At.setLongitude(geoId, gnssLocation.getLongitude());
            MessageGEO.At.setLatitude(geoId, gnssLocation.getLatitude());
            GeoPeoStatusManager.setIsGeoIn(geoId, true);
        }
    }

}

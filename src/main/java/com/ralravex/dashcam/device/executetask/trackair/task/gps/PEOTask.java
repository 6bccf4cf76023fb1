/*
 * Tracks entry into and exit from numbered zones, one polling subscription per id. For each id
 * with a positive mode and a positive check interval, checkPEOById starts an Rx interval that
 * reads the last GNSS fix and tests it against the zone's circle, rectangle or polygon. On a
 * change of in/out status it stores the new status and calls triggerResp, which reports entry or
 * exit if the mode and PDSManager allow it. Ignition on runs the task and ignition off disposes
 * every poller. EventBus commands reset one id, or every id for 0xFF.
 */
package com.ralravex.dashcam.device.executetask.trackair.task.gps;

import android.content.Context;
import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.SaveStateManager;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessagePEO;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_GEO;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>Description:</p>
 * PEO任务类
 */

public class PEOTask extends BaseTask implements IgnitionManager.IgnitionListener {
    private static final String TAG = "PEOTask";
    public final static String KEY_PEO_TASK = "PEOTask";
    /**
     * Maps each id to its running poller; checkPEOById adds a poller only when the entry is absent
     * or already disposed, so one id never gets two live pollers.
     */
    private ConcurrentHashMap<Byte, Disposable> mPeoTaskMap = new ConcurrentHashMap<>();
    /**
     * Caches each id's zone vertices, built on the first tick that needs them; removing an entry
     * makes the next tick reload the coordinates from ProtocolControl.
     */
    private ConcurrentHashMap<Byte, List<LonLatUtil.LocationPoint>> mPeoTaskLocationPointMap = new ConcurrentHashMap<>();
    private Context mContext;

    /**
     * The task that hears ignition changes and PEO commands. A new task, which GpsTaskGroup puts in
     * place of the stopped one, takes its place, so the stopped one is not started again.
     */
    private static PEOTask sRegisteredTask;

    /**
     * After a boot, the stored status of every id from 0 to maxID is cleared first. The previous
     * instance is then removed from the ignition listeners and from EventBus, so only the newest
     * task reacts.
     */
    public PEOTask(Context context) {
        mContext = context;
        if (SaveStateManager.getInstance().isLastStateBoot()) {
            for (int i = 0; i <= ProtocolControl.INSTANCE.PEO.getMaxID(); i++) {
                GeoPeoStatusManager.clearPeo((byte) i);
            }
        }
        if (sRegisteredTask != null) {
            IgnitionManager.getInstance().removeListener(sRegisteredTask);
            EventBus.getDefault().unregister(sRegisteredTask);
        }
        sRegisteredTask = this;
        IgnitionManager.getInstance().addListener(this);// 添加点火状态监听
        EventBus.getDefault().register(this);// 注册EventBus
    }

    // 后台线程处理
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandler(MessagePEO.At at) {
        onEventHandlerById(at.peoId);
    }

    // 后台线程处理
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandlerForATGEO(AT_GEO atGEO) {
        Log.d("PEOTask", "onEventHandlerForATGEO = " + atGEO);
        // Only changes in parameters 2 to 8 reset the id; other AT_GEO changes leave its running
        // poller alone.
        if (atGEO.isParamsChanged(2, 3, 4, 5, 6, 7, 8)) {// 2, 3, 4, 5, 6, 7, 8
            onEventHandlerById(atGEO.geoId);
        }
    }

    /**
     * 处理事件
     */
    public void onEventHandlerById(byte id) {
        // 0xFF means every id: every stored status is cleared and the whole task is run again. Any
        // other id is reset alone.
        if (id == (byte) 0xFF) {
            for (byte i = 0; i <= ProtocolControl.INSTANCE.PEO.getMaxID(); i++) {
                GeoPeoStatusManager.clearPeo(i);
            }
            // 需要重新启动一次任务，创建任务
            reRunTask();
        } else {
            GeoPeoStatusManager.clearPeo(id);
            // Drops the cached vertices so that the new poller reads the updated coordinates.
            mPeoTaskLocationPointMap.remove(id);
            if (mPeoTaskMap != null) {
                Disposable disposable = mPeoTaskMap.get(id);
                // Disposing and removing the entry lets checkPEOById start a fresh poller with the
                // current interval and mode, or none if either is now 0.
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                    mPeoTaskMap.remove(id);
                }
            }

            checkPEOById(id);// 检查PEO
        }
    }

    @Override
    protected void execute() {
        // Ids that already have a live poller are skipped inside checkPEOById, so running execute
        // again does not duplicate pollers.
        for (byte i = 0; i <= ProtocolControl.INSTANCE.PEO.getMaxID(); i++) {
            checkPEOById(i);// 检查PEO
        }
    }

    /**
     * 刷新参数
     */
    @Override
    protected void refreshParameter() {
        // Only the cached shapes are cleared; running pollers rebuild them from ProtocolControl on
        // their next tick.
        if (mPeoTaskLocationPointMap != null) {
            mPeoTaskLocationPointMap.clear();
        }
    }

    /**
     * 停止任务
     */
    @Override
    public void stop() {
        // Disposes every poller but keeps the stored statuses and the cached shapes, so after
        // ignition on the first fix is compared with the status held before ignition off.
        if (mPeoTaskMap != null) {
            for (Disposable disposable : mPeoTaskMap.values()) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
            mPeoTaskMap.clear();
        }
    }

    @Override
    protected synchronized void triggerResp(Object... objects) {
        // objects[0] is the zone id, parsed from its string form; for example, Byte 3 gives "3"
        // and then 3.
        byte peoId = Byte.valueOf(objects[0].toString());
        byte peoMode = ProtocolControl.INSTANCE.PEO.getMode(peoId);// 获取模式

        Boolean currentState = null;// 当前状态
        int peoStatus = GeoPeoStatusManager.getPeoStatus(peoId);
        // Mode 1 reports entries only, mode 2 exits only and mode 3 both. Status 1 is in and
        // status 2 is out. For example, mode 2 with status 1 leaves currentState null, so nothing
        // is sent and the in/out hooks are not called.
        if ((peoMode == 0x01 || peoMode == 0x03) && peoStatus == 1) {
            currentState = true;
        } else if ((peoMode == 0x02 || peoMode == 0x03) && peoStatus == 2) {
            currentState = false;
        }

        // The same timestamp feeds the report string and the media event.
        long utcTime = System.currentTimeMillis();

        // The PDS gate only suppresses the report and the media event; onPeoIn and onPeoOut below
        // still run.
        boolean pdsAllowSendPeo = PDSManager.isSendPeo(peoId);
        LoggerUtil.f("0105", TAG, "PDS allow send PEO=" + pdsAllowSendPeo + ", current PEO is " + (currentState != null ? (currentState ? "in" : "out") : null));
        if (currentState != null) {
            if (pdsAllowSendPeo) {
                // 上报
                String utcTimeStr = DateTimeUtil.getYyyyMMddHHmmss(utcTime);
                if (currentState) {// true 表示进入
                    ProtocolControl.INSTANCE.REPORT.sendGIN((byte) 0, peoId, utcTimeStr);
                } else {// 退出
                    ProtocolControl.INSTANCE.REPORT.sendGOT((byte) 0, peoId, utcTimeStr);
                }
                CameraMediaEvent.post(14, utcTime, peoId);
            }

            // Runs whether or not the report was sent, so the in/out bookkeeping follows the
            // reported mode.
            if (currentState) {
                GeoPeoStatusManager.onPeoIn(peoId);
            } else {
                GeoPeoStatusManager.onPeoOut(peoId);
            }
        }
    }

    /**
     * 检查PEO
     */
    private void checkPEOById(final byte peoId) {
        Disposable disposable = mPeoTaskMap.get(peoId);// 获取任务
        // Both values are read on each call. If either is 0 or less, any live poller for this id
        // is disposed; its map entry stays but is replaced next time because it is disposed.
        final int validMinCheckInterval = ProtocolControl.INSTANCE.PEO.getValidMinCheckInterval();
        final byte peoMode = ProtocolControl.INSTANCE.PEO.getMode(peoId);// 获取模式
        if (validMinCheckInterval > 0 && peoMode > 0) {
            // 当前有效、已停用
            if (disposable == null || disposable.isDisposed()) {
                Disposable subscribe = RxUtil.interval(0, validMinCheckInterval, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                LoggerUtil.d("0107", TAG, "Check Peo " + peoId + ", Thread_Name: " + Thread.currentThread().getName());

                                // Without a fix the tick is skipped and the stored status is left
                                // unchanged.
                                GNSSLocation currentLocation = GNSSManager.getLastLocation();
                                if (currentLocation == null) {
                                    LoggerUtil.d("0107", TAG, "currentLocation = null , so return");
                                    return;
                                }
                                LonLatUtil.LocationPoint currentPoint = new LonLatUtil.LocationPoint(currentLocation.getLongitude(), currentLocation.getLatitude());

                                // The vertices are built by pairing the i-th longitude with the
                                // i-th latitude; the longitude list sets the count.
                                List<LonLatUtil.LocationPoint> currentPoly = mPeoTaskLocationPointMap.get(peoId);
                                if (currentPoly == null) {
                                    currentPoly = new ArrayList<>();
                                    List<Double> listGeoLongitude = ProtocolControl.INSTANCE.PEO.getLongitude(peoId);
                                    List<Double> listGeoLatitude = ProtocolControl.INSTANCE.PEO.getLatitude(peoId);
                                    for (int i = 0; i < listGeoLongitude.size(); i++) {
                                        currentPoly.add(new LonLatUtil.LocationPoint(listGeoLongitude.get(i), listGeoLatitude.get(i)));
                                    }
                                    mPeoTaskLocationPointMap.put(peoId, currentPoly);// 放入集合
                                }

                                // Status 1 is inside the zone and 2 is outside, the same encoding
                                // triggerResp checks.
                                int currentStatus = 1;// 当前状态 1：进入PEO，2：退出PEO
                                // 一个点、圆形
                                if (ProtocolControl.INSTANCE.isTrackAirPro()) {
                                    if (currentPoly.size() == 1) {
                                        boolean inCircle = LonLatUtil.isInCircle(currentPoint.longitude, currentPoint.latitude, currentPoly.get(0).longitude, currentPoly.get(0).latitude, ProtocolControl.INSTANCE.PEO.getRadius(peoId));
                                        currentStatus = inCircle ? 1 : 2;
                                        // 两个点、矩形区域
                                    } else if (currentPoly.size() == 2) {
                                        boolean inRectangleArea = LonLatUtil.isInRectangleArea(currentPoint.longitude, currentPoint.latitude,
                                                Math.min(currentPoly.get(0).longitude, currentPoly.get(1).longitude),
                                                Math.max(currentPoly.get(0).longitude, currentPoly.get(1).longitude),
                                                Math.min(currentPoly.get(0).latitude, currentPoly.get(1).latitude),
                                                Math.max(currentPoly.get(0).latitude, currentPoly.get(1).latitude));
                                        currentStatus = inRectangleArea ? 1 : 2;
                                    } else {
                                        boolean pointInPoly = LonLatUtil.isPointInPoly(currentPoly, currentPoint);
                                        currentStatus = pointInPoly ? 1 : 2;
                                    }
                                } else {// 非TrackAirPro，按多边形处理
                                    boolean pointInPoly = LonLatUtil.isPointInPoly(currentPoly, currentPoint);
                                    currentStatus = pointInPoly ? 1 : 2;
                                }

                                // Only a change from the stored status fires. The new status is
                                // stored before triggerResp, so triggerResp reads the updated
                                // value.
                                int lastEnteringStatus = GeoPeoStatusManager.getPeoStatus(peoId);
                                if (currentStatus != lastEnteringStatus) {// 状态不一致才会触发
                                    LoggerUtil.d("0107", TAG, "PEOID = " + peoId + ", lastEnteringStatus = " + lastEnteringStatus + ", currentStatus = " + currentStatus + ", currentPoint = " + currentPoint + ", currentPoly = " + currentPoly);
                                    GeoPeoStatusManager.setIsPeoIn(peoId, currentStatus == 1);
                                    if (peoMode > 0) {
                                        triggerResp(peoId);// 触发回传
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // An error ends this id's subscription; polling for it resumes
                                // only when checkPEOById runs again and finds the disposable
                                // disposed.
                                Log.e(TAG, "onError-accept");
                                throwable.printStackTrace();
                            }
                        });
                // Stored so that later resets, stop and checkPEOById can dispose or skip this
                // poller.
                mPeoTaskMap.put(peoId, subscribe);
            }
        } else {
            // 停止任务
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();// 停止任务
            }
        }
    }

    @Override
    public void onIgnitionOn() {
        runTask();// 启动任务
    }

    @Override
    public void onIgnitionOff() {
        // Ignition off disposes every poller, but the stored statuses stay.
        stop();// 停止任务
    }
}

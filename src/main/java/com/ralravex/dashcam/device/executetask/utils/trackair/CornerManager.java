/*
 * Detects heading changes from GNSS bearings and notifies CornerListeners. Every config path
 * (init, FFC, RecordCfg_50, profile and FRI events) ends in onFriEvent. onFriEvent subscribes to
 * GNSSManager only when the FRI mode and the corner threshold are both non-zero. On each satellite
 * status change, the last location goes to onDegreeChange, which acts only while the vehicle is
 * moving at 3 km/h or more. FriEvn keeps a reference bearing (turn), the previous bearing (last)
 * and the location of the last report, and a corner fires when the current bearing is at least the
 * threshold away from any of them.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.data.BaseStateManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFFC;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFRI;
import com.ralravex.dashcam.device.executetask.trackairpro.profile.ProfileManager;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_50;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 转角管理器<br/>
 *
 */
public final class CornerManager extends BaseStateManager<CornerManager.CornerListener> implements GNSSManager.LocationChangeListener {
    private static final String TAG = "CornerManager";

    private static final CornerManager INSTANCE = new CornerManager();

    /**
     * Corner threshold in degrees from the FRI config, where 0 keeps the listener off.
     */
    private short mCornerReport;

    /**
     * Stays null until the first qualifying fix and is not cleared when the config changes.
     */
    private FriEvn friEvn;

    private CornerManager() {
    }

    /**
     * 单例
     *
     * @return
     */
    public static CornerManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化
     */
    public void init() {
        onEvent(null);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventHandle(MessageFFC.At event) {
        onEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(RecordCfg_50 event) {
        onFriEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onProfileEvent(ProfileManager event) {
        onFriEvent(null);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onFriEvent(MessageFRI.At event) {
        // Removing first means repeated config events never register twice, and a disabled config
        // leaves the listener unsubscribed.
        GNSSManager.removeListener(this);
        if (ProtocolControl.get(IProtocolConfig.FRI.class).getFRIMode() != 0) {
            mCornerReport = ProtocolControl.get(IProtocolConfig.FRI.class).getCornerReport();
            if (mCornerReport != 0) {
                GNSSManager.addListener(this);
            }
        }
    }

    /**
     * Left empty because bearings are processed on satellite status changes, using the last known
     * location.
     */
    @Override
    public void onLocation(GNSSLocation floc) {
    }

    @Override
    public void onSatelliteStatusChanged() {
        GNSSLocation floc = GNSSManager.getLastLocation();
        if (floc == null) {
            return;
        }
        onDegreeChange(floc, LocationFailedManager.getInstance().isLoss());
    }

    private void onDegreeChange(GNSSLocation floc, boolean isLost) {

        if (MotionStateManager.getInstance().isMoving() //车辆在开车情况下
                && GNSSManager.m_sToKm_h(floc.getSpeed()) >= 3) { //gps 速度大于等于3km/h
            LoggerUtil.i("0601", TAG, "Azimuth changes, angle=" + floc.getBearing() + ", loss=" + isLost);

            // Rounds the bearing to the nearest whole degree, so 89.6 becomes 90.
            int degree = (int) (floc.getBearing() + 0.5);
            if (friEvn == null) { //第一次直接赋值
                friEvn = new FriEvn();
                friEvn.preLocation = floc;
                friEvn.turn = degree;
                friEvn.last = degree;
                return;
            }
            // While the fix is lost, all references move to the current bearing without a report,
            // so a jump across the gap is not taken as a corner.
            if (isLost) {
                friEvn.preLocation = floc;
                friEvn.last = friEvn.turn = degree;
                return;
            }
            //(last　< corner != turn)认为是抖动值，T0时刻不报,存last
            int basics = (int) (friEvn.preLocation.getBearing() + 0.5);
            // Each difference is folded into 0..180 just below: 350 against 10 gives 340, which
            // folds to 20.
            int basic = Math.abs(basics - degree);
            int last = Math.abs(friEvn.last - degree);
            int turn = Math.abs(friEvn.turn - degree);
            basic = basic > 180 ? 360 - basic : basic;
            last = last > 180 ? 360 - last : last;
            turn = turn > 180 ? 360 - turn : turn;
            // With a threshold of 30, turn 90, last 100, the reference at 90 and a bearing of 125,
            // basic is 35, which reaches 30 and triggers a report.
            if (basic >= mCornerReport
                    || last >= mCornerReport
                    || turn >= mCornerReport) {
                LoggerUtil.i("0601", TAG, "Corner changed, basic=" + basics + ", turn=" + friEvn.turn + ", last=" + friEvn.last + ", corner=" + mCornerReport);
                friEvn.last = degree;
                friEvn.turn = degree;
                friEvn.preLocation = floc;
                forEach(CornerListener::onCornerChanged);
            } else {
                //角度趋于基准点(T0-Tx < last - Tx)设定新基准点。基准点为Tx
                if (friEvn.turn == basics
                        && Math.abs(degree - friEvn.turn) >= Math.abs(friEvn.last - friEvn.turn)
                        && Math.abs(friEvn.last - degree) > Math.abs(degree - friEvn.turn)) {
                    friEvn.turn = friEvn.last;
                    LoggerUtil.i("0601", TAG, "Refresh turn");
                }
            }
            // last is updated on every qualifying fix, whether or not a corner was reported.
            friEvn.last = degree;
        }
    }

    /**
     * Adding a listener triggers nothing extra.
     */
    @Override
    protected void onAddListener(CornerListener listener) {

    }

    /**
     * Mutable bearing state shared across calls to onDegreeChange.
     */
    private static class FriEvn {
        private int turn;
        private int last;
        private GNSSLocation preLocation;
    }

    public interface CornerListener {
        /**
         * Corner changed
         */
        void onCornerChanged();
    }
}

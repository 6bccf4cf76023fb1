/*
 * Checks one speed threshold on each GNSS location and fires one overspeed event per episode. When
 * speed exceeds mOverSpeed, the motion status is "22" and no event has fired yet, it triggers at
 * once or after a mValidTime-second timer. A trigger posts a media event and, in mode 2 only,
 * sends an OSP report. Any location at or below the threshold re-arms the check and cancels a
 * pending timer.
 */
package com.ralravex.dashcam.device.executetask.trackair.task.gps;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.IEventTime;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageOSP;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventOSP;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MotionStateManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OSPTask extends BaseTask implements GNSSManager.LocationChangeListener {

  private static final String TAG = "OSPTask";

  /**
   * Latch set by triggerResp. It blocks repeat triggers until the speed drops to the threshold or
   * below.
   */
  private boolean mIsOverSpeed;
  private short mOverSpeed;
  private short mValidTime;
  /**
   * Pending valid-time timer; null or disposed when none is waiting.
   */
  private Disposable mDisposable;

  /**
   * Holder idiom: the instance is created on the first getInstance call.
   */
  private static class SingleHolder {
    private static final OSPTask INSTANCE = new OSPTask();
  }

  public static OSPTask getInstance() {
    return SingleHolder.INSTANCE;
  }

  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(MessageOSP.At msg) {
    reRunTask();
  }

  private OSPTask() {
  }

  @Override
  protected boolean isRegisterEventBus() {
    return true;
  }

  /**
   * Mode 0 only stops location updates; a pending timer and the latch are left as they are.
   */
  @Override
  protected void execute() {
    // 超速检查
    if (mMode == 0) {
      LoggerUtil.f("010B", TAG, "execute: OSP disable");
      GNSSManager.removeListener(this);
    } else {
      LoggerUtil.f("010B", TAG, "execute: OSP enable, mode="+ mMode +", over speed="+ mOverSpeed +", valid time="+ mValidTime);
      GNSSManager.addListener(this);
    }
  }

  @Override
  protected void refreshParameter() {
    mMode = MessageOSP.At.getMode();
    mOverSpeed = MessageOSP.At.getOverSpeed();
    mValidTime = MessageOSP.At.getValidTime();
  }

  @Override
  public void stop() {
    if (mDisposable != null) {
      LoggerUtil.i("010B", TAG, "stop valid time timer");
      mDisposable.dispose();
      mDisposable = null;
    }
  }

  /**
   * datas is not read. Setting the latch first stops onLocation from scheduling another trigger.
   */
  @Override
  protected void triggerResp(Object... datas) {

    mIsOverSpeed = true;

    long now = System.currentTimeMillis();
    CameraMediaEvent.post(8, now);

    if (mMode == 2) {
      RespEventOSP respEventOSP = TrackAirMessageFactory.getEvent("OSP");
      if (respEventOSP instanceof IEventTime) {
        ((IEventTime)respEventOSP).setEventTime(DateTimeUtil.getYyyyMMddHHmmss(now));
      }
      respEventOSP.send();
      LoggerUtil.i("010B", TAG, "over speed, send OSP");
    } else {
      LoggerUtil.i("010B", TAG, "over speed, not send OSP");
    }

  }

  @Override
  public void onLocation(GNSSLocation gnssLocation) {
    if (gnssLocation == null) { // 定位为null，不判断超速
      return;
    }

    double currSpeed = GNSSManager.m_sToKm_h(gnssLocation.getSpeed());
    String motionStatus = MotionStateManager.getInstance().getMotionStatus();

    if (currSpeed > mOverSpeed) {
      LoggerUtil.i("010B", TAG,
        "motion state="+ motionStatus +", previous state="+ mIsOverSpeed +", curr speed="+ currSpeed + "km/h");
      // Once started, the timer fires whatever the later motion status is. Only a location at or
      // below the threshold cancels it, and it passes on the speed captured when it was created.
      if (!mIsOverSpeed && "22".equals(motionStatus)) {
        // 已有有效时间计时器时不重复创建
        if (mDisposable == null || mDisposable.isDisposed()) {
          // A valid time of 0 triggers on this same location. A value of 10 fires 10 s later
          // unless a slower location arrives first.
          if (mValidTime == 0) {
            triggerResp(currSpeed);
          } else {
            // 创建有效时间计时器
            LoggerUtil.i("010B", TAG, "create valid time timer");
            mDisposable = RxUtil.timer(mValidTime, TimeUnit.SECONDS)
              .subscribe((i) -> triggerResp(currSpeed));
          }
        }
      }
    } else { // 未超速，取消有效时间计时器
      // Re-arms the check and disposes any pending timer through stop.
      mIsOverSpeed = false;
      stop();
    }


  }

}

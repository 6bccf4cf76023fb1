/*
 * Detects graded overspeed from the per-second GNSS speed while ignition is on, and keeps one
 * alarm level raised at a time. refreshParameter builds one Entity per configured level. execute
 * hooks ignition, and ignition-on subscribes to GNSS. Each onLocationPerSecond tick finds the
 * highest exceeded level, adds to that level's time, and switches mCurrAlarmEntity once the
 * level's valid time is passed, updating the shared AlarmInfo and sending the new level. Ticks
 * below every threshold run an exit countdown. exitAllImmediately sends level 0 and clears all
 * state. While alarmed, an Rx interval re-reports the current level.
 */
package com.ralravex.dashcam.device.executetask.trackair.task.gps;

import android.os.SystemClock;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.TaskContants;
import com.ralravex.dashcam.device.executetask.event.CameraMediaEvent;
import com.ralravex.dashcam.device.executetask.trackair.task.BaseTask;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_OSPD;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_14;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.gnss.LocationFailedManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.MileageCalc;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 分级超速检查
 *
 * <pre>
 * 1. 开关关闭：移除点火监听，解除所有超速 <br/>
 * 2. 点火，监听定位数据：<br/>
 *  1）从最高等级开始判断，速度超过阈值且累计时间超过该等级的有效时间，进入该等级超速 <br/>
 *  2）已报警时切换等级，不重新初始化报警信息 <br/>
 *  3）报警间隔大于0时，周期性上报当前等级 <br/>
 *  4）模式为2时上报，否则不上报 <br/>
 * 3. 熄火：解除所有超速，若处于报警状态，发送等级0 <br/>
 * 4. 出现无效速度，超过退出超速有效时间时，退出超速 <br/>
 * </pre>
 */
public class OSPDTask extends BaseTask implements IgnitionManager.IgnitionListener, GNSSManager.LocationChangeListener {

  private final static String TAG = "OSPDTask";

  /**
   * 超速实体
   */
  private static class Entity {

    /**
     * 超速的速度预置值
     */
    private final short overSpeedThreshold;

    /**
     * 超速等级，从1开始，且递增
     */
    private final int level;

    /**
     * 超速有效时间，单位：毫秒
     */
    private final long validTimeMs;

    /**
     * 是否已超速，volatile 修饰符，确保可见性
     */
    private volatile boolean isOverSpeed;

    /**
     * 开始计时的时间，elapsedRealtime
     */
    private long startClock;

    /**
     * 累计超速时间，单位：毫秒
     */
    private long accumulateClock;

    /**
     * validTimeMs must already be in milliseconds; refreshParameter converts the configured
     * seconds before calling this.
     */
    public Entity(int level, short overSpeed, long validTimeMs) {
      this.level = level;
      this.overSpeedThreshold = overSpeed;
      this.validTimeMs = validTimeMs;
    }

    /**
     * Used both when any level is entered (every level restarts its timing) and on full exit.
     */
    public void reset() {
      isOverSpeed = false;
      startClock = 0;
      accumulateClock = 0;
    }
  }

  /** 报警信息 */
  public class AlarmInfo {

    /** 开始超速的时间，elapsedRealtime */
    private long overSpeedTime;

    /** 退出超速的时间，elapsedRealtime */
    private long exitOverSpeedTime;

    /** 超速里程 */
    private double overSpeedMileage;

    /** 超速报警时速度峰值 */
    private double maxSpeed;

    /** 上报位置信息 */
    private GNSSLocation location;

    /**
     * Duration in ms. While alarmed it runs up to now; after exit it is exit minus start, e.g.
     * 10000 to 25000 gives 15000. It is 0 before the first alarm.
     */
    public long getOverSpeedTime() {
      if (overSpeedTime == 0) {
        return 0;
      }
      if (isAlarm()) {
        return SystemClock.elapsedRealtime() - overSpeedTime;
      } else {
        return exitOverSpeedTime > overSpeedTime ?
          exitOverSpeedTime - overSpeedTime : 0;
      }
    }

    public GNSSLocation getLocation() {
      return location;
    }

    public double getMaxSpeed() {
      return maxSpeed;
    }

    public double getOverSpeedMileage() {
      return overSpeedMileage;
    }

    @Override
    public String toString() {
      return "AlarmInfo{" +
        "overSpeedTime=" + getOverSpeedTime() +
        ", overSpeedMileage=" + overSpeedMileage +
        ", maxSpeed=" + maxSpeed +
        ", location=" + location +
        '}';
    }
  }

  /**
   * Eager singleton; the constructor is private so all listeners and event subscriptions share
   * this one state.
   */
  public static final OSPDTask INSTANCE = new OSPDTask();

  private OSPDTask() {
  }

  /**
   * Both lists hold the same Entity objects in ascending level order and are filled together; the
   * scan indexes entities while the clearing loops iterate tmpEntities.
   */
  private final CopyOnWriteArrayList<Entity> entities = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<Entity> tmpEntities = new CopyOnWriteArrayList<>();
  private final AlarmInfo mAlarmInfo = new AlarmInfo();
  /**
   * Heartbeat subscription; null when no heartbeat runs.
   */
  private Disposable mAlarmDisposable;
  /**
   * Heartbeat period in seconds; 0 or less disables it.
   */
  private short mAlarmInterval;
  //退出报警有效时间
  private int mExitAlarmValidity;
  //退出报警计时
  private long mExitAlarmTimeClock;

  /**
   * 当前报警，等于 null，表示未报警
   */
  private volatile Entity mCurrAlarmEntity;

  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(AT_OSPD event) {
    reRunTask();
  }

  /**
   * Only parameter 6 matters here; it reloads just the interval. The heartbeat restarts only if an
   * alarm is active, so a new period applies at once; an interval of 0 leaves it cancelled.
   */
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onEvent(RecordCfg_14 event) {
    if (event.isParamChanged(6)) {
      mAlarmInterval = ProtocolControl.get(IProtocolConfig.OSP.class).getAlarmInterval();
      if (!isAlarm()) {
        return;
      }
      cancelAlarmInterval();
      if (mAlarmInterval > 0) {
        LoggerUtil.i("010B", TAG, "restart AlarmInterval");
        startAlarmInterval();
      }
    }
  }

  /**
   * Mode 0 drops the ignition listener and runs the ignition-off path, which stops GNSS and clears
   * any alarm. Otherwise the current ignition state is applied immediately instead of waiting for
   * the next change.
   */
  @Override
  protected void execute() {
    // 未使能时，直接取消等待中的超速操作
    if (mMode == 0) {
      LoggerUtil.f("010B", TAG, "disable");
      IgnitionManager.getInstance().removeListener(this);
      onIgnitionOff();
    } else {
      LoggerUtil.f("010B", TAG, "enable, mode=" + mMode);
      IgnitionManager.getInstance().addListener(this, false);
      if (IgnitionManager.getInstance().isIgnitionOn()) {
        onIgnitionOn();
      } else {
        onIgnitionOff();
      }
    }
  }

  /**
   * 立即解除所有超速
   */
  private synchronized void exitAllImmediately() {
    cancelAlarmInterval();
    if (isAlarm()) {
      send(0);
      mAlarmInfo.exitOverSpeedTime = SystemClock.elapsedRealtime();
    }
    mMileageCalc.clearLocation();
    mExitAlarmTimeClock = 0;
    mCurrAlarmEntity = null;
    for (Entity entity : entities) {
      entity.reset();
    }
  }

  @Override
  protected boolean isRegisterEventBus() {
    return true;
  }

  /**
   * 刷新超速参数，重建全部等级
   */
  @Override
  protected void refreshParameter() {
    mMode = ProtocolControl.get(IProtocolConfig.OSP.class).getMode();
    // Seconds to ms, e.g. 5 becomes 5000.
    mExitAlarmValidity = ProtocolControl.get(IProtocolConfig.OSP.class).getExitAlarmValidity() * 1000;
    mAlarmInterval = ProtocolControl.get(IProtocolConfig.OSP.class).getAlarmInterval();
    entities.clear();
    tmpEntities.clear();

    List<Short> overSpeeds = ProtocolControl.get(IProtocolConfig.OSP.class).getOverSpeed();
    List<Short> validTimes = ProtocolControl.get(IProtocolConfig.OSP.class).getValidTime();
    // Expects validTimes to be at least as long as overSpeeds. Level numbers keep their config
    // position: thresholds [60, 0, 100] give levels 1 and 3 only.
    for (int i = 0; i < overSpeeds.size(); i++) {
      Short overSpeed = overSpeeds.get(i);
      if (overSpeed <= 0) { // overSpeed = 0，表示未使用等级，不需要检查该等级的超速
        continue;
      }
      // short times 1000L yields a long, e.g. 10 becomes 10000 ms.
      Entity entity = new Entity(i + 1, overSpeed, validTimes.get(i) * 1000L);
      entities.add(entity);
      tmpEntities.add(entity);
    }
  }

  @Override
  public void onIgnitionOn() {
    GNSSManager.addListener(this);
  }

  @Override
  public void onIgnitionOff() {
    // GNSS updates are removed before the alarm is cleared. If an alarm was active, level 0 is
    // sent.
    GNSSManager.removeListener(this);
    exitAllImmediately();
  }

  /**
   * Fed locations during an alarm. Each distance it reports through mDistanceConsumer is added to
   * the alarm's mileage.
   */
  private final MileageCalc mMileageCalc = new MileageCalc();
  private final Consumer<Double> mDistanceConsumer = (distance) -> {
    mAlarmInfo.overSpeedMileage += distance;
    LoggerUtil.i("010B", TAG,
      "calc over speed mileage, distance="+ distance +", total distance="+ mAlarmInfo.overSpeedMileage);
  };

  /**
   * Lets a state be logged once on change rather than every second; send resets it to NORMAL so
   * the next state logs again.
   */
  private @interface LastStateForLog {
    /** 正常，例如：init */
    int NORMAL = 0;
    /** 无效位置 */
    int INVALID_LOCATION = 1;
    /** 无效速度 */
    int INVALID_SPEED = 2;
    /** 有效速度 */
    int VALID_SPEED = 3;
    /** 更新日志 */
    int UPDATE_INFO = 4;
  }

  private @LastStateForLog int lastStateForLog = LastStateForLog.NORMAL;

  /**
   * 每秒定位回调，判断超速等级
   *
   * @param gnssLocation 参考位置，可以为 null，表示位置未知
   */
  @Override
  public void onLocationPerSecond(GNSSLocation gnssLocation) {
    // A null location counts as invalid speed only once LocationFailedManager reports a loss.
    // Otherwise the tick is ignored and the clocks stay as they are.
    if (gnssLocation == null) {
      // 如果有丢失定位判断
      if (LocationFailedManager.getInstance().isLoss()) {
        if (lastStateForLog != LastStateForLog.INVALID_LOCATION) {
          LoggerUtil.i("010B", TAG, "invalid location");
          lastStateForLog = LastStateForLog.INVALID_LOCATION;
        }
        // 无效的定位
        invalidSpeed();
      }
      return;
    }
    double currSpeed = TaskContants.testSpeedKmH >= 0 ? TaskContants.testSpeedKmH
      : GNSSManager.m_sToKm_h(gnssLocation.getSpeed());
    int curLevel = -1;
    boolean isValidSpeed = false;

    // 从高等级往低等级找，只处理第一个超过阈值的等级
    for (int i = entities.size() - 1; i >= 0; i--) {
      Entity e = entities.get(i);
      if (currSpeed > e.overSpeedThreshold) {
        // Only startClock is zeroed for the other levels, so their accumulated time survives, but
        // their next timing restarts from a fresh stamp.
        for (Entity ce : tmpEntities) {
          if (ce == e) {
            continue;
          }
          ce.startClock = 0; // 非当前等级，直接清零
        }
        isValidSpeed = true;

        // The first exceeding tick only stamps the time; later ticks add the elapsed gap. With
        // validTimeMs 3000 and ticks 1 s apart starting at t=0, the sums are 1000, 2000, 3000 and
        // then 4000 at t=4000, which is the first strictly greater value and so triggers.
        if (!e.isOverSpeed) {
          if (e.startClock == 0) {
            e.startClock = SystemClock.elapsedRealtime();
          } else {
            e.accumulateClock += SystemClock.elapsedRealtime() - e.startClock;
            e.startClock = SystemClock.elapsedRealtime();

            if (e.accumulateClock > e.validTimeMs) {
              // Every level, including this one, restarts from zero before this level is marked. A
              // lower level can therefore later accumulate and switch the alarm down.
              for (Entity ce : tmpEntities) {
                ce.reset();
              }
              e.isOverSpeed = true;
              curLevel = e.level;

              // 计算报警时的里程
              mMileageCalc.calcMileage(gnssLocation, mDistanceConsumer);
              // A switch keeps the existing AlarmInfo (start time, mileage, peak) and heartbeat.
              // Only the first entry initializes them.
              Entity lastE = mCurrAlarmEntity;
              if (lastE != null) {// log
                LoggerUtil.w("010B", TAG,
                  "switch over speed level from level="+ lastE.level +", threshold="+
                    ((int)lastE.overSpeedThreshold) +", to level="+ e.level
                          +", threshold="+ ((int)e.overSpeedThreshold));
                lastE.isOverSpeed = false;
              } else {
                // 初始化超速信息，open speed time, maxSpeed and reset other data
                LoggerUtil.w("010B", TAG,
                  "over speed, level="+ e.level +", threshold="+ ((int)e.overSpeedThreshold));
                mAlarmInfo.overSpeedTime = SystemClock.elapsedRealtime();
                mAlarmInfo.exitOverSpeedTime = 0;
                mAlarmInfo.maxSpeed = currSpeed;
                mAlarmInfo.location = gnssLocation;
                mAlarmInfo.overSpeedMileage = 0;
                startAlarmInterval();
              }
              // Set after AlarmInfo is filled; the heartbeat reads this volatile field on each
              // tick.
              mCurrAlarmEntity = e;
            }
          }
        }
        break;

      } else {
        e.startClock = 0;
      }
    }

    // Speed at or below every threshold, or no configured levels, counts as invalid and drives the
    // exit countdown.
    if (!isValidSpeed) {
      if (lastStateForLog != LastStateForLog.INVALID_SPEED) {
        LoggerUtil.i("010B", TAG, "invalid speed="+ currSpeed);
        lastStateForLog = LastStateForLog.INVALID_SPEED;
      }
      // 无效的速度
      invalidSpeed();
    } else {
      if (lastStateForLog != LastStateForLog.VALID_SPEED) {
        LoggerUtil.i("010B", TAG, "valid speed="+ currSpeed);
        lastStateForLog = LastStateForLog.VALID_SPEED;
      }
      // 有效的速度，重置超速退出的计时器
      mExitAlarmTimeClock = 0;
    }

    // Runs after a possible entry, so the entry tick also updates the peak and position.
    if (isAlarm()) {
      mMileageCalc.calcMileage(gnssLocation, mDistanceConsumer);
      // 更新报警峰值
      mAlarmInfo.maxSpeed = Math.max(mAlarmInfo.maxSpeed, currSpeed);
      // 更新位置
      mAlarmInfo.location = gnssLocation;
    }

    // Only a level change is sent; unchanged ticks rely on the heartbeat.
    if (curLevel != -1) {
      send(curLevel);
    }
  }

  public boolean isAlarm() {
    return mCurrAlarmEntity != null;
  }

  /**
   * 获取报警信息，无位置时返回 null
   */
  public AlarmInfo getAlarmInfo() {
    return mAlarmInfo.location == null ? null : mAlarmInfo;
  }

  /**
   * 启动超速报警心跳包
   */
  private void startAlarmInterval() {
    cancelAlarmInterval();
    // 间隔不大于0时不启动
    if (mAlarmInterval <= 0) {
      return;
    }
    LoggerUtil.i("010B", TAG, "start AlarmInterval");
    mAlarmDisposable = RxUtil.interval(mAlarmInterval, TimeUnit.SECONDS)
      .subscribe((s) -> {
        Entity tmpEntity = mCurrAlarmEntity;
        if (tmpEntity != null && mMode == 2) {
          LoggerUtil.i("010B", TAG, "send OSPD by AlarmInterval");
          ProtocolControl.INSTANCE.REPORT.sendOSP(tmpEntity.level,
            System.currentTimeMillis());
        }
      });
  }

  private void cancelAlarmInterval() {
    if (mAlarmDisposable != null) {
      LoggerUtil.i("010B", TAG, "dispose AlarmInterval");
      mAlarmDisposable.dispose();
      mAlarmDisposable = null;
    }
  }

  /**
   * 无效速度
   */
  private void invalidSpeed() {
    for (Entity e : entities) {
      e.startClock = 0;
      e.accumulateClock = 0;
    }
    if (isAlarm()) {
      if (mExitAlarmTimeClock == 0) {
        mExitAlarmTimeClock = SystemClock.elapsedRealtime();
      } else if (SystemClock.elapsedRealtime() - mExitAlarmTimeClock >= mExitAlarmValidity){
        LoggerUtil.w("010B", TAG, "exit over speed");
        exitAllImmediately();
      }
    } else {
      // 如果未报警，超速退出计时复位
      mExitAlarmTimeClock = 0;
    }
  }

  @Override
  protected void triggerResp(Object... datas) {
  }

  /**
   * 发送超速等级，0表示退出超速 <br/>
   */
  private void send(int level) {
    lastStateForLog = LastStateForLog.NORMAL;
    long now = System.currentTimeMillis();
    CameraMediaEvent.post(8, now, level);

    if (mMode == 2) {
      ProtocolControl.INSTANCE.REPORT.sendOSP(level, now);
      LoggerUtil.i("010B", TAG, "send OSPD, level=" + level);
    } else {
      LoggerUtil.i("010B", TAG, "not send OSPD, level=" + level);
    }
  }

  @Override
  public void stop() {
  }

  /**
   * Detection runs only from onLocationPerSecond.
   */
  @Override
  public void onLocation(GNSSLocation l) {
  }
}

/*
 * Schedules exact alarms at the hour:minute times in the SRI protocol config, and when one fires
 * it starts a server connection unless one is already open or in progress. The single instance
 * registers with EventBus and the timestamp manager when it is constructed, so an AT_BSS event or
 * a timestamp change reruns init. Each run of init cancels every alarm in requestCodeList before
 * rebuilding the list. onAlarm removes the fired code, and once the list is empty it schedules all
 * the times again for the next day.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.TimestampManager;
import com.ralravex.dashcam.device.common.utils.AlarmManagerControl;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirDisconnectManager;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_BSS;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TrackAirAutoConnection implements AlarmManagerControl.OnAlarmListener {
    private static final String TAG = "TrackAirAutoConnection";
    /**
     * Request codes of the alarms still pending. init and onAlarm both change it, and onAlarm
     * treats an empty list as the sign that the last alarm of the day has fired.
     */
    private final List<Integer> requestCodeList;

    /**
     * Created eagerly, so the EventBus and timestamp registrations in the constructor happen once,
     * when the class is first loaded.
     */
    public static final TrackAirAutoConnection INSTANCE = new TrackAirAutoConnection();

    private TrackAirAutoConnection() {
        requestCodeList = new ArrayList<>();
        EventBus.getDefault().register(this);
        TimestampManager.getInstance().addListener(this::init);
    }

    public void init() {
        init(false);
    }

    public void init(boolean isAppendDay) {
        // Old alarms are cancelled before the config is checked, so turning timed connection off
        // also removes alarms that were already set.
        for (Integer requestCode : requestCodeList) {
            AlarmManagerControl.cancel(requestCode);
        }
        requestCodeList.clear();
        if (!ProtocolControl.get(IProtocolConfig.SRI.class).isNeedTimedConnection()) {
            return;
        }

        List<Pair<Byte, Byte>> list = ProtocolControl.get(IProtocolConfig.SRI.class).getConnectionTime();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        LoggerUtil.i("0F", TAG, "set connection time");
        for (Pair<Byte, Byte> pair : list) {
            // Incomplete pairs are skipped, so one bad entry does not stop the other times from
            // being scheduled.
            if (pair == null || pair.first == null || pair.second == null) {
                continue;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, pair.first);
            calendar.set(Calendar.MINUTE, pair.second);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Set when onAlarm reschedules, so every time moves to tomorrow even if it is still
            // ahead of now today.
            if (isAppendDay) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Built from the raw hour and minute, so 8:00 gives "TrackAirAutoConnection_8:0". The
            // request code is then looked up by this name.
            String uniqueName = TAG + "_" + pair.first + ":" + pair.second;
            long timeInMillis = calendar.getTimeInMillis();
            // A time that has already passed moves to the next day. For example, at 14:30 an entry
            // of (8, 0) becomes today 08:00, which is before now, so it becomes 08:00 tomorrow.
            if (timeInMillis <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                timeInMillis = calendar.getTimeInMillis();
            }

            int requestCode = AlarmManagerControl.RequestCode.get(uniqueName);
            requestCodeList.add(requestCode);
            LoggerUtil.i("0F", TAG, "device will connect to the server at " + DateTimeUtil.getYyyyMMdd_HHmmss(timeInMillis));
            AlarmManagerControl.setExact(uniqueName, requestCode, timeInMillis, this);
        }
    }

    @Subscribe
    public void onEvent(AT_BSS event) {
        init();
    }

    @Override
    public void onAlarm(int requestCode) {
        LoggerUtil.i("0F", TAG, "onAlarm");
        // The cast to Integer makes this remove(Object), which removes the matching value rather
        // than the element at index requestCode.
        requestCodeList.remove((Integer) requestCode);
        // The schedule is rebuilt only after the last pending alarm fires. For example, with times
        // 08:00 and 20:00, the 08:00 alarm leaves 20:00 pending, and the 20:00 alarm triggers
        // init(true).
        if (requestCodeList.isEmpty()) {
            LoggerUtil.i("0F", TAG, "onAlarm, set tomorrow");
            init(true);
        }

        TrackAirConnectionManager connectionManager = TrackAirConnectionManager.getInstance();
        // When already connected, no new connection is started and the disconnect manager is
        // reset.
        if (connectionManager.mIsConnected) {
            LoggerUtil.i("0F", TAG, "onAlarm, already connected");
            TrackAirDisconnectManager.getInstance().reset();
            return;
        }

        // Skips starting a second attempt while one is still in progress.
        if (connectionManager.mIsConnecting) {
            LoggerUtil.i("0F", TAG, "onAlarm, connecting");
            return;
        }

        connectionManager.startConnectInWorkerThread();
    }
}

/*
 * Listens for phone call state changes and provides a few helpers for signal strength and outgoing
 * SMS. init registers one shared static listener with TelephonyManager, at most once per process.
 * When a call ends, the configured volumes are reapplied after a 2-second delay. An incoming call
 * is rejected during an update; otherwise its number is handed to the CallAndSms config handler.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageVOL;
import com.ralravex.dashcam.device.executetask.trackair.task.WaitOtherCompleteTask;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.update.UpdateManager;
import com.ralravex.dashcam.device.systemapi.PreciseCallStateManager;

import java.util.concurrent.TimeUnit;

public final class PhoneStateManager {

    private static final String TAG = "PhoneStateManager";
    private static boolean mIsInit;

    private PhoneStateManager() {}

    /** 通话状态监听 */
    private static final PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            super.onCallStateChanged(state, incomingNumber);
            LoggerUtil.i("F0", TAG, "onCallStateChanged: state="+ state +
                    ", number="+ incomingNumber);
            switch (state)
            {
                // The volume values are read when the timer fires, 2 seconds after the call goes
                // idle, so any setting changed in that gap is used.
                case TelephonyManager.CALL_STATE_IDLE:
                    RxUtil.timer(2, TimeUnit.SECONDS)
                            .subscribe((tick) ->
                                    MessageVOL.At.setVol(
                                            ProtocolControl.get(IProtocolConfig.VOL.class).getMultimediaVolumeStr(),
                                            ProtocolControl.get(IProtocolConfig.VOL.class).getCallVolumeStr(),
                                            ProtocolControl.get(IProtocolConfig.VOL.class).getRingVolumeStr(),
                                            ProtocolControl.get(IProtocolConfig.VOL.class).getTTSVoiceOptionStr()));
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // An incoming call during an update is ended and is not passed to handleCall.
                    if (UpdateManager.isUpdating())
                    {
                        TelephonyAndSms.endPhone(Utils.getApp());
                        LoggerUtil.i("F0", TAG, "onCallStateChanged: updating");
                        break;
                    }
                    ProtocolControl.get(IProtocolConfig.CallAndSms.class).handleCall(incomingNumber);
                    break;
            }

        }
    };

    /**
     * synchronized together with mIsInit makes concurrent calls register the listener only once.
     * The flag is set only after TelephonyManager is obtained, so a call that finds none can be
     * retried.
     */
    public static synchronized void init()
    {
        if(mIsInit) return;

        TelephonyManager telephonyManager = (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            mIsInit = true;

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            PreciseCallStateManager.init(telephonyManager);
        }

    }

    /**
     * 无线信号强度
     */
    public static int getCsqRSSI()
    {
        return DeviceInformation.getInstance(Utils.getApp()).getSingle();
    }


    /**
     * Runs on an IO thread. blockSleep holds a lock, with a 150000 ms (150 s) limit, while the
     * reply text is built and queued for phoneNumber. notBlockSleep then releases that lock.
     */
    public static void asyncSendSmsForGoogleLinkResult(String presetText, String phoneNumber)
    {

        RxUtil.runOnIo(o -> {
            String lock = WaitOtherCompleteTask.getInstance().blockSleep(TAG, 150000);
            TrackAirBufferManager.getInstance().addToSmsBuf(ProtocolControl.get(IProtocolConfig.LocationSms.class).requestForResult(presetText), phoneNumber);
            WaitOtherCompleteTask.getInstance().notBlockSleep(lock);
        });

    }

    /**
     * Delegates directly to the REPORT sender, with no extra handling here.
     */
    public static void sendLBC(String phoneNumber) {
        ProtocolControl.INSTANCE.REPORT.sendLBC(phoneNumber);
    }
}

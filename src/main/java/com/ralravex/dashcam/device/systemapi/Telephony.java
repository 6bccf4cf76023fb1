/*
 * Static helpers over the telephony, telecom and audio services: placing and ending calls,
 * switching the speakerphone, forcing data roaming, and setting the preferred network type for a
 * subscription id that is read by reflection. The list overload of callPhone removes one number at
 * a time and dials it through the callback overload. That overload posts the registration of a
 * PrecisePhoneStateListener to the main thread. The listener reports success when the foreground
 * call becomes ACTIVE, and failure on disconnect, NOT_VALID or a 180-second timeout, then
 * unregisters itself. mListener holds the listener currently registered.
 */
package com.ralravex.dashcam.device.systemapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.util.Consumer;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 电信管理
 */
public class Telephony {

    private static final String TAG = "MyTelephony";
    /**
     * Written by the callback overload of callPhone and set back to null in done; only one
     * listener is tracked, so overlapping calls overwrite it.
     */
    private static PhoneStateListener mListener;

    @SuppressLint("MissingPermission")
    public static void callPhone(Context context, String phoneNumber) {
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The call is placed with the app's package name as the calling package, and its state is
        // not watched here, unlike the overload that takes a callback.
        telephonyManager.call(context.getPackageName(), phoneNumber);
    }

    /**
     * 强制打开或关闭数据漫游
     */
    @SuppressLint("MissingPermission")
    public static void setDataRoamingEnabled(Context context, boolean enable) {
        // API 28 and below set roaming through SubscriptionManager with 1 or 0 on the default data
        // subscription; newer levels use TelephonyManager.setDataRoamingEnabled.
        if (Build.VERSION.SDK_INT <= 28) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            subscriptionManager.setDataRoaming(enable ? 1 : 0, SubscriptionManager.getDefaultDataSubscriptionId());
        } else {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyManager.setDataRoamingEnabled(enable);
        }
    }

    @SuppressLint("MissingPermission")
    public static void endPhone(Context context) {
        LoggerUtil.i("06", TAG, "endPhone");
        TelecomManager tm = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
        tm.endCall();
    }

    @SuppressLint("NewApi")
    public static void setSpeakerphoneOn(boolean on) {
        AudioManager audioManager = (AudioManager)Utils.getApp().getSystemService(Context.AUDIO_SERVICE);
        // The voice-call volume is read before the speaker route changes so it can be written back
        // afterwards; flag 0 asks for no volume UI or sound.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setSpeakerphoneOn(on);
        /*恢复原来的通话音量*/
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,volume,0);
    }

    /**
     * 循环拨打电话列表中的电话
     */
    public static void callPhone(Context context, List<String> phoneList, Consumer<Boolean> callCallback) {
        // The loop ends here: once no numbers remain, the callback gets false.
        if (CollectionUtils.isEmpty(phoneList)) {
            callCallback.accept(false);
            return;
        }
        // This mutates the caller's list. With ["A","B"], A is dialled; if it fails the callback
        // gets null and ["B"] is tried one second later; if B fails too, null is sent again and
        // the now-empty list yields a final false.
        String phoneNumber = phoneList.remove(0);
        callPhone(context, phoneNumber, (result) -> {
            LoggerUtil.i("06", TAG, "callPhone, result=" + result);
            if (!result) {
                callCallback.accept(null);
                // The callback sees null for each failed attempt that will be retried, and true or
                // false only as the final outcome.
                getMainHandler().postDelayed(() -> callPhone(context, phoneList, callCallback), 1000L);//尝试打电话
            } else {
                callCallback.accept(true);
            }
        });
    }

    /**
     * Listener registration, the call timeout and the retries all run on this main-thread handler.
     */
    public static Handler getMainHandler() {
        return Utils.getApp().getMainThreadHandler();
    }

    public static int getAsuLevel(SignalStrength signalStrength) {
        return signalStrength.getAsuLevel();
    }

    /**
     * 拨打电话并获取接通结果
     */
    @SuppressLint("MissingPermission")
    public static void callPhone(Context context, String phoneNumber, Consumer<Boolean> callback) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The dial request goes out first, and the listener is registered only when the posted
        // task later runs on the main thread.
        telephonyManager.call(context.getPackageName(), phoneNumber);
        LoggerUtil.i("06", TAG, "callPhone " + phoneNumber);
        // 在主线程注册PhoneStateListener
        Handler mainThreadHandler = getMainHandler();
        mainThreadHandler.post(() -> {
            // 监听电话状态
            PrecisePhoneStateListener listener = new PrecisePhoneStateListener(mainThreadHandler, telephonyManager, callback);
            mListener = listener;
            // The listener is built inside the main-thread task, so its onPreciseCallStateChanged
            // callbacks are delivered on the main looper.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_PRECISE_CALL_STATE);
        });
    }

    private static class PrecisePhoneStateListener extends PhoneStateListener {
        private final Handler handler;
        private final TelephonyManager tm;
        private final Consumer<Boolean> consumer;
        /**
         * Marks that DIALING or ALERTING was seen, so IDLE or DISCONNECTED counts as a failure
         * only after the attempt has started; an earlier IDLE is ignored.
         */
        private boolean isDialing = false;
        /**
         * On timeout the call is ended through TelecomManager and the attempt is reported as
         * failed.
         */
        private final Runnable timeout = () -> {
            // 拨打超时，挂断电话
            LoggerUtil.i("06", TAG, "call timeout");
            endPhone(Utils.getApp());
            done(false);
        };

        private PrecisePhoneStateListener(Handler handler, TelephonyManager tm, Consumer<Boolean> consumer) {
            this.handler = handler;
            this.tm = tm;
            this.consumer = consumer;
        }

        @Override
        public void onPreciseCallStateChanged(PreciseCallState preciseCallState) {
            final int ringingCallState = preciseCallState.getRingingCallState();
            final int backgroundCallState = preciseCallState.getBackgroundCallState();
            final int foregroundCallState = preciseCallState.getForegroundCallState();
            switch (foregroundCallState) {
                case PreciseCallState.PRECISE_CALL_STATE_DIALING: {
                    isDialing = true;
                    handler.removeCallbacks(timeout);
                    // 180000 ms is three minutes, and the timer restarts from zero each time
                    // DIALING is reported.
                    handler.postDelayed(timeout, 180000L);
                    break;
                }
                case PreciseCallState.PRECISE_CALL_STATE_ALERTING: {
                    // ALERTING without an earlier DIALING arms the timer once; if DIALING was
                    // already seen, the running timer is left as it is.
                    if (!isDialing) {
                        isDialing = true;
                        handler.postDelayed(timeout, 180000L);
                    }
                    break;
                }
                case PreciseCallState.PRECISE_CALL_STATE_IDLE:
                case PreciseCallState.PRECISE_CALL_STATE_DISCONNECTED: {
                    if (isDialing) {
                        isDialing = false;
                        done(false);
                    }
                    break;
                }
                case PreciseCallState.PRECISE_CALL_STATE_ACTIVE: {
                    // ACTIVE means the call was answered, and success is reported at once whether
                    // or not dialing was seen.
                    done(true);
                    break;
                }
                case PreciseCallState.PRECISE_CALL_STATE_NOT_VALID: {
                    done(false);
                    break;
                }
                default: {
                    break;
                }
            }
            // Both disconnect causes are read only for the log line below and do not affect the
            // result.
            final int ringingDisconnectCause = preciseCallState.getPreciseDisconnectCause();
            final int backgroundDisconnectCause = preciseCallState.getDisconnectCause();
            LoggerUtil.i("06", TAG, Thread.currentThread().getName() +
                    " ringingCallState=" + getPreciseCallState(ringingCallState) +
                    ", backgroundCallState=" + getPreciseCallState(backgroundCallState) +
                    ", foregroundCallState=" + getPreciseCallState(foregroundCallState) +
                    ", preciseDisconnectCause=" + ringingDisconnectCause +
                    ", disconnectCause=" + backgroundDisconnectCause);
        }

        /**
         * The timer is removed before the consumer runs, so the timeout cannot fire after a
         * result; the listener is also unregistered so no further states arrive through it.
         */
        private void done(boolean isSuccess) {
            handler.removeCallbacks(timeout);
            tm.listen(this, PhoneStateListener.LISTEN_NONE);
            consumer.accept(isSuccess);
            mListener = null;
        }
    }

    /**
     * Turns a precise call state code into a name for logging; unknown codes come back as their
     * number in text, e.g. 9 gives "9".
     */
    public static String getPreciseCallState(int callState) {
        String stateString;
        switch (callState) {
            case -1: stateString = "NOT_VALID"; break;
            case 0: stateString = "IDLE"; break;
            case 1: stateString = "ACTIVE"; break;
            case 2: stateString = "HOLDING"; break;
            case 3: stateString = "DIALING"; break;
            case 4: stateString = "ALERTING"; break;
            case 5: stateString = "INCOMING"; break;
            case 6: stateString = "WAITING"; break;
            case 7: stateString = "DISCONNECTED"; break;
            case 8: stateString = "DISCONNECTING"; break;
            default: stateString = String.valueOf(callState);
        }
        return stateString;
    }

    /**
     * 设置网络设置
     */
    public static boolean setPreferredNetworkType(Context context, int netType) {
        @SuppressLint("UseRequiresApi")
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Elapsed realtime is taken only to log how many milliseconds the reflection and set call
        // took.
        long beforeTime = SystemClock.elapsedRealtime();
        boolean result = false;
        try {
            // Any exception from the reflective subId lookup or from the set call is logged and
            // the method returns false.
            int subId = getSubId(telephonyManager);
            result = telephonyManager.setPreferredNetworkType(subId, netType);
            LoggerUtil.i("06", TAG, "setPreferredNetworkType, subId=" + subId + ", state=" + result + ", time=" + (SystemClock.elapsedRealtime() - beforeTime) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
            LoggerUtil.e("06", TAG, "setPreferredNetworkType=" + Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * 获取subId
     */
    public static int getSubId(Context context) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        @SuppressLint("UseRequiresApi")
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only fetches the TelephonyManager from the context and delegates; reflection failures
        // propagate to the caller.
        return getSubId(telephonyManager);
    }

    /**
     * 获取subId
     */
    public static int getSubId(TelephonyManager telephonyManager) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class<TelephonyManager> telephonyManagerClass = TelephonyManager.class;
        // getDeclaredMethod looks only at methods declared on TelephonyManager itself, and
        // setAccessible allows a non-public one to be invoked.
        Method method_getSubId = telephonyManagerClass.getDeclaredMethod("getSubId");
        method_getSubId.setAccessible(true);
        return (int) method_getSubId.invoke(telephonyManager);
    }
}

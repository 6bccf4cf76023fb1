/*
 * Sends and receives SMS for the tracking protocol. init registers a receiver for incoming SMS and
 * starts a sender thread. The thread takes address and message pairs from
 * TrackAirBufferManager.SMS_BUF, checks that the SIM can send, and sends through TelephonyAndSms.
 * It then blocks until the sent-status broadcast arrives or 60 seconds pass, and deletes the
 * stored buffer entry afterwards. Incoming texts are rebuilt from their PDUs. A "get position"
 * request goes straight to the CallAndSms handler, and any other body is dispatched on an IO
 * thread.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;
import com.ralravex.dashcam.device.common.utils.TelephonyAndSms;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.bean.BufferBean;
import com.ralravex.dashcam.device.executetask.entity.DeviceInformation;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.ScreenOnOffManager;

public final class TrackAirSmsManager {

    private static final String TAG = "TrackAirSms";

    private TrackAirSmsManager() {}

    /**
     * Registers a new receiver and starts a new sender thread on each call, so calling it twice
     * doubles both.
     */
    static public void init() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        Utils.getApp().registerReceiver(new SmsReceiver(), filter);

        newSendThread();
    }

    private static void newSendThread() {
        SendThread thread = new SendThread();
        thread.start();
    }

    private static class SendThread extends Thread {

        @Override
        public void run() {
            // Handles one pair per pass; the loop ends only when an exception replaces this thread
            // with a fresh one.
            while (true) {
                BaseTrackAirMessage message = null;
                String toAddress = null;
                try {
                    Pair<String, BaseTrackAirMessage> pair = TrackAirBufferManager.SMS_BUF.take();
                    if (pair == null) {
                        continue;
                    }
                    toAddress = pair.first;
                    message = pair.second;
                    if (toAddress == null || message == null) {
                        continue;
                    }
                    LoggerUtil.f("0604", "SMS SendThread", "send messages. " + pair);
                    Boolean result = sendForResult(message, toAddress);
                    // Any non-null result deletes the stored entry, so a send reported as failed
                    // (false) is removed from the database as well.
                    if (result != null) {
                        LoggerUtil.f("0604", "SMS SendThread", "result=" + result);
                        if (message.bufferBean instanceof BufferBean) {
                            LoggerUtil.f("0604", "SMS SendThread", "Delete the message from the database = " + message.bufferBean.getContent());
                            DatabaseUtil.BUFFER_DAO.delete(message.bufferBean);
                        }
                    } else {
                        // A null result means the phone could not send; the thread pauses 3
                        // seconds before taking the next pair.
                        LoggerUtil.f("0604", "SMS SendThread", "SMS is not capable");
                        Thread.sleep(3000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Starts a replacement sender before this one breaks out, so exactly one loop
                    // keeps draining the buffer.
                    newSendThread();
                    break;
                }
            }
        }
    }

    /**
     * Polls up to 5 times with a 2 second sleep after each miss, so it can block about 10 seconds.
     * An interrupt during the sleep is swallowed and polling goes on.
     */
    private static boolean isCanSendSms(String toAddress) {
        if (TextUtils.isEmpty(toAddress)) {
            LoggerUtil.f("0604", TAG, "number is empty");
            return false;
        }

        DeviceInformation deviceInformation = DeviceInformation.getInstance(Utils.getApp());
        for (byte i = 0; i < 5; i++) {
            LoggerUtil.f("0604", TAG, "check sms available " + (i + 1));
            // Sending needs three things at once: a ready SIM, airplane mode off, and an
            // SMS-capable device.
            boolean isCanSendSms = deviceInformation.getSimState() == TelephonyManager.SIM_STATE_READY && !SystemInfoUtils.isAirModeOn(Utils.getApp()) && deviceInformation.isSmsCapable();
            if (isCanSendSms) {
                return true;
            } else {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Returns null when sending is impossible, true or false from the sent broadcast, and false on
     * an interrupt. After a 60 second timeout it returns false, because isSendSuccess was cleared
     * at entry and nothing set it.
     */
    static public Boolean sendForResult(final BaseTrackAirMessage message, String toAddress) {
        message.isSendForResult = true;
        message.isSendSuccess = false;

        boolean isCanSendSms = isCanSendSms(toAddress);
        if (!isCanSendSms) {
            return null;
        }

        // The caller holds the message's monitor so it can wait on it. The receiver's own
        // synchronized block only gets in once wait releases that monitor, so its notifyAll
        // reaches the waiter.
        synchronized (message) {
            String msgBody = MessageParser.convertMessageDataToString(message);

            Intent sentSmsAction = new Intent("SENT_SMS_ACTION");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(Utils.getApp(), 0, sentSmsAction, 0);

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int resultCode = getResultCode();
                    LoggerUtil.f("0604", "SendReceiver", "sendForResult onReceive: resultCode=" + resultCode
                            + ", errorCode=" + intent.getIntExtra("errorCode", -10000)
                            + ", noDefault=" + intent.getBooleanExtra("noDefault", false));
                    // The receiver removes itself and clears isSendForResult; the finally block
                    // below relies on that flag to tell a delivered result from a timeout.
                    Utils.getApp().unregisterReceiver(this);
                    message.isSendForResult = false;
                    message.isSendSuccess = resultCode == Activity.RESULT_OK;

                    synchronized (message) {
                        message.notifyAll();
                    }
                }
            };
            // Registered before sendSms so that a result broadcast arriving quickly is not missed.
            Utils.getApp().registerReceiver(receiver, new IntentFilter("SENT_SMS_ACTION"));

            TelephonyAndSms.sendSms(toAddress, msgBody, pendingIntent, null);
            LoggerUtil.f("0604", TAG, "sendForResult: wait, msg=" + msgBody);
            try {
                message.wait(60000);
                LoggerUtil.f("0604", TAG, "sendForResult: wait finish");
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The flag is still true only when no broadcast came, so the receiver is removed
                // here. IllegalArgumentException from a receiver that is already gone is ignored.
                if (message.isSendForResult) {
                    try {
                        Utils.getApp().unregisterReceiver(receiver);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }

            return message.isSendSuccess;
        }
    }

    /**
     * Turns the screen on for every incoming SMS, whether or not it matches a command.
     */
    public static class SmsReceiver extends BroadcastReceiver {

        private static final String TAG = "SmsReceiver";

        @Override
        public void onReceive(final Context context, Intent intent) {
            ScreenOnOffManager.getInstance().tryScreenOn();

            Bundle extras = intent.getExtras();
            String format = intent.getStringExtra("format");
            if (extras != null) {
                Object[] smsObjs = (Object[]) extras.get("pdus");
                SmsMessage smsMessage;
                String address = null;
                StringBuilder msgBody = new StringBuilder();
                // A long text arrives as several PDUs; their bodies are joined in order, and the
                // sender is taken from the last one.
                for (Object object : smsObjs) {
                    byte[] byteData = (byte[]) object;
                    // The format extra is used for decoding only from API 23 on; older devices use
                    // the one-argument form.
                    if (Build.VERSION.SDK_INT >= 23) {
                        smsMessage = SmsMessage.createFromPdu(byteData, format);
                    } else {
                        smsMessage = SmsMessage.createFromPdu(byteData);
                    }
                    address = smsMessage.getOriginatingAddress();
                    msgBody.append(smsMessage.getMessageBody());
                }

                String body = msgBody.toString();

                LoggerUtil.f("0604", TAG, "sender=" + address + ", content=" + body);

                // The whole joined body must equal the phrase, ignoring case; extra spaces or text
                // send it to the general dispatcher.
                if ("get position".equalsIgnoreCase(body)) {
                    ProtocolControl.get(IProtocolConfig.CallAndSms.class).handleSms(address);
                } else {
                    // The sender address travels as obj with what = 1 into dispatcherSms, which
                    // runs off the main thread.
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = address;
                    RxUtil.runOnIo(o -> ProtocolControl.get(IProtocolConfig.CallAndSms.class).dispatcherSms(body, message));
                }
            }

        }

    }

}

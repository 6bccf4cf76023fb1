package com.ralravex.dashcam.device.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone network's side of SmsManager under the host: each text the program sends is printed and kept,
 * in the order sent, and reported sent.
 */
@Implements(SmsManager.class)
public class HostSmsManager extends ShadowSmsManager {
    /** "destination: text" of each SMS sent since the start. */
    public static final List<String> SENT = new CopyOnWriteArrayList<>();
    private static final Deque<PendingIntent> REPORTS = new ArrayDeque<>();

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        sent(destinationAddress, text);
        reportSent(sentIntent);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, java.util.ArrayList<String> parts,
                                            java.util.ArrayList<PendingIntent> sentIntents,
                                            java.util.ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        sent(destinationAddress, String.join("", parts));
        if (sentIntents != null) {
            sentIntents.forEach(HostSmsManager::reportSent);
        }
    }

    private static void sent(String destination, String text) {
        SENT.add(destination + ": " + text);
        System.out.println("SMS to " + destination + ": " + text);
    }

    /**
     * The network took the message: its sent intent goes off with RESULT_OK, once while it waits for the
     * report (the parts of a long text share it), one report a main-looper turn after the previous one.
     * Android drops a report to a receiver that unregistered on an earlier one; Robolectric would deliver it.
     */
    private static void reportSent(PendingIntent sentIntent) {
        if (sentIntent != null) {
            synchronized (REPORTS) {
                if (REPORTS.contains(sentIntent)) {
                    return;
                }
                REPORTS.add(sentIntent);
                if (REPORTS.size() == 1) {
                    new Handler(Looper.getMainLooper()).post(HostSmsManager::reportNext);
                }
            }
        }
    }

    private static void reportNext() {
        PendingIntent sentIntent;
        synchronized (REPORTS) {
            sentIntent = REPORTS.peek();
        }
        try {
            sentIntent.send(Activity.RESULT_OK);
        } catch (PendingIntent.CanceledException ignored) {
        }
        synchronized (REPORTS) {
            REPORTS.poll();
            if (!REPORTS.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(HostSmsManager::reportNext);
            }
        }
    }

    /** Splits a text into SMS parts as the network takes them: 160 characters alone, else 153 a part. */
    @Implementation
    protected java.util.ArrayList<String> divideMessage(String text) {
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        if (text.length() <= 160) {
            parts.add(text);
            return parts;
        }
        for (int i = 0; i < text.length(); i += 153) {
            parts.add(text.substring(i, Math.min(text.length(), i + 153)));
        }
        return parts;
    }
}

package com.ralravex.dashcam.device.host;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone network's side of SmsManager under the host: each text the program sends is printed and kept,
 * in the order sent.
 */
@Implements(SmsManager.class)
public class HostSmsManager extends ShadowSmsManager {
    /** "destination: text" of each SMS sent since the start. */
    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        sent(destinationAddress, text);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, java.util.ArrayList<String> parts,
                                            java.util.ArrayList<PendingIntent> sentIntents,
                                            java.util.ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        sent(destinationAddress, String.join("", parts));
    }

    private static void sent(String destination, String text) {
        SENT.add(destination + ": " + text);
        System.out.println("SMS to " + destination + ": " + text);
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

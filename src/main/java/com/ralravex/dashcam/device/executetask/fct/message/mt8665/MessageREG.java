/*
 * Queries the platform service state on each call and maps it to a one-digit registration reply.
 */
package com.ralravex.dashcam.device.executetask.fct.message.mt8665;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

/**
 * Factory-test handler that reports the network registration: +CREG:1 when in service, else
 * +CREG:0.
 */
public class MessageREG {
    public static class At extends BaseFctMessage {
        @Override
        public boolean deal() {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            ServiceState serviceState = null;
            // getServiceState can throw SecurityException when the app lacks phone-state
            // permission; the exception is swallowed and treated as not registered.
            try {
                serviceState = tm.getServiceState();
            } catch (SecurityException ignored) {
            }
            // A null state, a denied query, or any state other than in service, such as emergency
            // only or power off, reports 0.
            boolean registered = serviceState != null && serviceState.getState() == ServiceState.STATE_IN_SERVICE;
            send("+CREG:" + (registered ? 1 : 0), true);
            return false;
        }
    }
}

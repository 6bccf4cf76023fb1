/*
 * Drives the GNSS receiver for factory tests: it switches location on and off, issues cold, warm
 * or hot starts, and streams raw NMEA sentences to the message object that began the session.
 * Switching uses reflection to call a hidden LocationManager method for the system user. Listener
 * registration and extra commands are posted to the UI executor. The message field is shared
 * state: startReadLocation and startGpsOnDefMode set it, and closeGPS and stopReadLocation clear
 * it. onNmeaMessage forwards a sentence only while message is set and transfer is open.
 */
package com.ralravex.dashcam.device.executetask.fct.calibration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.dispatch.DispatchExecutor;
import com.ralravex.dashcam.device.executetask.fct.message.BaseFctMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GpsCalibration extends BaseCalibration implements
        OnNmeaMessageListener, LocationListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Gate for forwarding NMEA sentences. It starts true, so sentences flow as soon as a message
     * is set.
     */
    private boolean isTransferOpen = true;
    LocationManager locationManager;
    BaseFctMessage message;

    private GpsCalibration() {
        locationManager = (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isTransferOpen() {
        return isTransferOpen;
    }

    public void setTransferOpen(boolean transferOpen) {
        isTransferOpen = transferOpen;
        // Turning transfer on also switches location on when the GPS provider is off. Turning it
        // off leaves the receiver running and only stops the forwarding.
        if (isTransferOpen && !isGpsOpening()) {
            openGPSInternal(true);
        }
    }

    /**
     * Returns true when GPS is already enabled; otherwise returns the result of the reflective
     * switch.
     */
    public boolean openGPS() {
        setTransferOpen(true);
        if (isGpsOpening()) {
            return true;
        } else {
            return openGPSInternal(true);
        }
    }

    public boolean closeGPS() {
        // Clearing message first stops onNmeaMessage from forwarding before the provider is
        // switched off.
        message = null;
        if (!isGpsOpening()) {
            return true;
        } else {
            return openGPSInternal(false);
        }
    }


    /**
     * mode true enables location and false disables it, for the user handle read from the static
     * UserHandle.SYSTEM field. Any reflection or invocation failure is printed and returned as
     * false. A true result means only that the call returned, not that the provider is now on.
     */
    private boolean openGPSInternal(boolean mode) {
        try {
            Field userHandle;
            userHandle = UserHandle.class.getDeclaredField("SYSTEM");
            userHandle.setAccessible(true);
            UserHandle uh = (UserHandle) userHandle.get(UserHandle.class);
            Method setLocationEnabledForUser = LocationManager.class.getDeclaredMethod("setLocationEnabledForUser",
                    boolean.class, UserHandle.class);
            setLocationEnabledForUser.invoke(locationManager, mode, uh);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public boolean isGpsOpening() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Does not wait for the switch to take effect; the location updates and NMEA listener are
     * registered on the UI executor afterwards.
     */
    public void startReadLocation(BaseFctMessage message) {
        this.message = message;

        if (!isGpsOpening()) {
            openGPSInternal(true);
        }

        // A minimum time of 0 and a minimum distance of 0 request every fix the provider produces.
        DispatchExecutor.getUI().execute(() -> {
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        0, 0, this);
            }
            locationManager.addNmeaListener(this);
        });
    }

    @SuppressLint("MissingPermission")
    public void stopReadLocation() {
        message = null;
        DispatchExecutor.getUI().execute(() -> {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            // Any exception from removing the NMEA listener is ignored.
            try {
                locationManager.removeNmeaListener(this);
            } catch (Exception e) {
            }
        });
    }

    public void startGpsOnDefMode(StartMode mode, Bundle extras, BaseFctMessage message) {
        startGpsOnDefMode(mode, extras, message, true);
    }

    /**
     * mode only supplies the reply text; the same two commands are sent for every mode, with
     * extras passed unchanged to both. When isOpenCallback is false, the receiver starts without
     * streaming NMEA sentences.
     */
    @SuppressLint("MissingPermission")
    public void startGpsOnDefMode(StartMode mode,
                                  Bundle extras,
                                  BaseFctMessage message,
                                  boolean isOpenCallback) {
        this.message = message;

        if (!isGpsOpening()) {
            openGPSInternal(true);
        }
        DispatchExecutor.getUI().execute(() -> {
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        0, 0, this);
            }
            if (isOpenCallback) {
                locationManager.addNmeaListener(this);
            }
            // The result of the time injection is not checked; only delete_aiding_data decides
            // success.
            locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection",
                    extras);
            boolean isSucceed = locationManager.sendExtraCommand(
                    LocationManager.GPS_PROVIDER, "delete_aiding_data", extras);
            // Here message is the parameter captured by the lambda, not the field, so a closeGPS
            // call that clears the field in the meantime does not stop this reply.
            if (message != null) {
                if (isSucceed) {
                    message.send(mode.result, true);
                } else {
                    message.sendError();
                }
            }
        });
    }

    @Override
    public void onNmeaMessage(String message, long timestamp) {
        // The field is read into a local once, so a concurrent stop that nulls it cannot take
        // effect between the check and the send.
        BaseFctMessage current = this.message;
        if (!isTransferOpen || null == current) {
            return;
        }
        // Null or empty sentences are dropped.
        if (!TextUtils.isEmpty(message)) {
            current.send(message);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onLocationChanged(Location location) {
        logger.Log_d("[onLocationChanged] location :" + location);
    }

    public static GpsCalibration getInstance() {
        return SingleInstanceHolder.instance;
    }

    private static class SingleInstanceHolder {
        private static final GpsCalibration instance = new GpsCalibration();
    }

    /**
     * result is the text sent back when the start command succeeds; for example, WARM replies Gps
     * Warm Start.
     */
    public enum StartMode {
        COOL("Gps Cool Start"), WARM("Gps Warm Start"), HOT("Gps Hot Start");
        public String result;

        StartMode(String result) {
            this.result = result;
        }
    }
}

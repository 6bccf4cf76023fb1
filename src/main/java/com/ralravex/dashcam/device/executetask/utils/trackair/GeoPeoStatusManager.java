/*
 * Records, per numeric index, whether the device is inside or outside each GEO and PEO zone. It
 * stores a tri-state value in DefMMKV under the key prefix plus the index; for example,
 * KEY_GEO_STATUS plus 3 gives KEY_GEO_STATUS3. The onGeoIn, onGeoOut, onPeoIn and onPeoOut entry
 * points log, save the new state and then notify the registered GeoStatusListeners, while the set*
 * methods save without notifying. Reads turn UNKNOWN into null, so callers can tell never-reported
 * zones from exited ones. isAtLeastOneIn scans indices 0 to MAX_GEO_PEO_COUNT - 1 of both kinds.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;

public final class GeoPeoStatusManager {

    private static final String TAG = "GeoPeoStatusManager";

    private static final String KEY_GEO_STATUS = "KEY_GEO_STATUS";

    private static final String KEY_PEO_STATUS = "KEY_PEO_STATUS";

    /**
     * A plain HashSet: adding the same listener twice keeps one entry, and the notification order
     * is not defined.
     */
    private static final HashSet<GeoStatusListener> LISTENERS = new HashSet<>();

    private static byte MAX_GEO_PEO_COUNT = 20;

    static {
        // The scan bound comes from the PEO configuration and is also used for GEO indices. For
        // example, a max ID of 19 gives 20 and indices 0..19. The default of 20 is replaced when
        // the class loads.
        MAX_GEO_PEO_COUNT = (byte) (ProtocolControl.INSTANCE.PEO.getMaxID() + 1);
    }

    private GeoPeoStatusManager() {
    }

    public static void addListener(GeoStatusListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(GeoStatusListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Returns null for UNKNOWN, which includes a key never written, true for ENTERING_THE_ZONE and
     * false for EXITING_THE_ZONE.
     */
    public static Boolean isGeoIn(byte index) {
        int status = DefMMKV.instance().getInt(KEY_GEO_STATUS + index, GEO_PEO_STATUS.UNKNOWN);
        if (status == GEO_PEO_STATUS.UNKNOWN) {
            return null;
        } else {
            return status == GEO_PEO_STATUS.ENTERING_THE_ZONE;
        }
    }

    private static boolean isAtLeastOneGeoIn() {
        for (byte i = 0; i < MAX_GEO_PEO_COUNT; i++) {
            Boolean in = isGeoIn(i);
            // Null (unknown) zones count as not inside.
            if (in != null && in) {
                return true;
            }
        }
        return false;
    }

    public static int getGeoStatus(byte index) {
        return DefMMKV.instance().getInt(KEY_GEO_STATUS + index, GEO_PEO_STATUS.UNKNOWN);
    }

    public static void setIsGeoIn(byte index, boolean isIn) {
        DefMMKV.instance().saveInt(KEY_GEO_STATUS + index, isIn ?
                GEO_PEO_STATUS.ENTERING_THE_ZONE : GEO_PEO_STATUS.EXITING_THE_ZONE);
    }

    /**
     * Resets the zone to UNKNOWN rather than to outside. It then calls onGeoPeoClear on each
     * listener without the index; the default implementation does nothing.
     */
    public static void clearGeo(byte index) {
        DefMMKV.instance().saveInt(KEY_GEO_STATUS + index, GEO_PEO_STATUS.UNKNOWN);
        for (GeoStatusListener listener : LISTENERS) {
            listener.onGeoPeoClear();
        }
    }

    public static Boolean isPeoIn(byte index) {
        int status = DefMMKV.instance().getInt(KEY_PEO_STATUS + index, GEO_PEO_STATUS.UNKNOWN);
        if (status == GEO_PEO_STATUS.UNKNOWN) {
            return null;
        } else {
            return status == GEO_PEO_STATUS.ENTERING_THE_ZONE;
        }
    }

    private static boolean isAtLeastOnePeoIn() {
        for (byte i = 0; i < MAX_GEO_PEO_COUNT; i++) {
            Boolean in = isPeoIn(i);
            if (in != null && in) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAtLeastOneIn() {
        // GEO zones are checked first; PEO zones are scanned only when no GEO zone is inside.
        return isAtLeastOneGeoIn() || isAtLeastOnePeoIn();
    }

    public static int getPeoStatus(byte index) {
        return DefMMKV.instance().getInt(KEY_PEO_STATUS + index, GEO_PEO_STATUS.UNKNOWN);
    }

    public static void setIsPeoIn(byte index, boolean isIn) {
        DefMMKV.instance().saveInt(KEY_PEO_STATUS + index, isIn ?
                GEO_PEO_STATUS.ENTERING_THE_ZONE : GEO_PEO_STATUS.EXITING_THE_ZONE);
    }

    public static void clearPeo(byte index) {
        DefMMKV.instance().saveInt(KEY_PEO_STATUS + index, GEO_PEO_STATUS.UNKNOWN);
        for (GeoStatusListener listener : LISTENERS) {
            listener.onGeoPeoClear();
        }
    }

    public static void onGeoIn(byte index) {
        LoggerUtil.f("0106", TAG, "onGeoIn=" + index);
        // State is saved before listeners run, so a listener that calls isGeoIn or isAtLeastOneIn
        // sees the new value.
        GeoPeoStatusManager.setIsGeoIn(index, true);
        for (GeoStatusListener listener : LISTENERS) {
            listener.onGeoIn(index);
        }
    }

    public static void onGeoOut(byte index) {
        LoggerUtil.f("0106", TAG, "onGeoOut=" + index);
        GeoPeoStatusManager.setIsGeoIn(index, false);
        for (GeoStatusListener listener : LISTENERS) {
            listener.onGeoOut(index);
        }
    }

    public static void onPeoIn(byte index) {
        LoggerUtil.f("0107", TAG, "onPeoIn=" + index);
        GeoPeoStatusManager.setIsPeoIn(index, true);
        for (GeoStatusListener listener : LISTENERS) {
            listener.onPeoIn(index);
        }
    }

    public static void onPeoOut(byte index) {
        LoggerUtil.f("0107", TAG, "onPeoOut=" + index);
        GeoPeoStatusManager.setIsPeoIn(index, false);
        for (GeoStatusListener listener : LISTENERS) {
            listener.onPeoOut(index);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface GEO_PEO_STATUS {
        int UNKNOWN = 0;
        int ENTERING_THE_ZONE = 1;
        int EXITING_THE_ZONE = 2;
    }

    public interface GeoStatusListener {
        default void onGeoPeoClear() {

        }

        void onGeoIn(byte index);

        void onGeoOut(byte index);

        void onPeoIn(byte index);

        void onPeoOut(byte index);
    }
}

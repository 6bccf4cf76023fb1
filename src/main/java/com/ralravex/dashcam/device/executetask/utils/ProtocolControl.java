/*
 * Picks one of two protocol families, TrackAir or TrackAirPro, from a persisted flag when the
 * singleton is built. It binds the report, config, protocol type and GEO object to that family's
 * classes for the life of the process. get() finds a config class by name inside the active
 * family's config package and keeps one instance per interface in a concurrent map. setProtocol
 * stores a new choice only after wiping WiFi, the hotspot and all stored settings, then reboots,
 * because the fields are final and read once.
 */
package com.ralravex.dashcam.device.executetask.utils;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.DefMMKV;
import com.ralravex.dashcam.device.communication.IProtocolSender;
import com.ralravex.dashcam.device.executetask.mobile.host.WifiHotCtl;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirProtocolConfig;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirReport;
import com.ralravex.dashcam.device.executetask.trackair.config.TrackAirACK;
import com.ralravex.dashcam.device.executetask.trackair.config.TrackAirPEO;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProProtocolConfig;
import com.ralravex.dashcam.device.executetask.trackairpro.TrackAirProReport;
import com.ralravex.dashcam.device.executetask.trackairpro.config.TrackAirProACK;
import com.ralravex.dashcam.device.executetask.trackairpro.config.TrackAirProGEO;
import com.ralravex.dashcam.device.executetask.utils.trackair.RebootManager;
import com.ralravex.dashcam.device.systemapi.ApUtil;

import java.util.concurrent.ConcurrentHashMap;

public class ProtocolControl {

    private static final String TAG = ProtocolControl.class.getSimpleName();

    private static final String KEY_PROTOCOL_CONTROL_TRACK_AIR_TYPE = "KEY_PROTOCOL_CONTROL_TRACK_AIR_TYPE";

    public static final ProtocolControl INSTANCE = new ProtocolControl();

    public final IProtocolConfig CONFIG;

    public final IReport REPORT;

    public final int protocolType;

    public final IProtocolConfig.GEO PEO;

    /**
     * Keyed by the interface's canonical name and filled only under the class lock in get.
     */
    private static final ConcurrentHashMap<String, Object> CONFIG_INSTANCE_MAP = new ConcurrentHashMap<>();

    // Resolves the implementation of the given config interface from the active protocol's config package, cached per interface
    public static <T> T get(Class<T> tClass) {
        String key = tClass.getCanonicalName();
        T instance = (T) CONFIG_INSTANCE_MAP.get(key);
        if (instance == null) {
            // Double-checked: the second lookup inside the lock keeps two threads from both
            // building an instance.
            synchronized (ProtocolControl.class) {
                instance = (T) CONFIG_INSTANCE_MAP.get(key);
                if (instance == null) {
                    String className = tClass.getSimpleName();
                    // Both branches use the ACK pair only as a reference for the package and name
                    // prefix; the requested interface's simple name is what picks the class.
                    Class<T> realClass = INSTANCE.isTrackAirPro() ? getRealClass(className, IProtocolConfig.ACK.class, TrackAirProACK.class) :
                            getRealClass(className, IProtocolConfig.ACK.class, TrackAirACK.class);
                    try {
                        // If getRealClass returned null, this throws and the catch logs it; null
                        // is then returned and nothing is cached, so the next call tries again.
                        instance = realClass.newInstance();
                        CONFIG_INSTANCE_MAP.put(key, instance);
                    } catch (Exception e) {
                        LoggerUtil.e("06", TAG, "interface=" + key + ",instance=null,error=" + LoggerUtil.getStackTraceString(e));
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Cuts the reference class name just before the parent's simple name and appends className;
     * for example, "...config.TrackAirProACK" with parent "ACK" and className "GEO" gives
     * "...config.TrackAirProGEO". Returns null when that class cannot be loaded.
     */
    private static <T> Class<T> getRealClass(String className, Class<?> tempSuperClz, Class<?> tempClz) {

        String parentName = tempSuperClz.getSimpleName();
        String canonicalName = tempClz.getCanonicalName();

        int index = canonicalName.lastIndexOf(parentName);

        // The reference class name must contain the parent's simple name, otherwise there is no
        // prefix to cut.
        if (index == -1) {
            throw new RuntimeException("error, canonicalName=" + canonicalName + ", parentName=" + parentName);
        }

        String packageName = canonicalName.substring(0, index);
        String realName = packageName + className;
        try {
            return (Class<T>) Class.forName(realName);
        } catch (Exception e) {
            LoggerUtil.e("06", TAG, "class=" + realName + ",error=" + LoggerUtil.getStackTraceString(e));
        }
        return null;
    }

    private final boolean isTrackAirPro;

    private ProtocolControl() {
        // Defaults to false, the TrackAir family, and writes the value back so the key is stored
        // from the first start on.
        isTrackAirPro = DefMMKV.instance().get(KEY_PROTOCOL_CONTROL_TRACK_AIR_TYPE, false);
        DefMMKV.instance().save(KEY_PROTOCOL_CONTROL_TRACK_AIR_TYPE, isTrackAirPro);
        if (isTrackAirPro()) {
            REPORT = TrackAirProReport.INSTANCE;
            CONFIG = new TrackAirProProtocolConfig();
            protocolType = IProtocolSender.TYPE_TRACK_AIR_PRO;
            PEO = new TrackAirProGEO();
        } else {
            REPORT = new TrackAirReport();
            CONFIG = new TrackAirProtocolConfig();
            protocolType = IProtocolSender.TYPE_TRACK_AIR;
            PEO = new TrackAirPEO();
        }
    }

    public boolean isTrackAirPro() {
        return isTrackAirPro;
    }


    /**
     * Does nothing when the requested type is already active; a change applies only after the
     * reboot.
     */
    public void setProtocol(boolean isTrackAirPro) {
        if (this.isTrackAirPro != isTrackAirPro) {
            //1.清除本地所有wifi
            WifiHotCtl wifiHotCtl = new WifiHotCtl(Utils.getApp());
            wifiHotCtl.removeAllNetwork();
            wifiHotCtl.closeWifi();
            ApUtil.closeAp(Utils.getApp());
            // Clearing comes before the save so the new type survives the wipe.
            DefMMKV.instance().clearAll();
            //2.修改改参数需要重启生效
            DefMMKV.instance().save(KEY_PROTOCOL_CONTROL_TRACK_AIR_TYPE, isTrackAirPro);
            RebootManager.reboot();
        }
    }
}

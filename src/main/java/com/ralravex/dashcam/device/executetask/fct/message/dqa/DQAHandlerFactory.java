/*
 * Maps a DQA code and sub-command to one handler instance. The static block reads the @Handler
 * annotation of each listed class once and fills a key-to-class map; isDQACmd only checks that
 * map. get builds a handler on first use through its no-argument constructor and caches it, so
 * every later call with the same key gets the same shared object. The key is the code and
 * sub-command joined by a comma.
 */
package com.ralravex.dashcam.device.executetask.fct.message.dqa;

import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.AudioCloseHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.AudioVerificationHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.BackCameraPhotoHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.BackCameraVideoHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.BleMacHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.CameraInfraredHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.ClearAndShutdownHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.FlashVerificationHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.FrontCameraPhotoHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.FrontCameraVideoHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.GpsColdStartHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.GpsPowerOnHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.GpsTransferOffHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.GpsTransferOnHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.GpsValidHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.GsensorVerificationHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.ICCCIDReadHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.IMSIReadHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.InternalAntennaVerifyHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.MicVerificationHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.ModemReadHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.NfcDeviceQueryHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.NfcTestHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.RebootHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.ShutdownHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.SimCardVerificationHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.TFCardVerificationHandler;
import com.ralravex.dashcam.device.executetask.fct.message.dqa.handler.WifiMacHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the DQA handler for a code and its sub-command. The handlers are the classes listed here,
 * each keyed by its @Handler value and control; one instance per key is made on first use.
 */
public class DQAHandlerFactory {

    private static final Class<?>[] HANDLER_CLASSES = {
            AudioCloseHandler.class, AudioVerificationHandler.class,
            BackCameraPhotoHandler.class, BackCameraVideoHandler.class,
            BleMacHandler.class, CameraInfraredHandler.class,
            ClearAndShutdownHandler.class, FlashVerificationHandler.class,
            FrontCameraPhotoHandler.class, FrontCameraVideoHandler.class,
            GpsColdStartHandler.class, GpsPowerOnHandler.class,
            GpsTransferOffHandler.class, GpsTransferOnHandler.class,
            GpsValidHandler.class, GsensorVerificationHandler.class,
            ICCCIDReadHandler.class, IMSIReadHandler.class,
            InternalAntennaVerifyHandler.class, MicVerificationHandler.class,
            ModemReadHandler.class, NfcDeviceQueryHandler.class,
            NfcTestHandler.class, RebootHandler.class,
            ShutdownHandler.class, SimCardVerificationHandler.class,
            TFCardVerificationHandler.class, WifiMacHandler.class
    };

    /**
     * Written only by the static block below, then only read by isDQACmd and get.
     */
    private static final Map<String, Class<?>> CLASS_MAP = new HashMap<>();
    /**
     * Filled lazily by get; the synchronized get makes sure two threads do not build two instances
     * for one key.
     */
    private static final Map<String, DQAHandler> HANDLER_MAP = new HashMap<>();

    static {
        // When two classes carry the same value and control, put keeps the later class in the
        // array.
        for (Class<?> clazz : HANDLER_CLASSES) {
            Handler handler = clazz.getAnnotation(Handler.class);
            if (handler != null) {
                CLASS_MAP.put(key(handler.value(), handler.control()), clazz);
            }
        }
    }

    /**
     * Null counts as empty, so ("9005", null) and ("9005", "") both give "9005," and match a
     * handler declared without control; ("9005", "1") gives "9005,1".
     */
    private static String key(String cmd, String subCmd) {
        return (cmd == null ? "" : cmd) + "," + (subCmd == null ? "" : subCmd);
    }

    /**
     * Checks the key only; no handler is created here.
     */
    public static boolean isDQACmd(String cmd, String subCmd) {
        return CLASS_MAP.containsKey(key(cmd, subCmd));
    }

    /**
     * The handler for the code and sub-command, or null when none answers it.
     */
    public static synchronized DQAHandler get(String cmd, String subCmd) {
        String key = key(cmd, subCmd);
        DQAHandler handler = HANDLER_MAP.get(key);
        if (handler == null) {
            Class<?> clazz = CLASS_MAP.get(key);
            if (clazz == null) {
                return null;
            }
            try {
                // Needs a public no-argument constructor; any failure also makes the cast
                // unreachable.
                handler = (DQAHandler) clazz.getConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                // The failed key is not cached, so the next call tries to build the handler again.
                return null;
            }
            // The cached instance is shared by all later requests with this key, so its fields
            // hold whatever the last caller set.
            HANDLER_MAP.put(key, handler);
        }
        return handler;
    }
}

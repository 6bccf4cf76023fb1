/*
 * Stores a new password and a device name for the device and checks their format before they are
 * accepted. After a change, decodeParams pushes the device name into the CFG protocol
 * configuration through ProtocolControl. getPassword returns the stored password, or a fixed
 * built-in fallback when none is set.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public class AT_CFG extends BaseAT {

    public static final String KEY_NEW_PASSWORD = "KEY_TRACK_AIR_PRO_CFG_NEW_PASSWORD";
    private static final String KEY_DEVICE_NAME = "KEY_TRACK_AIR_PRO_CFG_DEVICE_NAME";


    @Override
    public String[] getParamsKeys() {
        // Slot 0 holds the password key, but encodeParams puts null in that slot, so the stored
        // password is written but never reported back. Only the device name is encoded.
        return new String[]{KEY_NEW_PASSWORD, KEY_DEVICE_NAME, null, null, null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{null, getDeviceNameStr(), null, null, null};
    }

    @Override
    public boolean checkParams(String[] params) {
        if (super.checkParams(params)) {
            // params[1] must be empty or 8 to 16 characters of letters, digits, hyphen, underscore
            // or '#'. params[2] must be empty or 4 to 16 characters of letters, digits or hyphen.
            return (params[1].length() >= 8 && params[1].length() <= 16 || params[1].isEmpty())
                    && (params[2].length() >= 4 && params[2].length() <= 16 || params[2].isEmpty())
                    && params[1].matches("[0-9a-zA-Z-_#]*")
                    && params[2].matches("[0-9a-zA-Z-]*");
        }
        return false;
    }

    @Override
    public void decodeParams() {
        // 设备名字配置到工具类
        ProtocolControl.get(IProtocolConfig.CFG.class).initDeviceName();
    }


    public static String getNewPasswordStr() {
        return TrackAirProMMKV.instance().get(KEY_NEW_PASSWORD, "");
    }

    public static String getDeviceNameStr() {
        return TrackAirProMMKV.instance().get(KEY_DEVICE_NAME, "CV200");
    }



    /**
     * 获取当前的密码
     */
    public static String getPassword() {
        // An empty stored password falls back to a fixed value derived from "CV200", so callers
        // always get a non-empty password.
        String password = getNewPasswordStr();
        if (StringUtils.isEmpty(password)) {
            password = "CV200".toLowerCase() +"###";
        }
        return password;
    }

}

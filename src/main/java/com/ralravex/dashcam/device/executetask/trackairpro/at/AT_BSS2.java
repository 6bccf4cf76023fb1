/*
 * Stores the second-server address, port and mode in TrackAirProMMKV and plugs them into the
 * BaseAT parameter flow. getParamsKeys and encodeParams share a seven-slot layout in which slots 2
 * to 4 carry address, port and mode and every other slot is null. checkParams validates an
 * incoming array before it is accepted, and decodeParams reacts once values have changed.
 * getBackupServer turns the stored address and port into a Triple for connecting. It runs one
 * stored port string through both AT_BSS.parseMainPort and AT_BSS.parseLocalPort, so one value can
 * hold a main port and an optional local port.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.device.common.data.TrackAirProMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConnectionManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

public class AT_BSS2 extends BaseAT {


    private static final String KEY_IP_ADDRESS_DOMAIN_NAME = "KEY_TRACK_AIR_PRO_BSS2_IP_ADDRESS_DOMAIN_NAME";
    private static final String KEY_PORT = "KEY_TRACK_AIR_PRO_BSS2_PORT";
    private static final String KEY_MODE = "KEY_TRACK_AIR_PRO_BSS2_MODE";

    @Override
    public String[] getParamsKeys() {
        // Slot positions must match encodeParams so that each stored value is read and written
        // under the same key.
        return new String[]{null, null, KEY_IP_ADDRESS_DOMAIN_NAME, KEY_PORT, KEY_MODE, null, null};
    }

    @Override
    public String[] encodeParams() {
        return new String[]{null, null, getIPAddressDomainNameStr(), getPortStr(), getModeStr(), null, null};
    }

    @Override
    public boolean checkParams(String[] params) {
        /*
         * param index
         * 2 --> ip、域名长度测试暂定最大128
         * 3 --> port长度暂定最大11
         * 4 --> mode
         */
        String portStr = params[4];
        // The port format is rejected by AT_BSS.portInvalid before any other check runs, so a
        // malformed port fails without touching the rest.
        if (AT_BSS.portInvalid(portStr)) {
            return false;
        }

        // Limits: the address is at most 128 characters, the port text at most 11, and the mode is
        // empty or a single digit in the range 0 to 1.
        boolean ok = super.checkParams(params)
                && params[3].length() <= 128
                && params[4].length() <= 11
                && (params[5].length() == 1 || params[5].isEmpty())
                && MatcherUtil.matchesRangeDEC(params[5], 0, 1);
        if (!ok) {
            return false;
        }

        // 检查port是否占用
        String localPortStr = AT_BSS.parseLocalPort(portStr);
        if (localPortStr != null) {
            if (!TextUtils.isDigitsOnly(localPortStr)) {
                return false;
            }
            boolean portInUse = NetworkUtils.isPortInUse(Integer.parseInt(localPortStr));
            if (portInUse) {
                // Reason 2 is set only for the in-use case, so every other rejection leaves
                // nackReason as it was.
                nackReason = (byte) 2;
            }
            return !portInUse;
        }
        return true;
    }

    @Override
    public List<Object> getMultipleEncodeParamForGTC() {
        return Collections.singletonList("");
    }

    @Override
    public void decodeParams() {
        if (isParamsChanged(3, 4)) {
            // 在备用服务器期间调整ip ， 立刻切换过去
            if (TrackAirConnectionManager.getInstance().isInBackupServer()) {
                TrackAirConnectionManager.getInstance().startConnectInWorkerThread();
            }
        }
    }


    public static String getIPAddressDomainNameStr() {
        return TrackAirProMMKV.instance().get(KEY_IP_ADDRESS_DOMAIN_NAME, "");
    }

    public static String getPortStr() {
        // With nothing stored, the port falls back to "30059", so only an explicitly stored empty
        // value makes getBackupServer return null on the port side.
        return TrackAirProMMKV.instance().get(KEY_PORT, "30059");
    }

    public static String getModeStr() {
        return TrackAirProMMKV.instance().get(KEY_MODE, AT_BSS2.Mode.LONG_TERM);
    }

    /**
     * "", null，表示解析失败
     *
     * @return IP、端口, 本地端口
     */
    public static Triple<String, Integer, Integer> getBackupServer() {

        // The result is null when either the address or the port text is empty; otherwise the
        // third element stays null unless AT_BSS.parseLocalPort finds a local part.
        String bss2IP = getIPAddressDomainNameStr();
        String bss2Port = getPortStr(); // mainPort, localPort

        if (TextUtils.isEmpty(bss2IP) || TextUtils.isEmpty(bss2Port)) {
            return null;
        } else {
            Integer localPort = null;
            String tempPortStr = AT_BSS.parseLocalPort(bss2Port);
            if (tempPortStr != null) {
                localPort = NumberUtils.parseInt(tempPortStr);
            }
            return new Triple<>(bss2IP, AT_BSS.parseMainPort(bss2Port), localPort);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        String LONG_TERM = "0";
        String SHORT_TERM = "1";
    }


}

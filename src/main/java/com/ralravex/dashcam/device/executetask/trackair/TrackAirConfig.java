/*
 * Holds fixed TrackAir timing values and buffer size caps. The reconnect interval is 10 s in pro
 * mode and 60 s otherwise, and it is chosen once when the class loads. A later change of mode does
 * not change it.
 */
package com.ralravex.dashcam.device.executetask.trackair;

import androidx.core.util.Pair;

import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.util.concurrent.TimeUnit;

public final class TrackAirConfig {

    //TCP超时无响应 单位为毫秒
    public static final int TCP_TIMEOUT_MILLIS = 60 * 1000;

    //TCP断开重连间隔,单位毫秒
    public static final int RECONNECT_INTERVAL = ProtocolControl.INSTANCE.isTrackAirPro() ? 10 * 1000 : 60 * 1000;

    //TCP短连接重连计时
    public static final Pair<Integer, TimeUnit> TCP_SHORT_DISCONNECT_TIME = new Pair<>(5, TimeUnit.SECONDS);

    //最多发包次数
    public static final byte SACK_TRY_TIME = 5;

    //SACK等待时间
    public static final Pair<Integer, TimeUnit> SACK_TIMEOUT = new Pair<>(40, TimeUnit.SECONDS);

    /**
     * Returned by the TrackAir buffer manager's getMaxRBufLength as the limit used by the base
     * class.
     */
    public static final int MAX_R_BUF_LENGTH = 10000;

    public static final int MAX_H_BUF_LENGTH = 1500;

    public static final int MAX_E_BUF_LENGTH = 1500;
}

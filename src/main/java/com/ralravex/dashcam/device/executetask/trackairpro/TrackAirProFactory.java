/*
 * Builds protocol message objects from a prefix and a command name. For the "AT@" prefix, the
 * class AT_<cmd> in BaseAT's package is created by reflection and cached in MSG_MAP when the
 * instance allows it; an unknown AT command yields an Unsupported instance. Other prefixes produce
 * a new SACK, SHBD or QRY on each call, or null. ACK and NACK helpers always return new objects.
 * Every getReport overload reduces to a list of (record class, event id) pairs plus an optional
 * map from data class to bytes, which BaseBinMessage.create turns into the message.
 */
package com.ralravex.dashcam.device.executetask.trackairpro;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.at.BaseAT;
import com.ralravex.dashcam.device.executetask.trackairpro.at.Unsupported;
import com.ralravex.dashcam.device.executetask.trackairpro.data.BaseData;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TrackAirProFactory {
    /**
     * Keyed by prefix plus cmd. Only AT instances whose isCacheInstance is true are stored here,
     * so those objects are shared across calls and threads.
     */
    private static final ConcurrentHashMap<String, BaseTrackAirMessage> MSG_MAP = new ConcurrentHashMap<>();

    public static <T extends BaseTrackAirMessage> T get(String prefix, String cmd) {
        // Null inputs become empty strings so concat cannot throw. With a null cmd the key is just
        // the prefix.
        if (prefix == null) {
            prefix = "";
        }
        if (cmd == null) {
            cmd = "";
        }
        String key = prefix.concat(cmd);

        BaseTrackAirMessage message;
        if ("AT@".equals(prefix)) {
            // 从缓存Map取消息实例
            message = MSG_MAP.get(key);
            if (message == null) {// 如果取不到实例，再从创建实例
                // The map is read again inside the lock, so two threads that both miss the cache
                // create and store only one instance.
                synchronized (TrackAirProFactory.class) {
                    message = MSG_MAP.get(key);
                    if (message == null) {
                        message = getMessage(key, prefix, cmd);
                        if (message == null) {
                            // Unsupported is returned without being cached, so each call for an
                            // unknown AT command builds a new one.
                            return (T) new Unsupported();// 只能在单例模式下返回 不支持 消息实例
                        }

                        // Instances that opt out of caching are returned as they are and rebuilt
                        // on the next call.
                        if (message.isCacheInstance()) {
                            MSG_MAP.put(key, message);// 可被缓存的实例才放到 缓存Map
                        }
                    }
                }
            }
        } else {// 非 AT 指令，每次创建一个新实例
            // Returns null for a prefix and command with no match, so callers of the non-AT path
            // must handle null.
            message = getMessage(key, prefix, cmd);
        }

        return (T) message;
    }

    @Nullable
    private static BaseTrackAirMessage getMessage(String key, String prefix, String cmd) {
        // getAT returns null for any prefix other than "AT@", which lets the branches below handle
        // the other prefixes.
        BaseTrackAirMessage message = getAT(prefix, cmd);

        if (message == null) {
            // SACK and SHBD are matched on the whole key, so prefix "+SACK" with an empty cmd and
            // prefix "+" with cmd "SACK" both produce a SACK.
            if ("+SACK".equals(key)) {
                message = new SACK();
            } else if ("+SHBD".equals(key)) {
                message = new SHBD();
            } else if ("+QRY:".equals(prefix)) {
                message = new QRY().withCmd(cmd);
            }
        }

        return message;
    }

    @Nullable
    public static BaseTrackAirMessage getAT(String prefix, String cmd) {
        if (!"AT@".equals(prefix)) {
            return null;
        }
        try {
            // The class name is the package of BaseAT plus ".AT_" plus cmd. For example, cmd "BSS"
            // resolves to AT_BSS in that package.
            String baseClassName = BaseAT.class.getPackage().getName();
            // newInstance needs an accessible no-argument constructor. A missing class or failed
            // construction is logged and gives null.
            BaseTrackAirMessage message = (BaseTrackAirMessage) Class.forName(baseClassName + ".AT_" + cmd).newInstance();
            // cmd and prefix are set after construction, so AT classes get them from here rather
            // than from their constructors.
            message.cmd = cmd;
            message.prefix = prefix;
            return message;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LoggerUtil.e("0F", cmd, "getAT " + LoggerUtil.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Goes through get with the "+QRY:" prefix, so it takes the non-cached path and returns a new
     * QRY each time.
     */
    public static <T extends BaseTrackAirMessage> T getQRY(String cmd) {
        return get("+QRY:", cmd);
    }

    /**
     * Bypasses the cache, so each ACK is a new object carrying cmd. getNACK works the same way.
     */
    public static <T extends BaseTrackAirMessage> T getACK(String cmd) {
        return (T) new ACK().withCmd(cmd);
    }

    public static <T extends BaseTrackAirMessage> T getNACK(String cmd) {
        return (T) new NACK().withCmd(cmd);
    }

    /**
     * The current time is added as the data content before the message is built.
     */
    public static BaseBinMessage getHBD() {
        ArrayList<Byte> dataContent = new ArrayList<>();
        BaseBinMessage.addTime(System.currentTimeMillis(), dataContent);
        return BaseBinMessage.hbd((byte) 0x10, dataContent);
    }

    /**
     * Defaults the event id to 0 and attaches no data.
     */
    public static <T extends BaseBinMessage> T getReport(Class<? extends BaseRecordCfg> recordIdClass) {
        return getReport(recordIdClass, 0);
    }

    public static <T extends BaseBinMessage> T getReport(Class<? extends BaseRecordCfg> recordIdClass, int eventId) {
        return getReport(new Pair<>(recordIdClass, eventId));
    }

    public static <T extends BaseBinMessage> T getReport(Class<? extends BaseRecordCfg> recordIdClass, Class<? extends BaseData> dataIdClass, List<Byte> dataContent) {
        return getReport(new Pair<>(recordIdClass, 0), dataIdClass, dataContent);
    }

    public static <T extends BaseBinMessage> T getReport(Class<? extends BaseRecordCfg> recordIdClass, int eventId, Class<? extends BaseData> dataIdClass, List<Byte> dataContent) {
        return getReport(new Pair<>(recordIdClass, eventId), dataIdClass, dataContent);
    }

    public static <T extends BaseBinMessage> T getReport(Pair<Class<? extends BaseRecordCfg>, Integer> recordIdAndEventId) {
        return getReport(recordIdAndEventId, null, null);
    }

    public static <T extends BaseBinMessage> T getReport(Pair<Class<? extends BaseRecordCfg>, Integer> recordIdAndEventId, Class<? extends BaseData> dataIdClass, List<Byte> dataContent) {
        ArrayMap<Class<? extends BaseData>, List<Byte>> dataIdsAndContent = null;

        // The data map is built only when both the data class and its content are given. Otherwise
        // null is passed, meaning no data section.
        if (dataIdClass != null && dataContent != null) {
            dataIdsAndContent = new ArrayMap<>();
            dataIdsAndContent.put(dataIdClass, dataContent);
        }

        // A single pair is wrapped in a one-element list so that every overload ends in the same
        // list-based builder.
        return getReport(Collections.singletonList(recordIdAndEventId), dataIdsAndContent);
    }

    public static <T extends BaseBinMessage> T getReport(Pair<Class<? extends BaseRecordCfg>, Integer> recordIdAndEventId, ArrayMap<Class<? extends BaseData>, List<Byte>> dataIdsAndContent) {
        return getReport(Collections.singletonList(recordIdAndEventId), dataIdsAndContent);
    }

    public static <T extends BaseBinMessage> T getReport(List<Pair<Class<? extends BaseRecordCfg>, Integer>> recordIdsAndEventIds) {
        return getReport(recordIdsAndEventIds, null);
    }

    public static <T extends BaseBinMessage> T getReport(List<Pair<Class<? extends BaseRecordCfg>, Integer>> recordIdsAndEventIds, ArrayMap<Class<? extends BaseData>, List<Byte>> dataIdsAndContent) {
        // Unchecked cast: the caller's T must match the type that create returns.
        return (T) BaseBinMessage.create(recordIdsAndEventIds, dataIdsAndContent);
    }
}

/*
 * Groups WKF300 beacon sightings by a key of detect mode plus seconds and reports them as BID
 * messages on a timer. The static start call reconciles the registry with the configured params,
 * creating one instance with its own Rx timer per key. collect feeds each scan result into the
 * matching instance. On each timer tick, an instance builds a list of up to three of the strongest
 * matching beacons per params entry, skips any list equal to the previous report, and clears its
 * samples. remove and clear shrink or empty the registry, and every static entry point holds the
 * class lock.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.wkf300;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.ble.BleTask;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBID;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.keyfob.EddystoneUID;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * WKF300的间隔上报
 */
public class WKF300Interval {
    /**
     * Registry of running instances, read and changed only inside the synchronized static methods.
     */
    private static final ArrayMap<IntervalKey, WKF300Interval> ARRAY_MAP = new ArrayMap<>();

    private final String TAG;
    private final List<MessageBID.WKF300Params> wkf300Params;
    private final List<DataCollection> dataCollections = new ArrayList<>();

    /**
     * For each params index, the addresses last reported, used to skip unchanged reports;
     * saveLastReport creates it on first use.
     */
    private SparseArray<List<String>> lastReportList;
    private Disposable disposable;

    /**
     * True until a non-empty BID goes out, and true again after the single empty BID that follows
     * it, so empty reports are not repeated.
     */
    private boolean isLastReportEmpty;

    private WKF300Interval(List<MessageBID.WKF300Params> wkf300Params, IntervalKey intervalKey) {
        this.wkf300Params = wkf300Params;
        TAG = "WKF300Interval-" + intervalKey;
    }

    /**
     * 判断是否使用间隔上报
     */
    public static synchronized void start(ArrayMap<IntervalKey, List<MessageBID.WKF300Params>> beaconParamsMap) {
        // Stops and drops every instance whose key is missing from the new configuration.
        final Iterator<Map.Entry<IntervalKey, WKF300Interval>> it = ARRAY_MAP.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<IntervalKey, WKF300Interval> next = it.next();
            /* 判断key是否存在 */
            if (!beaconParamsMap.containsKey(next.getKey())) {
                next.getValue().stop();
                it.remove();
            }
        }
        for (int i = 0; i < beaconParamsMap.size(); i++) {
            final IntervalKey intervalKey = beaconParamsMap.keyAt(i);
            /* 判断上报间隔是否大于0 且 detectMode不为"0" */
            if ("0".equals(intervalKey.detectMode) || intervalKey.intervalSecond <= 0) continue;
            final List<MessageBID.WKF300Params> value = beaconParamsMap.valueAt(i);
            // An empty list skips the key, so an existing instance keeps its old params.
            if (CollectionUtils.isEmpty(value)) continue;
            final WKF300Interval oldObj = ARRAY_MAP.get(intervalKey);
            if (oldObj == null) {
                final WKF300Interval intervalInstance = new WKF300Interval(value, intervalKey);
                ARRAY_MAP.put(intervalKey, intervalInstance);
                // Detect mode "1" sends a single report after the delay; any other mode repeats
                // every intervalSecond.
                intervalInstance.start(intervalKey.intervalSecond, "1".equals(intervalKey.detectMode));
            } else {
                // An existing key keeps its running timer; only the params it reports on are
                // replaced.
                oldObj.wkf300Params.clear();
                oldObj.wkf300Params.addAll(value);
            }
        }
    }

    /**
     * A sighting is dropped when no instance is registered for the key, for example before start
     * or for a disabled mode.
     */
    public static synchronized void collect(IntervalKey intervalKey, String address, int rssi,
                                            @NonNull EddystoneUID eddystoneUID) {
        final WKF300Interval interval = ARRAY_MAP.get(intervalKey);
        if (interval == null) return;
        interval.collect(address, rssi, eddystoneUID);
    }

    public static synchronized void clear() {
        for (WKF300Interval interval : ARRAY_MAP.values()) {
            interval.stop();
        }
        ARRAY_MAP.clear();
    }

    /**
     * Compares the address without colons, matching the format of macList entries. The address is
     * removed from every params entry. Entries left with no addresses are dropped, and an instance
     * left with no entries is stopped and unregistered.
     */
    public static synchronized void remove(String address) {
        final String toRemove = LeUtils.removeColon(address);
        final Iterator<Map.Entry<IntervalKey, WKF300Interval>> intervalIterator = ARRAY_MAP.entrySet().iterator();
        while (intervalIterator.hasNext()) {
            final WKF300Interval interval = intervalIterator.next().getValue();
            final Iterator<MessageBID.WKF300Params> paramsIterator = interval.wkf300Params.iterator();
            while (paramsIterator.hasNext()) {
                final MessageBID.WKF300Params next = paramsIterator.next();
                next.macList.remove(toRemove);
                if (next.macList.isEmpty()) {
                    paramsIterator.remove();
                }
            }
            if (interval.wkf300Params.isEmpty()) {
                interval.stop();
                intervalIterator.remove();
            }
        }
    }

    /**
     * Keeps one sample per address: a newer sighting replaces the older one in place, so a tick
     * reports the latest rssi and UID.
     */
    private synchronized void collect(String address, int rssi, @NonNull EddystoneUID eddystoneUID) {
        final String formatted = LeUtils.removeColon(address);
        final DataCollection collection = new DataCollection(formatted, rssi, eddystoneUID);
        boolean isHasSameAddress = false;
        for (int i = 0; i < dataCollections.size(); i++) {
            if (dataCollections.get(i).address.equals(formatted)) {
                dataCollections.set(i, collection);
                isHasSameAddress = true;
                break;
            }
        }
        if (!isHasSameAddress) {
            dataCollections.add(collection);
        }
    }

    /**
     * Returns null when nothing matched this params entry, and forgets its last report. Returns an
     * empty list when the matched set equals the last reported set. Otherwise returns the beacons
     * to send.
     */
    private synchronized List<RespEventBID.BeaconInfo> getBeaconInfoList(@NonNull MessageBID.WKF300Params params) {
        if (dataCollections.isEmpty()) {
            if (lastReportList != null) {
                lastReportList.remove(params.index);
            }
            return null;
        }
        // Ascending rssi puts the strongest signals last, and the subList below keeps the last
        // three. For example, matches at -80, -70, -60 and -50 keep -70, -60 and -50.
        Collections.sort(dataCollections, (o1, o2) -> Integer.compare(o1.rssi, o2.rssi));
        List<RespEventBID.BeaconInfo> info = null;
        for (DataCollection collection : dataCollections) {
            if (!params.macList.contains(collection.address)) continue;
            if (info == null) {
                info = new ArrayList<>();
            }
            RespEventBID.BeaconInfo beaconInfo = new RespEventBID.BeaconInfo(params.index);
            beaconInfo.batteryLevel = collection.uid.batteryVoltage;
            beaconInfo.address = collection.address;
            beaconInfo.signalStrength = collection.rssi;
            info.add(beaconInfo);
        }
        if (info == null) {
            if (lastReportList != null) {
                lastReportList.remove(params.index);
            }
        } else {
            /* 只保留信号最强的3个 */
            if (info.size() > 3) {
                info = info.subList(info.size() - 3, info.size());
            }
            if (lastReportList != null) {
                final List<String> addresses = lastReportList.get(params.index);
                // The new set is saved before the comparison, so the next tick compares against
                // this one whatever the outcome.
                saveLastReport(params, info);
                // Equal size with every address contained means the same set, because collect
                // keeps each address once. Changes in order or rssi alone do not trigger a report.
                if (!CollectionUtils.isEmpty(addresses) && addresses.size() == info.size()) {
                    boolean isSame = true;
                    for (int i = 0; i < info.size(); i++) {
                        if (!addresses.contains(info.get(i).address)) {
                            isSame = false;
                            break;
                        }
                    }
                    if (isSame) {
                        return new ArrayList<>();
                    } else {
                        LoggerUtil.d("0611", TAG, "need re reporting");
                    }
                }
            } else {
                saveLastReport(params, info);
            }
        }
        return info;
    }

    private void saveLastReport(MessageBID.WKF300Params params, List<RespEventBID.BeaconInfo> info) {
        if (lastReportList == null) {
            lastReportList = new SparseArray<>();
        }
        final List<String> addresses = new ArrayList<>();
        for (RespEventBID.BeaconInfo beaconInfo : info) {
            addresses.add(beaconInfo.address);
        }
        lastReportList.put(params.index, addresses);
    }

    private synchronized void clearDataCollection() {
        dataCollections.clear();
    }

    /**
     * Disposes any earlier timer first, so an instance never runs two subscriptions.
     */
    private void start(int delay, boolean onlyOnce) {
        stop();
        LoggerUtil.d("0611", TAG, "start");
        // Starting as empty means no empty BID goes out before a non-empty one has been sent.
        isLastReportEmpty = true;
        disposable = (onlyOnce
                ? RxUtil.timer(delay, TimeUnit.SECONDS)
                : RxUtil.interval(delay, TimeUnit.SECONDS)).subscribe(aLong -> {
            boolean isAllNull = true;
            for (MessageBID.WKF300Params param : wkf300Params) {
                final List<RespEventBID.BeaconInfo> beaconInfoList = getBeaconInfoList(param);
                if (onlyOnce) {
                    LoggerUtil.w("0611", TAG, "sendBID by onlyOnce");
                    // In single-shot mode every entry is sent as returned, including null or an
                    // unchanged empty list.
                    ProtocolControl.INSTANCE.REPORT.sendBID(beaconInfoList);
                    continue;
                }
                if (beaconInfoList == null) {
                    // Empty results are handled after every params entry has been checked.
                    continue;
                }
                isAllNull = false;
                if (beaconInfoList.isEmpty()) {
                    LoggerUtil.w("0611", TAG, "same accessory, don't sendBID");
                } else {
                    LoggerUtil.w("0611", TAG, "sendBID");
                    isLastReportEmpty = false;
                    ProtocolControl.INSTANCE.REPORT.sendBID(beaconInfoList);
                }
            }
            if (isAllNull && !onlyOnce) {
                // An empty BID is sent once after a non-empty report, only when no params entry
                // sees beacons in this tick. Further empty results are suppressed.
                if (!isLastReportEmpty) {
                    LoggerUtil.w("0611", TAG, "send empty BID");
                    ProtocolControl.INSTANCE.REPORT.sendBID(null);
                    isLastReportEmpty = true;
                } else {
                    LoggerUtil.w("0611", TAG, "don't sendBID");
                }
            }
            // Samples are cleared after each tick, so the next report reflects only beacons seen
            // since this one.
            clearDataCollection();
            if (onlyOnce) {
                BleTask.INSTANCE.refreshBleState();
            }
        });
    }

    /**
     * Does nothing when no timer is running, so it can be called more than once.
     */
    private void stop() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
            LoggerUtil.d("0611", TAG, "stop");
        }
    }

    /**
     * Registry key whose equality and hash use both fields, so the same mode with a different
     * interval gets its own instance and timer.
     */
    public static class IntervalKey {
        private final String detectMode;
        private final int intervalSecond;

        public IntervalKey(String detectMode, int intervalSecond) {
            this.detectMode = detectMode;
            this.intervalSecond = intervalSecond;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof IntervalKey)) return false;
            IntervalKey that = (IntervalKey) o;
            return intervalSecond == that.intervalSecond && detectMode.equals(that.detectMode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(detectMode, intervalSecond);
        }

        @Override
        public String toString() {
            return "{" +
                    "detectMode='" + detectMode + '\'' +
                    ", intervalSecond=" + intervalSecond +
                    '}';
        }
    }

    /**
     * One beacon sighting, stored under the colon-free address that is matched against macList.
     */
    public static class DataCollection {
        public final String address;
        public final int rssi;
        public final EddystoneUID uid;

        public DataCollection(String address, int rssi, EddystoneUID uid) {
            this.address = address;
            this.rssi = rssi;
            this.uid = uid;
        }

        @Override
        public String toString() {
            return "{" +
                    "address='" + address + '\'' +
                    ", rssi=" + rssi +
                    ", uid=" + uid +
                    '}';
        }
    }
}

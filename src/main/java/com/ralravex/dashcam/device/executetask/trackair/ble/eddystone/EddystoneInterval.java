/*
 * Keeps a static registry of periodic beacon-report tasks, one per EddystoneIntervalKey. startTask
 * reconciles the registry with a requested key-to-params map: it stops and removes keys that are
 * gone, and it creates instances for new usable keys. Only detect mode "3" gets a running timer.
 * collect stores sightings in the matching instance, one entry per address, and only while that
 * timer runs. On each tick every params entry turns the sightings into a BID report or BIE
 * packages of 25, and then the sightings are cleared. Static entry points lock the class, while
 * per-instance collect, list building and clearing lock the instance.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.eddystone;

import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.ralravex.bluetooth.utils.LeUtils;
import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageBID;
import com.ralravex.dashcam.device.executetask.trackair.message.resp.RespEventBID;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class EddystoneInterval {

    /**
     * Caps on beacons per report: the BIE path (message type not "0") keeps at most 50 and the BID
     * path keeps at most 15, taken from the tail of the sorted list.
     */
    public static final int RESP_BIE_MAX_COUNT = 50;
    public static final int RESP_BID_MAX_COUNT = 15;
    /**
     * Map for timed BID/BIE tasks.
     */
    private static final ArrayMap<EddystoneIntervalKey, EddystoneInterval> ARRAY_MAP = new ArrayMap<>();

    /**
     * Shared by every instance: one number per non-empty BIE round, sent in each of its packages
     * and wrapping from 9999 back to 0.
     */
    private static int DETECTED_COUNT = 0;

    private final String TAG;
    /**
     * Beacons per BIE message; with the 50 cap a round needs at most 2 packages.
     */
    private final int SINGLE_PACKAGE = 25;
    /**
     * Lets an empty BID/BIE go out only once after a non-empty report, and never before the first
     * one. BID and BIE params of the same instance share this flag.
     */
    private boolean isLastReportEmpty;

    private final IProtocolConfig.BID bid = ProtocolControl.get(IProtocolConfig.BID.class);

    /**
     * Data source for collection.
     */
    private final List<DataCollection> dataCollections = new ArrayList<>();

    /**
     * Non-null exactly while the timer runs; collect uses it as its on/off switch.
     */
    private Disposable disposable;

    private final List<MessageBID.EddystoneParams> eddystoneParamsList;

    private EddystoneInterval(List<MessageBID.EddystoneParams> paramsList, EddystoneIntervalKey key) {
        this.eddystoneParamsList = paramsList;
        this.TAG = "EddystoneInterval-" + key;
    }

    /**
     * Keys compare on mode, interval and message type, so changing any of them yields a new key:
     * the old task is stopped and a new one is started. A key that is already present keeps its
     * first instance and params list, even if the incoming list differs.
     */
    public static synchronized void startTask(ArrayMap<EddystoneIntervalKey, List<MessageBID.EddystoneParams>> pairs) {
//      Stop and remove the running tasks whose keys are no longer requested.
        LoggerUtil.d("0611", "EddystoneInterval", "startTask eddystone");
        Iterator<Map.Entry<EddystoneIntervalKey, EddystoneInterval>> iterator = ARRAY_MAP.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<EddystoneIntervalKey, EddystoneInterval> item = iterator.next();
            if (!pairs.containsKey(item.getKey())) {
                item.getValue().stop();
                iterator.remove();
            }
        }

//      Start a timed BID/BIE task for each enabled key that is not running yet.
        for (int i = 0; i < pairs.size(); i++) {
            final EddystoneIntervalKey key = pairs.keyAt(i);
            // Mode "0" means detection is off, so no instance is made and collect drops sightings
            // for that key.
            if ("0".equals(key.detectMode)) {
                continue;
            }
            if (key.reportInterval <= 0) {
                continue;
            }
            List<MessageBID.EddystoneParams> paramsList = pairs.valueAt(i);
            // Keys without params are also left out of the map, so their sightings are discarded.
            if (CollectionUtils.isEmpty(paramsList)) {
                continue;
            }
            EddystoneInterval value = ARRAY_MAP.get(key);
            if (value == null) {
                value = new EddystoneInterval(paramsList, key);
                ARRAY_MAP.put(key, value);
                // Only detect mode "3" starts the periodic report. Other modes register an
                // instance that has no timer and ignores sightings.
                value.startTimerReport(key.reportInterval, "3".equals(key.detectMode));
            }
        }
    }

    /**
     * Sightings for a key with no registered instance are dropped silently.
     */
    public static synchronized void collect(EddystoneIntervalKey key, String deviceAddress, String batteryLevel, int rssi, String temperature) {
        EddystoneInterval eddystoneInterval = ARRAY_MAP.get(key);
        if (eddystoneInterval == null) {
            return;
        }
        eddystoneInterval.collect(deviceAddress, batteryLevel, rssi, temperature);
    }

    /**
     * Stops every timer and empties the registry; a later startTask builds everything again.
     */
    public static synchronized void clear() {
        for (EddystoneInterval ec : ARRAY_MAP.values()) {
            ec.stop();
        }
        ARRAY_MAP.clear();
    }

    /**
     * Instances of modes other than "3" have no disposable and ignore all data. The address is
     * normalized with LeUtils.removeColon before matching, and a repeat sighting replaces the old
     * entry in place, so the latest reading per device wins.
     */
    private synchronized void collect(String deviceAddress, String batteryLevel, int rssi, String temperature) {
        if (disposable == null) {
            return;
        }
        boolean update = false;

        deviceAddress = LeUtils.removeColon(deviceAddress);
        DataCollection collection = new DataCollection(deviceAddress, batteryLevel, rssi, temperature);
        for (int i = 0; i < dataCollections.size(); i++) {
            if (dataCollections.get(i).deviceAddress.equals(deviceAddress)) {
                dataCollections.set(i, collection);
                update = true;
                break;
            }
        }
        if (!update) {
            dataCollections.add(collection);
        }
    }


    /**
     * @param <T> type of the reported beacon info
     */
    private synchronized <T> List<T> getBeaconInfoList(MessageBID.EddystoneParams params) {
        // Detection mode "0" on the params entry itself also yields null, which the timer treats
        // as "nothing seen".
        if (params.getBeaconDetectionMode().equals("0")) {
            return null;
        }
        if (dataCollections.isEmpty()) {
            return null;
        }
        // Ascending sort by signal strength, for example -90 before -40, so trimming from the tail
        // keeps the strongest. List.sort needs API 24; older devices keep insertion order and trim
        // the oldest entries instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataCollections.sort(Comparator.comparingInt(o -> o.signalStrength));
        }
        // Because an empty collection returned early, the loop always creates this list. It stays
        // empty when no address matches the prefix, which the timer logs as "same accessory" and
        // does not send.
        List<T> beaconInfoList = null;
        for (DataCollection collection : dataCollections) {
            if (beaconInfoList == null) {
                beaconInfoList = new ArrayList<>();
            }
            // A missing identifier for this index aborts the whole list with null. Matching is a
            // case-insensitive prefix test: id "ab12" accepts address "AB12CD…".
            String id = bid.getOrganizationUniqueIdentifier(params.index);
            if (id == null) {
                return null;
            }
            if (collection.deviceAddress.toLowerCase().startsWith(id.toLowerCase())) {
                RespEventBID.BeaconInfo info = new RespEventBID.BeaconInfo(params.index);
                info.address = collection.deviceAddress;
                // An empty or null battery text becomes Integer.MIN_VALUE as a "no value" marker;
                // otherwise the text is parsed as an int.
                info.batteryLevel = !TextUtils.isEmpty(collection.batteryLevel) ? Integer.parseInt(collection.batteryLevel) : Integer.MIN_VALUE;
                info.signalStrength = collection.signalStrength;
                info.temperature = !TextUtils.isEmpty(collection.temperature) ? collection.temperature : "";
                // Unchecked cast: callers bind T to RespEventBID.BeaconInfo.
                beaconInfoList.add((T) info);
            }
        }

        if (beaconInfoList == null) {
            return null;
        }
        // Example: 20 matches for message type "0" give subList(5, 20), which keeps the last 15
        // and so the strongest after sorting.
        if (params.messageType.equals("0")) {
            if (beaconInfoList.size() > RESP_BID_MAX_COUNT) {
                beaconInfoList = beaconInfoList.subList(beaconInfoList.size() - RESP_BID_MAX_COUNT, beaconInfoList.size());
            }
        } else {
            if (beaconInfoList.size() > RESP_BIE_MAX_COUNT) {
                beaconInfoList = beaconInfoList.subList(beaconInfoList.size() - RESP_BIE_MAX_COUNT, beaconInfoList.size());
            }
        }

        return beaconInfoList;
    }


    /**
     * Called after each tick, so every report covers only the sightings made since the previous
     * tick.
     */
    private synchronized void clearDataCollection() {
        dataCollections.clear();
    }


    /**
     * Stopping first means a restart never leaves two timers. When disabled, disposable stays
     * null, which also makes collect ignore data. isLastReportEmpty starts true, so empty ticks
     * before the first real report send nothing.
     */
    private void startTimerReport(int reportInterval, boolean isEnable) {
        stop();
        if (!isEnable) {
            return;
        }
        isLastReportEmpty = true;
        disposable = RxUtil.interval(reportInterval, TimeUnit.SECONDS).subscribe(aLong -> {
            for (MessageBID.EddystoneParams params : eddystoneParamsList) {
                if (params.messageType.equals("0")) {
                    List<RespEventBID.BeaconInfo> beaconInfoList = getBeaconInfoList(params);
                    if (beaconInfoList == null) {
                        // A null list after a non-empty report sends one empty BID and then sets
                        // the flag, so later empty ticks stay silent.
                        if (isLastReportEmpty) {
                            LoggerUtil.w("0611", TAG, "don't sendBID eddystone");
                        } else {
                            LoggerUtil.w("0611", TAG, "send empty BID eddystone");
                            ProtocolControl.INSTANCE.REPORT.sendBID(null);
                            isLastReportEmpty = true;
                        }

                    } else {
                        // No prefix match: nothing is sent and the empty flag is left as it was.
                        if (beaconInfoList.isEmpty()) {
                            LoggerUtil.w("0611", TAG, "same accessory, don't sendBID eddystone");
                        } else {
                            LoggerUtil.w("0611", TAG, "sendBID eddystone");
                            sendOutputIDbyEddystone(params.index);
                            ProtocolControl.INSTANCE.REPORT.sendBID(beaconInfoList);
                            isLastReportEmpty = false;
                        }
                    }
                } else {
                    List<RespEventBID.BeaconInfo> beaconInfoList = getBeaconInfoList(params);
                    if (beaconInfoList == null) {
                        if (isLastReportEmpty) {
                            LoggerUtil.w("0611", TAG, "don't sendBIE eddystone");
                        } else {
                            LoggerUtil.w("0611", TAG, "send empty BIE eddystone");
                            // An empty BIE still carries the current counter and is marked as
                            // package 1 of 1.
                            ProtocolControl.INSTANCE.REPORT.sendBIE(null, DETECTED_COUNT, 1, 1);
                            isLastReportEmpty = true;
                        }
                    } else {
                        if (beaconInfoList.isEmpty()) {
                            LoggerUtil.w("0611", TAG, "same accessory, don't sendBIE eddystone");
                        } else {
                            LoggerUtil.w("0611", TAG, "sendBIE eddystone");
                            // Ceiling division: 30 beacons give 25 % = 5 left over, so 2 packages;
                            // exactly 25 gives 1 package.
                            final int size = beaconInfoList.size();
                            final int remainder = size % SINGLE_PACKAGE;
                            int BIE_COUNT = size / SINGLE_PACKAGE;
                            if (remainder != 0) {
                                BIE_COUNT += 1;
                            }
                            sendOutputIDbyEddystone(params.index);
                            final List<List<RespEventBID.BeaconInfo>> splits = splitBIEList(beaconInfoList, SINGLE_PACKAGE);
                            // Packages are numbered 1..BIE_COUNT and all share the same
                            // DETECTED_COUNT.
                            for (int i = 0; i < BIE_COUNT; i++) {
                                final List<RespEventBID.BeaconInfo> zip = splits.get(i);
                                if (zip == null || zip.isEmpty()) {
                                    continue;
                                }
                                ProtocolControl.INSTANCE.REPORT.sendBIE(zip, DETECTED_COUNT, BIE_COUNT, i + 1);
                            }
                            // The counter advances once per non-empty BIE round, not once per
                            // package.
                            if (DETECTED_COUNT >= 9999) {
                                DETECTED_COUNT = 0;
                            } else {
                                DETECTED_COUNT++;
                            }
                            isLastReportEmpty = false;
                        }
                    }
                }
            }
            // Cleared only after every params entry has run, so one sighting can feed several
            // reports in the same tick.
            clearDataCollection();
        });
    }

    private void sendOutputIDbyEddystone(int i) {
        ProtocolControl.INSTANCE.REPORT.sendOutputIDbyEddystone(i);
    }

    /**
     * Safe to call repeatedly; setting disposable to null also makes collect stop accepting
     * sightings.
     */
    private void stop() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
            LoggerUtil.d("0611", TAG, "stop eddystone");
        }
    }


    /**
     * Cuts the list into consecutive chunks of at most count items, each copied into a new
     * ArrayList. Example: 30 items with count 25 give [0..25) and [25..30). An empty source gives
     * an empty result, and count must be positive or i never advances.
     */
    public static <T> List<List<T>> splitBIEList(List<T> source, int count) {
        List<List<T>> result = new ArrayList<>();
        for (int i = 0; i < source.size(); i += count) {
            result.add(new ArrayList<T>(source.subList(i, Math.min(i + count, source.size()))));
        }
        return result;
    }

    /**
     * One sighting. Its private fields are read directly by the enclosing class, which
     * nested-class access allows.
     */
    public static final class DataCollection {
        private final String deviceAddress;
        private final String batteryLevel;
        private final int signalStrength;
        private final String temperature;

        public DataCollection(String deviceAddress, String batteryLevel, int signalStrength, String temperature) {
            this.deviceAddress = deviceAddress;
            this.batteryLevel = batteryLevel;
            this.signalStrength = signalStrength;
            this.temperature = temperature;
        }

        @Override
        public String toString() {
            return "DataCollection{" +
                    "deviceAddress='" + deviceAddress + '\'' +
                    ", batteryLevel='" + batteryLevel + '\'' +
                    ", signalStrength=" + signalStrength +
                    ", temperature='" + temperature + '\'' +
                    '}';
        }
    }

    /**
     * equals and hashCode use all three fields and call equals on both strings, so detectMode and
     * messageType must be non-null. messageType is not final, so it must not change while the key
     * is stored in ARRAY_MAP.
     */
    public static class EddystoneIntervalKey {
        private final String detectMode;
        private final int reportInterval;
        public String messageType;

        public EddystoneIntervalKey(String detectMode, int reportInterval, String messageType) {
            this.detectMode = detectMode;
            this.reportInterval = reportInterval;
            this.messageType = messageType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof EddystoneIntervalKey) {
                EddystoneIntervalKey key = (EddystoneIntervalKey) o;
                return reportInterval == key.reportInterval &&
                        detectMode.equals(key.detectMode) &&
                        messageType.equals(key.messageType);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(detectMode, reportInterval, messageType);
        }

        @Override
        public String toString() {
            return "EddystoneIntervalKey{" +
                    "detectMode='" + detectMode + '\'' +
                    ", reportInterval=" + reportInterval +
                    ", messageType='" + messageType + '\'' +
                    '}';
        }
    }
}

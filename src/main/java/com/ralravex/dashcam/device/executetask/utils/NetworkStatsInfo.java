/*
 * Reads per-app mobile data usage for a time window from the system network-stats service and
 * turns it into two text reports: a summary and a per-bucket detail listing. The string overload
 * parses the window and hands off to the timestamp overload. That overload walks every detail
 * bucket, writes its fields into the detail text, widens the observed start and end, and sums
 * received and sent bytes. It then writes those totals plus the device-wide summary bucket into
 * the summary text. When a holder instance is passed in, its fields receive the same totals, so
 * the instance works as an optional output of the static call.
 */
package com.ralravex.dashcam.device.executetask.utils;

import static android.app.usage.NetworkStats.Bucket.DEFAULT_NETWORK_ALL;
import static android.app.usage.NetworkStats.Bucket.DEFAULT_NETWORK_NO;
import static android.app.usage.NetworkStats.Bucket.DEFAULT_NETWORK_YES;
import static android.app.usage.NetworkStats.Bucket.METERED_ALL;
import static android.app.usage.NetworkStats.Bucket.METERED_NO;
import static android.app.usage.NetworkStats.Bucket.METERED_YES;
import static android.app.usage.NetworkStats.Bucket.ROAMING_ALL;
import static android.app.usage.NetworkStats.Bucket.ROAMING_NO;
import static android.app.usage.NetworkStats.Bucket.ROAMING_YES;
import static android.app.usage.NetworkStats.Bucket.STATE_ALL;
import static android.app.usage.NetworkStats.Bucket.STATE_DEFAULT;
import static android.app.usage.NetworkStats.Bucket.STATE_FOREGROUND;
import static android.app.usage.NetworkStats.Bucket.UID_ALL;
import static android.app.usage.NetworkStats.Bucket.UID_REMOVED;
import static android.app.usage.NetworkStats.Bucket.UID_TETHERING;
import static android.net.ConnectivityManager.TYPE_MOBILE;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the results of one getPrintInfo call; its fields are written only by that method, through
 * the networkStatsInfo argument.
 */
public class NetworkStatsInfo {

    /**
     * Earliest bucket start seen, formatted as "yyyyMMdd HH:mm:ss"; it comes from the buckets, not
     * from the requested window.
     */
    private String startTime;

    /**
     * Latest bucket end seen, in the same format as startTime.
     */
    private String endTime;

    private long rxTotal;

    private long txTotal;

    /**
     * Equals rxTotal plus txTotal from the detail buckets, not the device summary bucket's figure.
     */
    private long total;

    /**
     * Decimal divisor for the KB and MB text, so 1,000 bytes show as 1.00KB.
     */
    private static final int UNIT = 1000;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public long getRxTotal() {
        return rxTotal;
    }

    public long getTxTotal() {
        return txTotal;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Both strings must match "yyyyMMddHHmmss" and are read in the device's default time zone; a
     * string that does not parse throws a ParseException out of this method.
     */
    public static Pair<StringBuilder, StringBuilder> getPrintInfo(Context context, String startTimeStr, String endTimeStr,
                                                                  NetworkStatsInfo networkStatsInfo) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date startDate = dateFormat.parse(startTimeStr);
        Date endDate = dateFormat.parse(endTimeStr);
        long startTimeStamp = startDate.getTime();
        long endTimeStamp = endDate.getTime();
        return getPrintInfo(context, startTimeStamp, endTimeStamp, networkStatsInfo);
    }

    public static Pair<StringBuilder, StringBuilder> getPrintInfo(Context context, long startTimeStamp, long endTimeStamp,
                                                                  NetworkStatsInfo networkStatsInfo) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Detail query for mobile traffic on the current subscriber, returning buckets split by
        // uid, state, tag and the other bucket fields.
        NetworkStats networkStats = networkStatsManager.queryDetails(TYPE_MOBILE, telephonyManager.getSubscriberId(), startTimeStamp, endTimeStamp);

        NetworkStats.Bucket bucket = null;
        StringBuilder summaryBuilder = new StringBuilder();
        StringBuilder detailBuilder = new StringBuilder();
        long rxTotal = 0;
        long txTotal = 0;
        // Starting at the extreme values lets the first bucket's times replace them through min
        // and max.
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        try {
            while (networkStats.hasNextBucket()) {
                // A fresh Bucket each pass, filled in by getNextBucket.
                bucket = new NetworkStats.Bucket();
                boolean isNext = networkStats.getNextBucket(bucket);
                detailBuilder.append("NextBucket=").append(isNext).append("\n");
                int uid = bucket.getUid();
                detailBuilder.append("Uid=").append(getUidStr(uid)).append("\n");
                // Adds every package sharing this uid, or an empty line when none is found.
                detailBuilder.append(getPackageByUid(context, uid)).append("\n");
                int state = bucket.getState();
                detailBuilder.append("State=").append(getStateStr(state)).append("\n");
                int tag = bucket.getTag();
                detailBuilder.append("Tag=").append(tag).append("\n");
                long startTimeStampTemp = bucket.getStartTimeStamp();
                detailBuilder.append("StartTimeStamp=").append(dateFormat.format(startTimeStampTemp)).append("\n");
                long endTimeStampTemp = bucket.getEndTimeStamp();
                detailBuilder.append("EndTimeStamp=").append(dateFormat.format(endTimeStampTemp)).append("\n");
                // Tracks the overall span the buckets cover; for example, buckets from 10:00 to
                // 11:00 and 11:00 to 12:00 give start 10:00 and end 12:00.
                start = Math.min(startTimeStampTemp, start);
                end = Math.max(endTimeStampTemp, end);
                // getDefaultNetworkStatus exists only from API 28 and getMetered only from API 26,
                // so these lines are skipped on older systems.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    int defaultNetworkStatus = bucket.getDefaultNetworkStatus();
                    detailBuilder.append("DefaultNetworkStatus=").append(getDefaultNetworkStatusStr(defaultNetworkStatus)).append("\n");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int meterStatus = bucket.getMetered();
                    detailBuilder.append("Metered=").append(getMeteredStr(meterStatus)).append("\n");
                }
                int roamingStatus = bucket.getRoaming();
                detailBuilder.append("Roaming=" + getRoamingStr(roamingStatus)).append("\n");
                long rxBytes = bucket.getRxBytes();
                detailBuilder.append("RxBytes=");
                addBytes(detailBuilder, rxBytes);
                long rxPackets = bucket.getRxPackets();
                detailBuilder.append("RxPackets=").append(rxPackets).append("\n");
                long txBytes = bucket.getTxBytes();
                detailBuilder.append("TxBytes=");
                addBytes(detailBuilder, txBytes);
                long txPackets = bucket.getTxPackets();
                detailBuilder.append("TxPackets=").append(txPackets).append("\n");
                // Only bytes are summed; packet counts appear in the detail text but never reach
                // the totals.
                rxTotal += rxBytes;
                detailBuilder.append("====================================================").append("\n");
                txTotal += txBytes;
            }
        } finally {
            // Closing in finally releases the stats handle even if a bucket read throws.
            networkStats.close();
        }
        detailBuilder.append("\n");

        String startStr = dateFormat.format(start);
        String endStr = dateFormat.format(end);
        summaryBuilder.append("start=").append(startStr).append("\n").append("end=").append(endStr).append("\n");
        summaryBuilder.append("RxTotal=");
        addBytes(summaryBuilder, rxTotal);
        summaryBuilder.append("TxTotal=");
        addBytes(summaryBuilder, txTotal);
        // Worked case: rxTotal 2,000,000 and txTotal 500,000 give total 2,500,000, written as
        // "2500.00KB, 2.50MB".
        long total = rxTotal + txTotal;
        summaryBuilder.append("Total=");
        addBytes(summaryBuilder, total);

        // A separate device-wide query over the same window; its figures are only appended to the
        // summary text and do not feed the totals or the holder.
        NetworkStats.Bucket summaryBucket = networkStatsManager.querySummaryForDevice(TYPE_MOBILE, telephonyManager.getSubscriberId(), startTimeStamp, endTimeStamp);
        if (summaryBucket != null) {
            summaryBuilder.append("summaryRx:");
            addBytes(summaryBuilder, summaryBucket.getRxBytes());
            summaryBuilder.append("summaryTx:");
            addBytes(summaryBuilder, summaryBucket.getTxBytes());
            summaryBuilder.append("summaryTotal:");
            addBytes(summaryBuilder, summaryBucket.getTxBytes() + summaryBucket.getRxBytes());
        }
        // The holder is optional; with null, only the returned text carries the results.
        if (networkStatsInfo != null) {
            networkStatsInfo.startTime = startStr;
            networkStatsInfo.endTime = endStr;
            networkStatsInfo.rxTotal = rxTotal;
            networkStatsInfo.txTotal = txTotal;
            networkStatsInfo.total = total;
        }
        // first is the summary text, second the detail text.
        return new Pair<>(summaryBuilder, detailBuilder);
    }

    /**
     * Writes one value as KB and MB on a single line and ends the line; for example, 1,500 bytes
     * become "1.50KB, 0.00MB".
     */
    private static void addBytes(StringBuilder detailBuilder, long rxBytes) {
        detailBuilder.append(kb(rxBytes)).append("KB").append(", ").append(mb(rxBytes)).append("MB").append("\n");
    }

    private static String kb(long bytes) {
        // Uses two decimals and the default locale, so the decimal separator may be a comma on
        // some devices.
        return String.format("%.2f", bytes * 1.0 / UNIT);
    }

    private static String mb(long bytes) {
        return String.format("%.2f", bytes * 1.0 / UNIT / UNIT);
    }

    /**
     * Maps the special uid constants to words and leaves any other uid as its number; the state,
     * roaming, metered and default-network helpers below follow the same pattern.
     */
    private static String getUidStr(int uid) {
        if (uid == UID_ALL) {
            return "all";
        } else if (uid == UID_REMOVED) {
            return "removed";
        } else if (uid == UID_TETHERING) {
            return "tethering";
        } else {
            return String.valueOf(uid);
        }
    }

    private static String getStateStr(int state) {
        if (state == STATE_ALL) {
            return "all";
        } else if (state == STATE_DEFAULT) {
            return "default";
        } else if (state == STATE_FOREGROUND) {
            return "foreground";
        } else {
            return String.valueOf(state);
        }
    }

    private static String getRoamingStr(int roaming) {
        if (roaming == ROAMING_ALL) {
            return "all";
        } else if (roaming == ROAMING_YES) {
            return "yes";
        } else if (roaming == ROAMING_NO) {
            return "no";
        } else {
            return String.valueOf(roaming);
        }
    }

    private static String getMeteredStr(int meterStatus) {
        if (meterStatus == METERED_ALL) {
            return "all";
        } else if (meterStatus == METERED_YES) {
            return "yes";
        } else if (meterStatus == METERED_NO) {
            return "no";
        } else {
            return String.valueOf(meterStatus);
        }
    }

    private static String getDefaultNetworkStatusStr(int defaultNetworkStatus) {
        if (defaultNetworkStatus == DEFAULT_NETWORK_ALL) {
            return "all";
        } else if (defaultNetworkStatus == DEFAULT_NETWORK_YES) {
            return "yes";
        } else if (defaultNetworkStatus == DEFAULT_NETWORK_NO) {
            return "no";
        } else {
            return String.valueOf(defaultNetworkStatus);
        }
    }

    private static String getPackageByUid(Context context, int uid) {
        StringBuilder builder = new StringBuilder();
        PackageManager packageManager = context.getPackageManager();
        // A uid can be shared by several packages, so more than one name may come back; a null
        // result is treated as no packages.
        String[] packageNameArray = packageManager.getPackagesForUid(uid);
        if (packageNameArray != null) {
            for (String packageName : packageNameArray) {
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    // Each name is followed by "|", so a single package yields "name|".
                    builder.append(applicationInfo.packageName).append("|");
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be found by name is skipped, and the rest are still
                    // listed.
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();

    }

}

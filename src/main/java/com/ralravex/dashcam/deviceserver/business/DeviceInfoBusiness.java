/*
 * Gathers device status for the mobile protocol. On every call, getDeviceInfo fills a DeviceInfo
 * with app version, device name, camera flags, a device ID, Wi-Fi hotspot credentials and signal
 * level. Its SD card fields are recomputed only when the cached snapshot is older than the
 * caller's interval. getSDCardState reports the card state, the formatting flag and raw byte
 * sizes. The cache lives in static volatile fields shared by all instances.
 */
package com.ralravex.dashcam.deviceserver.business;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.ConvertUtils;
import com.ralravex.dashcam.common.utils.FileIOUtils;
import com.ralravex.dashcam.common.utils.GlobalConfigShare;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.PhoneUtils;
import com.ralravex.dashcam.device.systemapi.Storage;
import com.ralravex.dashcam.deviceserver.DeviceServerService;
import com.ralravex.dashcam.deviceserver.utils.WifiUtils;
import com.ralravex.dashcam.mobile_protocol.DeviceInfo;
import com.ralravex.dashcam.mobile_protocol.SDCardState;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public class DeviceInfoBusiness {

    public static final String TAG = "Gene.DeviceInfoBusiness";
    /**
     * Indexed by DeviceServerService.getLevel(); for example, level 3 gives "good", and levels 4
     * and 5 both give "great".
     */
    private static final String[] SIGNAL_STRENGTH_NAMES = {"none", "poor", "moderate", "good", "great", "great"};
    public static final long DEF_OBTAIN_DEVICE_INFO_INTERVAL = 60000;

    /**
     * Holds the snapshot from the last refresh and its SystemClock.elapsedRealtime() time, with -1
     * meaning no refresh yet. Only the SD card and storage fields are ever copied back out of it.
     */
    private static volatile DeviceInfo lastDeviceInfo;
    private static volatile long lastDeviceInfoUpdateTime = -1;

    /**
     * interval is in milliseconds, matching elapsedRealtime differences; an interval of 0 or less
     * forces a refresh on every call.
     */
    public DeviceInfo getDeviceInfo(int interval) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setApplication_version(getAppVersionName("com.ralravex.dashcam.device"));
        deviceInfo.setDevice_name(GlobalConfigShare.getDeviceName(DeviceServerService.getContext()));
        deviceInfo.setBackCamDsm(GlobalConfigShare.isBackCamDms(DeviceServerService.getContext()));
        deviceInfo.setFrontCamAdas(GlobalConfigShare.isFrontCamAdas(DeviceServerService.getContext()));
        deviceInfo.setFrontCamWidth(1920);
        deviceInfo.setFrontCamHeight(1080);
        String imei = PhoneUtils.getIMEI();
        // When no IMEI is available, a 32-hex-digit random ID is generated once and stored in the
        // "ralravex_id" global setting. Later calls reuse it.
        if (TextUtils.isEmpty(imei)) {
            imei = Settings.Global.getString(DeviceServerService.getContext().getContentResolver(), "ralravex_id");
            if (TextUtils.isEmpty(imei)) {
                imei = UUID.randomUUID().toString().replace("-", "");
                Settings.Global.putString(DeviceServerService.getContext().getContentResolver(), "ralravex_id", imei);
            }
        }
        deviceInfo.setImei(imei);
        // getApSSIDAndPwd is called with 1 to get the password and with 0 to get the SSID.
        deviceInfo.setPassword(WifiUtils.getApSSIDAndPwd(DeviceServerService.getContext().getApplicationContext(), 1));
        deviceInfo.setSsid(WifiUtils.getApSSIDAndPwd(DeviceServerService.getContext().getApplicationContext(), 0));
        int level = DeviceServerService.getLevel();
        // A level outside 0 to 5 leaves the signal field unset.
        if (level >= 0 && level < SIGNAL_STRENGTH_NAMES.length) {
            deviceInfo.setSignal(SIGNAL_STRENGTH_NAMES[level]);
        }

        final long now = SystemClock.elapsedRealtime();
        // Reuse needs all three conditions: the last refresh is under interval ms old, a snapshot
        // exists, and it has a card format, which this class sets only in the two card branches
        // below. E.g. a refresh at 100000 ms, now 130000 and interval 60000 give 30000 < 60000, so
        // the cached values are copied.
        if (now - lastDeviceInfoUpdateTime < interval
                && lastDeviceInfo != null
                && lastDeviceInfo.getSd_card_format() != null) {
            deviceInfo.setSd_card_format(lastDeviceInfo.getSd_card_format());
            deviceInfo.setSd_card_type(lastDeviceInfo.getSd_card_type());
            deviceInfo.setSd_card_size(lastDeviceInfo.getSd_card_size());
            deviceInfo.setSd_card_model_no(lastDeviceInfo.getSd_card_model_no());
            deviceInfo.setSd_card_used_space(lastDeviceInfo.getSd_card_used_space());
            deviceInfo.setLocal_storage(lastDeviceInfo.getLocal_storage());
            Log.e(TAG, "getDeviceInfo: devuser old " + interval);
        } else {
            Log.e(TAG, "getDeviceInfo: devuser refresh " + interval);
            try {
                // With a mounted card, sizes come from StatFs: free = available blocks × block
                // size and total = block count × block size. E.g. 1000 free and 7000 total blocks
                // of 4096 bytes give 4096000 and 28672000 bytes. local_storage is then set to
                // "free/total" in readable units.
                String mountedSDPath = Storage.getMountedRemovableSDPath();
                if (mountedSDPath != null) {
                    StatFs stat = new StatFs(mountedSDPath);
                    long blockCount = stat.getAvailableBlocksLong();
                    long blockSize = stat.getBlockSizeLong();
                    long totalBlockCount = stat.getBlockCountLong();

                    final long availableSize = blockCount * blockSize;
                    final long totalSize = totalBlockCount * blockSize;

                    String availableSizeStr = ConvertUtils.byte2FitMemorySize(availableSize);
                    String totalSizeStr = ConvertUtils.byte2FitMemorySize(totalSize);
                    deviceInfo.setLocal_storage(availableSizeStr + "/" + totalSizeStr);
                    // The card's name and type are read from the kernel's sysfs entries for
                    // mmcblk1, with line breaks removed; a missing entry gives an empty string.
                    String sdcardName = FileIOUtils.readFile2String("/sys/block/mmcblk1/device/name");
                    if (sdcardName == null) {
                        deviceInfo.setSd_card_model_no("");
                    } else {
                        deviceInfo.setSd_card_model_no(sdcardName.replace("\n", ""));
                    }
                    String sdcardType = FileIOUtils.readFile2String("/sys/block/mmcblk1/device/type");
                    if (sdcardType == null) {
                        deviceInfo.setSd_card_type("");
                    } else {
                        deviceInfo.setSd_card_type(sdcardType.replace("\n", ""));
                    }

                    deviceInfo.setSd_card_format("FAT32");
                    deviceInfo.setSd_card_used_space(ConvertUtils.byte2FitMemorySize(totalSize - availableSize));
                    deviceInfo.setSd_card_size(totalSizeStr);
                } else {
                    // Without a mounted card, a card listed in /proc/partitions is still reported.
                    // Its size in 1 KiB blocks is turned into bytes and shown as both free and
                    // total, with used space 0 and format "unknown".
                    long size = readNewCardBlock();
                    if (size > 0) {
                        size = size * 1024;
                        String sizeStr = ConvertUtils.byte2FitMemorySize(size);
                        deviceInfo.setLocal_storage(sizeStr + "/" + sizeStr);
                        String sdcardName = FileIOUtils.readFile2String("/sys/block/mmcblk1/device/name");
                        deviceInfo.setSd_card_model_no(sdcardName.replace("\n", ""));
                        String sdcardType = FileIOUtils.readFile2String("/sys/block/mmcblk1/device/type");
                        deviceInfo.setSd_card_type(sdcardType.replace("\n", ""));
                        deviceInfo.setSd_card_format("unknown");
                        deviceInfo.setSd_card_used_space(ConvertUtils.byte2FitMemorySize(0));
                        deviceInfo.setSd_card_size(sizeStr);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            lastDeviceInfo = deviceInfo;
            lastDeviceInfoUpdateTime = SystemClock.elapsedRealtime();
        }

        return deviceInfo;
    }

    /**
     * Reads only the last line of /proc/partitions, whose columns are major, minor, size in 1 KiB
     * blocks, and name. If the name is mmcblk1 or mmcblk1p1, the size is returned; otherwise the
     * result is 0. Indexing from the end copes with the empty first element that leading spaces
     * produce: "  179  32  31166976 mmcblk1" splits into ["", "179", "32", "31166976", "mmcblk1"]
     * and returns 31166976.
     */
    private long readNewCardBlock() {
        long value = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/partitions"))) {
            String line;
            String lastLine = null;
            while ((line = reader.readLine()) != null) {
                lastLine = line;
            }
            if (!TextUtils.isEmpty(lastLine)) {
                String[] arr = lastLine.split("[ ]+");
                if (arr.length >= 4
                        && (TextUtils.equals("mmcblk1", arr[arr.length - 1])
                        || TextUtils.equals("mmcblk1p1", arr[arr.length - 1]))) {
                    // A non-numeric size throws NumberFormatException, which the IOException catch
                    // does not handle, so it reaches the catch in getDeviceInfo.
                    value = Long.parseLong(arr[arr.length - 2]);
                }
            }
        } catch (IOException e) {
            LoggerUtil.e("0B", TAG, Log.getStackTraceString(e));
        }
        return value;
    }

    /**
     * 获取版本名
     *
     * @return 指定包的版本名
     */
    public static String getAppVersionName(String packageName) {
        // Returns null if the package manager gives no info, and an empty string if the package is
        // not installed.
        try {
            PackageManager packageManager = DeviceServerService.getContext().getApplicationContext().getPackageManager();
            PackageInfo packageInfo;
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                return null;
            }
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sizes are raw byte counts as decimal strings, with used = total − available. E.g. 7000 total
     * and 1000 available blocks of 4096 bytes give "28672000" and "24576000". Without a mounted
     * card, or on a StatFs error, both size fields keep their defaults, while the formatting flag
     * and state are still set.
     */
    public static SDCardState getSDCardState() {
        SDCardState sdCardState = new SDCardState();
        sdCardState.isFormatting = SDCardBusiness.getInstance().isFormatting();
        sdCardState.state = Storage.getRemovableSDState();
        try {
            String mountedSDPath = Storage.getMountedRemovableSDPath();

            if (mountedSDPath != null) {
                StatFs stat = new StatFs(mountedSDPath);
                long blockCount = stat.getAvailableBlocksLong();
                long blockSize = stat.getBlockSizeLong();
                long totalBlockCount = stat.getBlockCountLong();
                sdCardState.totalSpace = "" + totalBlockCount * blockSize;
                sdCardState.usedSpace = "" + (totalBlockCount * blockSize - blockCount * blockSize);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sdCardState;
    }
}

/*
 * Finds the external removable card through StorageManager, then mounts, unmounts, formats and
 * measures it, logging disks and volumes as it goes. Mount, unmount and format first pick the
 * first removable StorageVolume through getRemovableVolume and then act on its id. Formatting
 * falls back to raw DiskInfo entries when no such volume exists. Path, state and size queries go
 * through getSDCardInfo, which copies each volume into an SDCardInfo using the application context
 * and keeps the last volume count in a shared static field.
 */
package com.ralravex.dashcam.device.systemapi;

import android.content.Context;
import android.os.Build;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.util.Log;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.FileUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 外置存储卡管理
 */
public class Storage {
    private static final String TAG = "Storage";

    /**
     * 卸载外置SD卡
     */
    public static boolean unmountRemovableSD(Context context) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume vol = getRemovableVolume(context);
        if (vol != null) {
            String id = vol.getId();
            // Returns true as soon as the unmount is requested for the first removable volume.
            mStorageManager.unmount(id);
            LoggerUtil.i("0607", TAG, "unmountRemovableSD, id=" + id);
            return true;
        }
        return false;
    }


    /**
     * 格式化外置SD卡
     *
     * @return null表示不知道格式化是否成功
     */
    public static Boolean formatRemovableSD(Context context) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // Disks are read up front so they can be logged and also used by the fallback below when
        // there is no removable volume.
        List<DiskInfo> disks = mStorageManager.getDisks();
        if (!CollectionUtils.isEmpty(disks)) {
            for (DiskInfo disk : disks) {
                LoggerUtil.i("0607", TAG, "disk info, id=" + disk.getId() + ", label=" + disk.label + ", des=" + disk.getDescription() + ", sysPath=" + disk.sysPath + ", size=" + disk.size + ", volumeCount=" + disk.volumeCount + ", isUsb=" + disk.isUsb() + ", isSd=" + disk.isSd()
                        + ", isDefaultPrimary=" + disk.isDefaultPrimary() + ", isAdoptable=" + disk.isAdoptable() + ", shortDes=" + disk.getShortDescription());
            }
        }
        StorageVolume vol = getRemovableVolume(context);
        if (vol != null) {
            String id = vol.getId();
            // When the volume can be traced back to its physical disk, the whole disk is
            // repartitioned as public storage; otherwise only the volume itself is formatted by
            // id.
            VolumeInfo volInfo = mStorageManager.findVolumeById(id);
            if (volInfo != null) {
                DiskInfo diskInfo = volInfo.getDisk();
                if (diskInfo != null) {
                    String diskId = diskInfo.getId();
                    mStorageManager.partitionPublic(diskId);
                    LoggerUtil.i("0607", TAG, "formatRemovableSD, id=" + id + ", path=" + vol.getPath() + ", des=" + vol.getDescription(context));
                    return true;
                }
            }
            mStorageManager.format(id);
            LoggerUtil.i("0607", TAG, "formatRemovableSD, id=" + id + ", path=" + vol.getPath() + ", des=" + vol.getDescription(context));
            return true;
        } else {
            // With no removable volume, any disk that reports zero volumes and a positive size
            // counts as an unformatted card and is partitioned. For example, a disk with
            // volumeCount 0 and size 32 GB is partitioned, while a disk with volumeCount 1 is left
            // alone.
            if (!CollectionUtils.isEmpty(disks)) {
                boolean hasSD = false;
                for (DiskInfo disk : disks) {
                    // 未格式化过的SD卡
                    if (disk.volumeCount == 0 && disk.size > 0) {
                        String diskId = disk.getId();
                        mStorageManager.partitionPublic(diskId);
                        LoggerUtil.i("0607", TAG, "formatRemovableSD, id=" + diskId + ", label=" + disk.label + ", des=" + disk.getDescription() + ", sysPath=" + disk.sysPath);
                        hasSD = true;
                    }
                }
                // Returns null when at least one such disk was partitioned and false when none
                // qualified; the final return false covers an empty disk list.
                return hasSD ? null : false;
            }
        }
        return false;
    }

    /**
     * Logs each disk for diagnostics; getRemovableVolume is called only for its own logging, and
     * its result is discarded.
     */
    public static void println(Context context) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<DiskInfo> disks = mStorageManager.getDisks();
        Storage.getRemovableVolume(context);
        if (!CollectionUtils.isEmpty(disks)) {
            for (DiskInfo disk : disks) {
                LoggerUtil.i("0607", TAG, "disk info, id=" + disk.getId() + ", label=" + disk.label + ", des=" + disk.getDescription() + ", sysPath=" + disk.sysPath + ", size=" + disk.size + ", volumeCount=" + disk.volumeCount + ", isUsb=" + disk.isUsb() + ", isSd=" + disk.isSd()
                        + ", isDefaultPrimary=" + disk.isDefaultPrimary() + ", isAdoptable=" + disk.isAdoptable() + ", shortDes=" + disk.getShortDescription());
            }
        }
    }

    /**
     * 挂载外置SD卡
     */
    public static boolean mountRemovableSD(Context context) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume vol = getRemovableVolume(context);
        if (vol != null) {
            String id = vol.getId();
            // Any exception from mount, not only one specific type, is logged and reported as
            // false.
            try {
                mStorageManager.mount(id);
            } catch (Exception e) {
                LoggerUtil.i("0607", TAG, "mountRemovableSD, id=" + id + ", error=" + LoggerUtil.getStackTraceString(e));
                return false;
            }
            LoggerUtil.i("0607", TAG, "mountRemovableSD, id=" + id);
            return true;
        }
        return false;
    }

    /**
     * Returns the first removable volume in the order StorageManager lists them. Returns null when
     * no volume is removable or when the lookup throws; only the no-removable case logs the null
     * message.
     */
    private static StorageVolume getRemovableVolume(Context context) {
        try {
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> volumes = mStorageManager.getStorageVolumes();
            for (StorageVolume vol : volumes) {
                if (vol.isRemovable()) {
                    return vol;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerUtil.e("0607", TAG, "getRemovableVolume error " + Log.getStackTraceString(e));
            return null;
        }
        LoggerUtil.i("0607", TAG, "getRemovableVolume null");
        return null;
    }

    /**
     * 外置SD卡总容量
     */
    public static long getRemovableSDTotalSize() {
        // The size comes from the filesystem at the mounted card path, and that path is null when
        // no removable card is in the mounted state.
        String dataPath = getMountedRemovableSDPath();
        return FileUtils.getFsTotalSize(dataPath);
    }

    /**
     * 外置SD卡可用空间
     */
    public static long getRemovableSDAvailableSize() {
        String dataPath = getMountedRemovableSDPath();
        return FileUtils.getFsAvailableSize(dataPath);
    }

    /**
     * Compares the state with the literal mounted string, so a removable card in any other state
     * is skipped.
     */
    public static String getMountedRemovableSDPath() {
        List<SDCardInfo> list = getSDCardInfo();
        for (SDCardInfo card : list) {
            if (("mounted").equals(card.state) && card.isRemovable) {
                return card.path;
            }
        }
        return null;
    }

    /**
     * Unlike getMountedRemovableSDPath, returns the first removable card's path whatever its
     * state.
     */
    public static String getRemovableSDPath() {
        List<SDCardInfo> list = getSDCardInfo();
        for (SDCardInfo card : list) {
            if (card.isRemovable) {
                return card.path;
            }
        }
        return null;
    }

    /**
     * 是否有不支持的扩展卡
     */
    public static boolean hasUnsupportedSD(Context context) {
        // Reports true whenever StorageManager lists at least one disk, without looking at the
        // disks themselves.
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<DiskInfo> disks = mStorageManager.getDisks();
        return !CollectionUtils.isEmpty(disks);
    }

    /**
     * Returns the state string of the first removable volume, or null when there is none.
     */
    public static String getRemovableSDState() {
        List<SDCardInfo> list = getSDCardInfo();
        for (SDCardInfo card : list) {
            if (card.isRemovable) {
                return card.state;
            }
        }
        return null;
    }

    /**
     * Volume count seen by the previous getSDCardInfo call, starting at zero; it is volatile so
     * that calls on different threads see the latest value.
     */
    private static volatile int mCardSize;

    public static List<SDCardInfo> getSDCardInfo() {
        List<SDCardInfo> list = new ArrayList<>();
        // Uses the application context, so no Context argument is needed. A null StorageManager
        // returns an empty list and leaves mCardSize unchanged.
        StorageManager mStorageManager = (StorageManager) Utils.getApp().getSystemService(Context.STORAGE_SERVICE);
        if (mStorageManager != null) {
            List<StorageVolume> volumes = mStorageManager.getStorageVolumes();
            for (StorageVolume vol : volumes) {
                boolean isRemovable = vol.isRemovable();
                String state = vol.getState();
                String path = vol.getPath();
                list.add(new SDCardInfo(path, state, isRemovable, vol));
            }
        } else {
            return list;
        }

        // Logs the whole list when there are more than two volumes or the count changed since the
        // last call. For example, counts of 2, 2 and 3 in three calls log the first (0 to 2), skip
        // the second and log the third.
        if (list.size() > 2 || (list.size() != mCardSize)) {
            LoggerUtil.e("0607", TAG, "card list=" + list);
        }

        mCardSize = list.size();
        return list;
    }

    /**
     * Immutable snapshot of one volume's path, state and removable flag; the volume itself is kept
     * only for the detailed toString.
     */
    public static class SDCardInfo {
        private final String path;
        private final String state;
        private final boolean isRemovable;
        private final StorageVolume volume;

        public SDCardInfo(String path, String state, boolean isRemovable, StorageVolume volume) {
            this.path = path;
            this.state = state;
            this.isRemovable = isRemovable;
            this.volume = volume;
        }

        public String getPath() {
            return path;
        }

        public String getState() {
            return state;
        }

        public boolean isRemovable() {
            return isRemovable;
        }

        @Override
        public String toString() {
            String c = "";
            // The extra volume details are added only on Android N and later; older releases print
            // only path, state and removable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                c = ",id=" + volume.getId() + ",des=" + volume.getDescription(Utils.getApp()) + ",internalPath=" + volume.getInternalPath() + ",normalUuid=" + volume.getNormalizedUuid() + ",userLabel="
                        + volume.getUserLabel() + ",fatVolId=" + volume.getFatVolumeId() + ",maxFileSize=" + volume.getMaxFileSize() + ",emulated=" + volume.isEmulated() + ",primary=" + volume.isPrimary() + ",allowMassStorage=" + volume.allowMassStorage() + ",uuid=" + volume.getUuid();
            }
            return "CardInfo{path=" + path + ",state=" + state + ",removable=" + isRemovable + c + "}";
        }
    }
}

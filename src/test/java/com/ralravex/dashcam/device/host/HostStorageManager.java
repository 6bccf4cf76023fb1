package com.ralravex.dashcam.device.host;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The platform's storage service (vold) for the device's TF card: each removable volume the host lists
 * ({@link DeviceHost#prepareDevice}) is the one public volume of an SD card disk. Partitioning the disk
 * formats the card: the volume is unmounted, its folder emptied and mounted again, with the broadcasts the
 * platform sends at each state. The card can be pulled out of its slot and put back ({@link #card}).
 */
@Implements(StorageManager.class)
public class HostStorageManager extends ShadowStorageManager {
    /** The card out of its slot, if pulled. */
    private static StorageVolume pulled;

    @Implementation
    protected List<DiskInfo> getDisks() {
        List<DiskInfo> disks = new ArrayList<>();
        for (StorageVolume vol : getStorageVolumes()) {
            if (vol.isRemovable()) {
                disks.add(disk(vol));
            }
        }
        return disks;
    }

    @Implementation
    protected VolumeInfo findVolumeById(String id) {
        for (StorageVolume vol : getStorageVolumes()) {
            if (vol.isRemovable() && vol.getId().equals(id)) {
                return new VolumeInfo(id, VolumeInfo.TYPE_PUBLIC, disk(vol), null);
            }
        }
        return null;
    }

    @Implementation
    protected void partitionPublic(String diskId) {
        for (StorageVolume vol : new ArrayList<>(getStorageVolumes())) {
            if (vol.isRemovable() && disk(vol).getId().equals(diskId)) {
                vol = setState(vol, Environment.MEDIA_EJECTING);
                vol = setState(vol, Environment.MEDIA_UNMOUNTED);
                empty(vol.getPathFile());
                vol = setState(vol, Environment.MEDIA_CHECKING);
                setState(vol, Environment.MEDIA_MOUNTED);
            }
        }
    }

    /**
     * The card pulled out of its slot (in false) or put back (in true). Pulled, a mounted volume is unmounted
     * (ejecting, unmounted) and reported bad_removal, another one removed; then the volume and its disk are
     * gone. Put back, its volume comes up unmounted, is checked and mounted.
     */
    public void card(boolean in) {
        if (in) {
            if (pulled != null) {
                StorageVolume vol = new StorageVolumeBuilder(pulled.getId(), pulled.getPathFile(),
                        pulled.getDescription(RuntimeEnvironment.getApplication()), pulled.getOwner(),
                        Environment.MEDIA_UNMOUNTED).setIsRemovable(true).build();
                pulled = null;
                getStorageVolumes().add(vol);
                setState(setState(vol, Environment.MEDIA_CHECKING), Environment.MEDIA_MOUNTED);
            }
            return;
        }
        for (StorageVolume vol : new ArrayList<>(getStorageVolumes())) {
            if (vol.isRemovable()) {
                if (Environment.MEDIA_MOUNTED.equals(vol.getState())) {
                    vol = setState(setState(vol, Environment.MEDIA_EJECTING), Environment.MEDIA_UNMOUNTED);
                    vol = setState(vol, Environment.MEDIA_BAD_REMOVAL);
                } else {
                    vol = setState(vol, Environment.MEDIA_REMOVED);
                }
                getStorageVolumes().remove(vol);
                pulled = vol;
            }
        }
    }

    private static DiskInfo disk(StorageVolume vol) {
        DiskInfo disk = new DiskInfo(vol.getId().replace("public:", "disk:"), DiskInfo.FLAG_SD);
        disk.size = new StatFs(vol.getPath()).getTotalBytes();
        disk.volumeCount = 1;
        return disk;
    }

    /** The volume in the new state takes the old one's place, and the platform's broadcast for it goes out. */
    private StorageVolume setState(StorageVolume vol, String state) {
        Context app = RuntimeEnvironment.getApplication();
        StorageVolume now = new StorageVolumeBuilder(vol.getId(), vol.getPathFile(), vol.getDescription(app),
                vol.getOwner(), state).setIsRemovable(true).build();
        List<StorageVolume> volumes = getStorageVolumes();
        volumes.set(volumes.indexOf(vol), now);
        Intent intent = new Intent(VolumeInfo.getBroadcastForEnvironment(state), Uri.fromFile(vol.getPathFile()));
        intent.putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, now);
        app.sendBroadcast(intent);
        return now;
    }

    private static void empty(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
                empty(file);
            }
            file.delete();
        }
    }
}

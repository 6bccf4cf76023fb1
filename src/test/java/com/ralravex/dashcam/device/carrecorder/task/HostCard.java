/*
 * Shadows StatFs so that every query, whatever its path, reports one 8 GiB card: the directory
 * last passed to insert, whose free space is its size less the lengths of all files under it.
 * insert also registers that directory as a removable mounted volume. file adds sparse files and
 * expired ages one, so deleting a file frees exactly its length.
 */
package com.ralravex.dashcam.device.carrecorder.task;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

/**
 * An 8 GiB TF card for the RemoveFileProTask tests: its free space is what its files leave of it,
 * so deleting a file frees its size. Videos are sparse files, so their sizes cost no disk.
 */
final class HostCard {
    static final long GIB = 1024L * 1024 * 1024;

    private HostCard() {
    }

    /** StatFs of the card inserted last. */
    @Implements(StatFs.class)
    public static class CardStatFs {
        static final long SIZE = 8 * GIB;
        static final long BLOCK = 4096;
        /**
         * Shared by every shadow instance and null until insert runs, so insert must come before
         * any free-space query.
         */
        static volatile File card;

        @Implementation
        protected void __constructor__(String path) {
        }

        @Implementation
        protected void restat(String path) {
        }

        @Implementation
        protected long getBlockSizeLong() {
            return BLOCK;
        }

        @Implementation
        protected long getBlockCountLong() {
            return SIZE / BLOCK;
        }

        @Implementation
        protected long getAvailableBlocksLong() {
            // Example: 7.5 GiB of files leaves 0.5 GiB, that is 131072 blocks of 4096 bytes.
            return (SIZE - used(card)) / BLOCK;
        }

        @Implementation
        protected long getFreeBlocksLong() {
            return getAvailableBlocksLong();
        }

        private static long used(File file) {
            // listFiles is null for a plain file, which then counts its own length; a directory
            // counts the sum of its children.
            File[] children = file.listFiles();
            if (children == null) {
                return file.length();
            }
            long sum = 0;
            for (File child : children) {
                sum += used(child);
            }
            return sum;
        }
    }

    static File insert(StorageManager storage, File card) {
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:179,1", card, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        CardStatFs.card = card;
        return card;
    }

    static File file(File root, String path, long length) throws IOException {
        File file = new File(root, path);
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        // setLength extends the file without writing data, so its length, not its disk use, is
        // what the card counts.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    /** Last written 20 days ago: past the 15 days that event files are kept. */
    static File expired(File file) {
        assertTrue(file.setLastModified(System.currentTimeMillis() - 20L * 24 * 3600 * 1000));
        return file;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 6000 rounds of 10 ms, about 60 s. Idling the main looper each round runs work
        // posted to it, and the final assert fails the test on timeout.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}

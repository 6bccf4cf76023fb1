package com.ralravex.dashcam.device.host;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The device's flash for the app's own data: Robolectric gives the app a data folder (files with the MMKV
 * stores, databases, shared_prefs) in a temporary folder that it deletes at exit. When host.data names a
 * folder (./start gives target/host-data), that data folder becomes a link to it before the program's
 * onCreate, so the data stays from one start (or reboot) to the next, as on the device. Without host.data
 * (the tests) each start is a fresh device.
 */
final class HostData {
    private HostData() {
    }

    static void keep(Application app) {
        String kept = System.getProperty("host.data", "");
        if (kept.isEmpty()) {
            return;
        }
        Path dataDir = app.getDataDir().toPath();
        Path folder = new File(kept).getAbsoluteFile().toPath();
        try {
            Files.createDirectories(folder);
            Files.deleteIfExists(dataDir); // still empty before the program's onCreate
            Files.createSymbolicLink(dataDir, folder);
            System.out.println("host: the app's data is kept in " + folder);
        } catch (IOException e) {
            throw new IllegalStateException("host.data: " + folder, e);
        }
    }
}

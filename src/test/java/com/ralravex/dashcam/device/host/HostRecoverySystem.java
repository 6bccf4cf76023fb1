package com.ralravex.dashcam.device.host;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SignatureException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The device's recovery and the platform version it installs. The device boots with platform version
 * {@link #FIRST_PLATFORM} (Build.ID and ro.build.id), or the one recovery last installed, which is kept in
 * the device's data (/data/system/build.prop: host.data under ./start, as the board's flash). An OTA package
 * passes verification when recovery can install it (a zip whose META-INF/com/android/metadata names a
 * post-build with a V&lt;major&gt;.&lt;minor&gt; part; the host's recovery has no keys to check a signature
 * with); installing it makes that post-build's version the platform's and reboots the device into recovery.
 */
@Implements(RecoverySystem.class)
public class HostRecoverySystem {
    /** The platform version of a device that no OTA has updated. */
    static final String FIRST_PLATFORM = "V1.25";
    /** The packages verified, first to last. */
    public static final List<File> VERIFIED = new CopyOnWriteArrayList<>();

    /** Sets the platform version the device boots with. */
    static void boot() {
        String id = FIRST_PLATFORM;
        File prop = buildProp();
        if (prop.exists()) {
            Properties p = new Properties();
            try (BufferedReader in = Files.newBufferedReader(prop.toPath(), StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(prop.toString(), e);
            }
            id = p.getProperty("ro.build.id", id);
        }
        ShadowBuild.setId(id);
        ShadowSystemProperties.override("ro.build.id", id);
    }

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
                                        File deviceCertsZipFile) throws IOException, SignatureException {
        VERIFIED.add(packageFile);
        if (postBuildVersion(packageFile) == null) {
            throw new SignatureException("no post-build version in META-INF/com/android/metadata: " + packageFile);
        }
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        String version = postBuildVersion(packageFile);
        if (version == null) {
            throw new IOException("no post-build version in " + packageFile);
        }
        File prop = buildProp();
        Files.createDirectories(prop.getParentFile().toPath());
        Files.write(prop.toPath(), ("ro.build.id=" + version + "\n").getBytes(StandardCharsets.UTF_8));
        System.out.println("host: recovery installs " + packageFile + ": platform version " + version);
        context.getSystemService(PowerManager.class).reboot(PowerManager.REBOOT_RECOVERY_UPDATE);
    }

    private static File buildProp() {
        return new File(Environment.getDataDirectory(), "system/build.prop");
    }

    /** The V&lt;major&gt;.&lt;minor&gt; part of the package's post-build, or null. */
    private static String postBuildVersion(File packageFile) throws IOException {
        try (ZipFile zip = new ZipFile(packageFile)) {
            ZipEntry metadata = zip.getEntry("META-INF/com/android/metadata");
            if (metadata == null) {
                return null;
            }
            Properties p = new Properties();
            try (InputStreamReader in = new InputStreamReader(zip.getInputStream(metadata), StandardCharsets.UTF_8)) {
                p.load(in);
            }
            for (String part : p.getProperty("post-build", "").split("/")) {
                if (part.matches("V\\d+\\.\\d+")) {
                    return part;
                }
            }
            return null;
        }
    }
}

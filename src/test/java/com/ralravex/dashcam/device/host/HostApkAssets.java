package com.ralravex.dashcam.device.host;

import android.content.res.ApkAssets;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.res.android.CppApkAssets;
import org.robolectric.res.android.Registries;
import org.robolectric.shadows.ShadowArscApkAssets9;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform's reading of an APK file (ApkAssets), which the package manager's archive parsing
 * (PackageManager.getPackageArchiveInfo) uses: each read takes what the file holds then. Robolectric keeps
 * the first file it read at a path for as long as it runs; here a file that has changed since it was read
 * (another download to the same path) is read anew.
 */
@Implements(value = ApkAssets.class, minSdk = Build.VERSION_CODES.R, isInAndroidSdk = false)
public class HostApkAssets extends ShadowArscApkAssets9 {
    private static final int PROPERTY_SYSTEM = 1;
    /** The modification time and length of each file as it was last read. */
    private static final Map<String, String> READ = new ConcurrentHashMap<>();

    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected static long nativeLoad(int format, String path, int flags,
            @ClassName("android.content.res.loader.AssetsProvider") Object assets) throws IOException {
        File file = new File(path);
        String now = file.lastModified() + ":" + file.length();
        String read = READ.get(path);
        if (read != null && !read.equals(now)) {
            boolean system = (flags & PROPERTY_SYSTEM) != 0;
            CppApkAssets apk = CppApkAssets.Load(path, system);
            if (apk == null) {
                throw new IOException("Failed to load asset path " + path);
            }
            ApkAssetsCache.put(path, system, RuntimeEnvironment.getApiLevel(),
                    Registries.NATIVE_APK_ASSETS_REGISTRY.register(apk));
        }
        long ptr = ShadowArscApkAssets9.nativeLoad(format, path, flags, assets);
        READ.put(path, now);
        return ptr;
    }
}

package com.ralravex.dashcam.device.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;

/**
 * The package manager's scan of the installed packages at boot: an APK of the program's package that the
 * host's pm ({@code bin/pm}) installed is kept in the device's data (/data/app/&lt;package&gt;/base.apk), and
 * the program's package then has its version code and name.
 */
final class HostPackages {
    private HostPackages() {
    }

    static void boot(Application app) {
        File apk = new File(Environment.getDataDirectory(), "app/" + app.getPackageName() + "/base.apk");
        PackageInfo installed = apk.exists() ? app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0) : null;
        if (installed == null || !app.getPackageName().equals(installed.packageName)) {
            return;
        }
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.setLongVersionCode(installed.getLongVersionCode());
        info.versionName = installed.versionName;
        System.out.println("host: installed " + apk + ": version " + info.versionName + " (" + info.versionCode + ")");
    }
}

package com.ralravex.dashcam.device.host;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Binding as Android does it: the bound service is the one instance the host keeps for its component (the
 * same as for startService), created when first needed, and its binder reaches the connection on the main
 * thread. Robolectric alone only records the call. The app's external files folder is on the shared storage,
 * Android/data/&lt;package&gt;/files, as on Android (Robolectric's is in the run's temp folder).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    @RealObject
    private Context context;

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return DeviceHost.bind(intent, connection);
    }

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
        dir = type == null ? dir : new File(dir, type);
        dir.mkdirs();
        return dir;
    }
}

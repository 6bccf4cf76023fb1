package com.ralravex.dashcam.device.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Binding as Android does it: the bound service is the one instance the host keeps for its component (the
 * same as for startService), created when first needed, and its binder reaches the connection on the main
 * thread. Robolectric alone only records the call.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return DeviceHost.bind(intent, connection);
    }
}

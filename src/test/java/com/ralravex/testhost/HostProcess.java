package com.ralravex.testhost;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The program's process id on the host. Robolectric gives 0, and the program's "kill
 * myself" (CameraUtil.recoverCamera runs kill &lt;myPid&gt;) would then signal the whole process
 * group of the test run, also from a program left running by an earlier test. A pid that no
 * process has makes that kill a no-op.
 */
@Implements(Process.class)
public class HostProcess extends ShadowProcess {
    @Implementation
    protected static int myPid() {
        return Integer.MAX_VALUE;
    }
}

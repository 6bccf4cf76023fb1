package com.ralravex.testhost;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The program's process as the platform sees it. The host starts a process of its own to stand for it
 * ({@link #start}, before the program's onCreate), named as Android names an app's process (its /proc cmdline is
 * the process name), waiting on its input, which ends with the JVM. myPid is its pid, so the program's "kill
 * myself" (CameraUtil.recoverCamera runs kill &lt;myPid&gt;) ends it, as on the device, where Android then starts
 * the program again; the host sees that ({@link #killed}). Before, or without it, myPid is a pid that no process
 * has: Robolectric's pid 0 would make that kill signal the whole process group of the run.
 */
@Implements(Process.class)
public class HostProcess extends ShadowProcess {
    private static volatile java.lang.Process process;

    @Implementation
    protected static int myPid() {
        java.lang.Process p = process;
        return p == null ? Integer.MAX_VALUE : (int) p.pid();
    }

    /** Starts the process that stands for the program's, named so; from then on myPid is its pid. */
    public static synchronized void start(String name) {
        if (process != null) {
            return;
        }
        try {
            java.lang.Process p = new ProcessBuilder("bash", "-c", "exec -a \"$0\" cat", name).start();
            Path cmdline = Path.of("/proc/" + p.pid() + "/cmdline");
            while (p.isAlive() && !new String(Files.readAllBytes(cmdline), StandardCharsets.UTF_8).startsWith(name + "\0")) {
                Thread.sleep(1);
            }
            if (!p.isAlive()) {
                throw new IOException("it ended: " + p.exitValue());
            }
            process = p;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("no process for the program", e);
        }
    }

    /** Whether the program's process has been killed. */
    public static boolean killed() {
        java.lang.Process p = process;
        return p != null && !p.isAlive();
    }
}

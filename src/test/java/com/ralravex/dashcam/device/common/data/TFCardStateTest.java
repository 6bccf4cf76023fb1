/*
 * Starts DeviceServerService, waits for its port, and drives TFCardStateManager through card
 * states by changing the shadowed storage volumes and StatFs figures. Listener callbacks are
 * recorded in order in events. Answers that need the server are fetched on a worker thread while
 * the test thread keeps idling the main looper. The run ends by comparing the whole event
 * sequence, so the count each wait expects depends on the callbacks before it.
 */
package com.ralravex.dashcam.device.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import com.ralravex.dashcam.device.host.HostStorageManager;
import com.ralravex.dashcam.deviceserver.DeviceServerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The TF card's state as TFCardStateManager gets it from the device server
 * (IPCSocketUtils.getSdCardState, DeviceServerService on 127.0.0.1:2345).
 */
@RunWith(RobolectricTestRunner.class)
public class TFCardStateTest {
    /**
     * Blocks in one GiB at Robolectric's StatFs block size, used to give registerStats sizes in
     * GiB.
     */
    private static final int BLOCKS_PER_GIB = (int) (1024L * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A single thread, so the calls made by ask run one at a time, off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Listener callbacks append to it while waitFor reads it on the test thread; the copy-on-write
     * list lets contains, size and equals run without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Too small (4 GiB), not present, mounted with its free-space percentage; pulled out it is unmounted, put
     * back mounted again.
     */
    @Test
    public void cardStateFromTheDeviceServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("internal").toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // create and startCommand run the service's onCreate and onStartCommand, with flags 0 and
        // start id 1.
        ServiceController<DeviceServerService> server = Robolectric.buildService(DeviceServerService.class,
                new Intent(app, DeviceServerService.class)).create().startCommand(0, 1);
        waitFor(TFCardStateTest::serverUp);
        StorageManager storage = app.getSystemService(StorageManager.class);
        File card = tmp.newFolder("card");
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:179,1", card, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // Total, free and available blocks: a 4 GiB card with 3 GiB free, which is expected as
        // EXIST_BUT_ERROR below.
        ShadowStatFs.registerStats(card, 4 * BLOCKS_PER_GIB, 3 * BLOCKS_PER_GIB, 3 * BLOCKS_PER_GIB);

        TFCardStateManager manager = TFCardStateManager.getInstance();
        manager.addListener(new TFCardStateManager.OnTFCardStateListener() {
            @Override
            public void onInit() {
                events.add("init");
            }

            @Override
            public void onMounted() {
                events.add("mounted");
            }

            @Override
            public void onUnmounted() {
                events.add("unmounted");
            }

            @Override
            public void onUnmountedStatusChanged() {
                events.add("changed");
            }
        });
        manager.init();
        waitFor(() -> events.contains("init"));
        assertEquals(TFCardStateManager.TFCardState.EXIST_BUT_ERROR, manager.getTFCardStateImmediate());

        shadowOf(storage).resetStorageVolumeList();
        assertEquals(TFCardStateManager.TFCardState.NOT_EXIST, ask(manager));

        // 24 of 32 GiB free, which the manager reports as the percentage 75.
        ShadowStatFs.registerStats(card, 32 * BLOCKS_PER_GIB, 24 * BLOCKS_PER_GIB, 24 * BLOCKS_PER_GIB);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:179,1", card, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        assertEquals(75, ask(manager));
        assertTrue(manager.isMounted());

        // The card pulled out while mounted, then put back: learnt from the system's broadcasts.
        HostStorageManager slot = Shadow.extract(storage);
        slot.card(false);
        // The sixth callback, unmounted, answers the pull, and the seventh, mounted, answers the
        // return.
        waitFor(() -> events.size() == 6);
        assertEquals(TFCardStateManager.TFCardState.NOT_EXIST, manager.getTFCardStateImmediate());
        slot.card(true);
        waitFor(() -> events.size() == 7);
        assertEquals(75, manager.getTFCardStateImmediate());
        assertEquals(List.of("unmounted", "changed", "init", "changed", "mounted", "unmounted", "mounted"), events);
        server.destroy();
    }

    /** getTFCardState off the main thread (the server answers through it), the main looper kept going. */
    private short ask(TFCardStateManager manager) throws Exception {
        Future<Short> state = worker.submit(manager::getTFCardState);
        // waitFor idles the main looper between checks, which blocking on state.get() at once
        // would not do.
        waitFor(state::isDone);
        // The future is done, so get returns at once, or rethrows the call's failure wrapped in
        // ExecutionException.
        return state.get();
    }

    private static boolean serverUp() {
        // Any accepted connection means the server is listening; try-with-resources closes the
        // probe socket at once.
        try (Socket ignored = new Socket("127.0.0.1", 2345)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // About 60 s of 10 ms rounds, draining the main looper each round; the final assert fails
        // the test on timeout.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}

package com.ralravex.dashcam.device.executetask.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.MMKVManager;
import com.ralravex.dashcam.device.executetask.data.bean.BufferBean;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirBufferManager;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirConfig;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.BaseRecordCfg;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_05;
import com.ralravex.dashcam.device.executetask.trackairpro.report.BaseBinMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A report that cannot go out waits in the Room buffer table and comes back into the buffer
 * manager when the program starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportBufferTest {
    private static final String REPORT = "+RESP:GTFRI,CV200,861234567890123,,0,0,1,1,0.0,0,0.0,0,0,,,,,,,,100,20240102030405,0001$";

    private TrackAirBufferManager manager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MMKVManager.init(app);
        Utils.init(app);
        manager = TrackAirBufferManager.getInstance();
        DatabaseUtil.BUFFER_DAO.deleteAll(1);
    }

    @After
    public void tearDown() {
        // The buffers are the program's static ones: each case starts with them empty.
        TrackAirBufferManager.getInstance().R_BUF.clear();
        TrackAirBufferManager.SMS_BUF.clear();
    }

    @Test
    public void bufferedReportIsRestoredFromTheDatabase() throws Exception {
        BaseTrackAirMessage report = TrackAirMessageFactory.getRespFRI();
        report.content = REPORT.getBytes();
        manager.addToR(report);
        assertTrue(waitFor(() -> DatabaseUtil.BUFFER_DAO.getBufSize(1) == 1));
        List<BufferBean> rows = DatabaseUtil.BUFFER_DAO.getAllBuf(1);
        assertEquals(REPORT, rows.get(0).getContent());
        assertEquals("FRI", rows.get(0).getCmd());

        // A new start has nothing in memory and reads the table back.
        manager.R_BUF.clear();
        manager.init();
        assertTrue(waitFor(() -> manager.R_BUF.size() == 1));
        BaseTrackAirMessage restored = manager.R_BUF.peek();
        assertEquals(REPORT, new String(restored.content));
        assertEquals("FRI", restored.cmd);
    }

    @Test
    public void savingTheReportsTrimsTheTableToItsLimit() {
        // The table is 5 rows below its limit; 10 reports in memory are saved (as on a power-off).
        insertReports(TrackAirConfig.MAX_R_BUF_LENGTH - 5);
        manager.R_BUF.clear();
        for (int i = 0; i < 10; i++) {
            BaseTrackAirMessage report = TrackAirMessageFactory.getRespFRI();
            report.content = REPORT.getBytes();
            manager.R_BUF.add(report);
        }

        manager.save();

        // Only the 5 oldest rows over the limit go.
        assertEquals(TrackAirConfig.MAX_R_BUF_LENGTH, DatabaseUtil.BUFFER_DAO.getBufSize(1));
    }

    @Test
    public void aFullRetryBufferDropsItsOldestReportsNotItsMostUrgent() throws Exception {
        // The retry buffer is full of position reports read back from the database.
        insertReports(TrackAirConfig.MAX_R_BUF_LENGTH);
        manager.R_BUF.clear();
        for (BufferBean row : DatabaseUtil.BUFFER_DAO.getAllBuf(1)) {
            BaseTrackAirMessage report = TrackAirMessageFactory.getRespFRI();
            report.content = REPORT.getBytes();
            report.bufferBean = row;
            manager.R_BUF.add(report);
        }
        // An SOS report comes next (added off the main thread, so at once); its priority puts it
        // at the head of the buffer.
        BaseTrackAirMessage sos = TrackAirMessageFactory.getResp("SOS");
        sos.content = REPORT.replace("GTFRI", "GTSOS").getBytes();
        addToRFromWorker(manager, sos);
        assertTrue(manager.R_BUF.peek() == sos);

        // One more report overfills the buffer: the oldest reports go, the SOS stays.
        BaseTrackAirMessage report = TrackAirMessageFactory.getRespFRI();
        report.content = REPORT.getBytes();
        addToRFromWorker(manager, report);
        assertTrue(manager.R_BUF.contains(report));
        assertTrue(manager.R_BUF.contains(sos));
        assertTrue(DatabaseUtil.BUFFER_DAO.getAllBuf(1).stream().anyMatch(row -> "SOS".equals(row.getCmd())));
    }

    @Test
    public void binaryReportQueuedForSmsIsRestoredFromTheDatabase() throws Exception {
        DatabaseUtil.BUFFER_DAO.deleteAll(3);
        byte[] bytes = {0x2a, 0x05, 0x00, (byte) 0x9f, 0x7e};
        BaseBinMessage report = BaseBinMessage.empty();
        report.cmd = BaseRecordCfg.getRecordIdStr(RecordCfg_05.class);
        report.content = bytes;
        manager.addToSmsBuf(report, "+15550100");
        manager.save();
        assertEquals(1, DatabaseUtil.BUFFER_DAO.getBufSize(3));

        // A new start reads the SMS row back as the binary report it was.
        manager.init();
        assertTrue(waitFor(() -> TrackAirBufferManager.SMS_BUF.size() == 1));
        BaseTrackAirMessage restored = TrackAirBufferManager.SMS_BUF.peek().second;
        assertTrue(restored instanceof BaseBinMessage);
        assertArrayEquals(bytes, restored.content);
    }

    private static void addToRFromWorker(TrackAirBufferManager manager, BaseTrackAirMessage message) throws InterruptedException {
        Thread worker = new Thread(() -> manager.addToR(message));
        worker.start();
        worker.join();
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Saves count position report rows, as the buffer saves them. */
    private static void insertReports(int count) {
        List<BufferBean> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BufferBean row = new BufferBean();
            row.setProtocolType(1);
            row.setCmd("FRI");
            row.setContent(REPORT);
            rows.add(row);
        }
        DatabaseUtil.BUFFER_DAO.insert(rows);
    }
}

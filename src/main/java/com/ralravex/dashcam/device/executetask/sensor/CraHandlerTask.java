/*
 * Keeps a 120-slot ring of GNSS fixes, filled once per second, and after a crash event reports the
 * fixes before and after it in chunks of 20. It also builds 3-second packages of accelerometer
 * samples. cra_crd_create_event_report is the crash entry point: it filters by CRA mode and
 * ignition, sends CRA or starts the GNSS windows on the first data block, and sends CRD for every
 * block that passes. startCraWorkHandler must run first, because cra_work_init creates mPgrInfo,
 * which the timer tick and cra_pgr_report_init both use under the instance lock.
 */
package com.ralravex.dashcam.device.executetask.sensor;

import android.util.Log;

import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSLocation;
import com.ralravex.dashcam.device.executetask.utils.gnss.GNSSManager;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class CraHandlerTask {
    private static final String TAG = "CraHandlerTask";

    /**
     * Progress of one window. send_num and read_idx both grow by CRD_PGR_REP_NUM per report, with
     * read_idx wrapped into 0..119, so send_num may overshoot total_num by up to 19 on the last
     * chunk.
     */
    public static class PgrPkt {
        public int send_num; // number of entries already sent
        public int read_idx; // gps read index
        public int total_num; // total
    }

    /**
     * Shared ring state: crash holds the CRD_PGR_GPS_PREV and CRD_PGR_GPS_POST bits of the windows
     * still being reported, count holds the event id given to cra_pgr_report_init, and w_idx is
     * the slot the next fix goes to, kept in 0..119.
     */
    public static class PgrInfo {
        public PgrPkt prev = new PgrPkt();
        public PgrPkt post = new PgrPkt();

        public int crash;
        public int count;

        public int total;
        public int w_idx;

        public GNSSLocation[] gps = new GNSSLocation[CRD_PGR_DATA_NUM];

        @Override
        public String toString() {
            return "PgrInfo{" +
                    "prev=" + prev +
                    ", post=" + post +
                    ", crash=" + crash +
                    ", count=" + count +
                    ", total=" + total +
                    ", w_idx=" + w_idx +
                    ", gps=" + Arrays.toString(gps) +
                    '}';
        }
    }

    public static final int CRD_PGR_GPS_PREV = 0x01; // save prev xxx secs before crash happend
    public static final int CRD_PGR_GPS_POST = 0x02; // save post xxx secs after crash happend

    /**
     * While crash has either bit set, each tick tries to send window chunks; once both bits are
     * cleared the tick only stores fixes.
     */
    public static final int CRD_PGR_GPS_FLAG = (CRD_PGR_GPS_PREV | CRD_PGR_GPS_POST);
    /**
     * Ring capacity. At one fix per second this is 120 seconds. The post window is capped to it and
     * the prev window to one less, since the next fix is stored before the prev window is read.
     */
    public static final int CRD_PGR_DATA_NUM = 120;

    /**
     * Fixes per PGR report. With total_num 30 a window sends at send_num 0 and 20; send_num then
     * reads 40, which ends it.
     */
    public static final int CRD_PGR_REP_NUM = 20;

    public final static int CRA_TYPE_NORMAL = 0x00;
    public final static int CRA_TYPE_HIGH_SHOCK = 0x01;

    /**
     * Class initialization creates the instance once, on the first getInstance call, even when
     * several threads call it together.
     */
    private static class SingleInstanceHolder {
        private static final CraHandlerTask instance = new CraHandlerTask();
    }

    public static CraHandlerTask getInstance() {
        return SingleInstanceHolder.instance;
    }

    public CraHandlerTask() {
    }

    /**
     * Set on the first start so later calls neither rebuild the ring nor subscribe a second timer.
     */
    private boolean mIsStarting = false;

    public void startCraWorkHandler() {
        if (mIsStarting) {
            return;
        }
        mIsStarting = true;

        // Runs before the timer is subscribed so no tick sees mPgrInfo unset.
        cra_work_init();

        // One tick per second on a new thread; the GNSS step runs first, so each ring slot stands
        // for one second.
        RxUtil.interval(1000L, TimeUnit.MILLISECONDS).observeOn(Schedulers.newThread())
                .subscribe((l) -> {
            cra_pgr_gps_get();
            acc_sensor_data_report();
        });
    }

    public void psg_create_event_report(long eventTime) {
        LoggerUtil.d("0A", TAG, "---psg_create_event_report eventTime = " + DateTimeUtil.getYyyyMMddHHmmss(eventTime));
        ProtocolControl.INSTANCE.REPORT.sendPSG(eventTime);
    }

    public void cra_create_event_report(int event_id, long eventTime, int crashType, float maxRestAccPre) {
        LoggerUtil.d("0A", TAG, "---cra_create_event_report event_id = " + event_id + ", eventTime = " + DateTimeUtil.getYyyyMMddHHmmss(eventTime) + ", maxRestAccPre = " + maxRestAccPre);
        ProtocolControl.INSTANCE.REPORT.sendCRA(event_id, eventTime, crashType, maxRestAccPre);
    }

    /**
     * crash_info and crash_data are dereferenced for the log, so both must be non-null.
     */
    public void crd_create_event_report(SensorConstant.SnsrCrashInfo crash_info, SensorConstant.SnsrDataBlock crash_data, int total_fra) {
        LoggerUtil.d("0A", TAG, "---crd_create_event_report crash_info = " + crash_info.event_id + ", crash_data = " + crash_data.idx + ", total_fra = " + total_fra);
        ProtocolControl.INSTANCE.REPORT.sendCRD(crash_info, crash_data, total_fra);
    }


    /**
     * Synchronized with cra_pgr_gps_get so the windows are never set up halfway through a tick.
     * With GNSS data disabled it returns with no change, leaving pending windows running;
     * otherwise it restarts both windows from the current w_idx.
     */
    public synchronized void cra_pgr_report_init(int count) {
        LoggerUtil.d("0A", TAG, "---cra_pgr_report_init1 count = " + count);

        if (!ProtocolControl.get(IProtocolConfig.CRA.class).isAddGNSSData()) {
            return;
        }
        LoggerUtil.d("0A", TAG, "---cra_pgr_report_init2 count = " + count);
        mPgrInfo.crash = CRD_PGR_GPS_FLAG;
        mPgrInfo.count = count;

        /* init prev */
        mPgrInfo.prev.send_num = 0;
        mPgrInfo.prev.total_num = ProtocolControl.get(IProtocolConfig.CRA.class).getGNSSTimeBeforeCrash();
        if (mPgrInfo.prev.total_num > CRD_PGR_DATA_NUM - 1) {
            mPgrInfo.prev.total_num = CRD_PGR_DATA_NUM - 1;
        }

        // Starts the prev window total_num slots behind w_idx, wrapping below 0: w_idx 10 and
        // total 30 give 120 - 30 + 10 = 100, covering slots 100..119 and 0..9; w_idx 50 gives 20.
        if (mPgrInfo.prev.total_num > mPgrInfo.w_idx) {
            mPgrInfo.prev.read_idx = (CRD_PGR_DATA_NUM - mPgrInfo.prev.total_num) + mPgrInfo.w_idx;
        } else {
            mPgrInfo.prev.read_idx = (mPgrInfo.w_idx - mPgrInfo.prev.total_num);
        }

        /* init post */
        mPgrInfo.post.send_num = 0;
        mPgrInfo.post.total_num = ProtocolControl.get(IProtocolConfig.CRA.class).getGNSSTimeAfterCrash();
        if (mPgrInfo.post.total_num > CRD_PGR_DATA_NUM) {
            mPgrInfo.post.total_num = CRD_PGR_DATA_NUM;
        }

        // The post window starts at the slot the next tick fills, so all its fixes come after the
        // crash.
        mPgrInfo.post.read_idx = mPgrInfo.w_idx;
        if (mPgrInfo.post.read_idx >= CRD_PGR_DATA_NUM) {
            mPgrInfo.post.read_idx = 0;
        }

        LoggerUtil.d("0A", TAG, String.format("GTPGR init crash count:%d,prev:%d,%d,post:%d,%d.\r\n",
                mPgrInfo.count, mPgrInfo.prev.read_idx, mPgrInfo.prev.total_num, mPgrInfo.post.read_idx, mPgrInfo.post.total_num));
    }

    /**
     * Nothing is sent when CRA mode is 0, or when sampling starts at ignition and ignition is off.
     * crash_data must be non-null, since its idx is read unguarded.
     */
    public void cra_crd_create_event_report(SensorConstant.SnsrCrashInfo crash_info, SensorConstant.SnsrDataBlock crash_data, int total_fra, long eventTime, boolean isHighShock) {
        LoggerUtil.d("0A", TAG, "---cra_crd_create_event_report crash_info = " + (crash_info != null ? crash_info.event_id : null) + ", crash_data = " + (crash_data != null ? crash_data.type : null) + ", total_fra = " + total_fra + ", eventTime = " + DateTimeUtil.getYyyyMMddHHmmss(eventTime));
        //If CRA off, do not send CRA and CRD
        if (ProtocolControl.get(IProtocolConfig.CRA.class).getMode() == 0) {
            return;
        }

        //If start sampling at ignition on and ignition is off, do not send CRA and CRD
        if (ProtocolControl.get(IProtocolConfig.CRA.class).getSamplingStart() == 1 && !IgnitionManager.getInstance().isIgnitionOn()) {
            return;
        }

        // Only the first block decides the extra report: types 0 and 2 send CRA, types 1 and 3
        // start the GNSS windows instead, other types add nothing; every block still sends CRD.
        if (crash_data.idx == 1) {
            if (crash_data.type == 0 || 2 == crash_data.type) {
                cra_create_event_report(crash_info.event_id, eventTime, isHighShock ? CraHandlerTask.CRA_TYPE_HIGH_SHOCK : CraHandlerTask.CRA_TYPE_NORMAL, crash_info.max_rest_acc_pre);
            } else if (1 == crash_data.type || 3 == crash_data.type) {
                cra_pgr_report_init(crash_info.event_id);
            }
        }
        crd_create_event_report(crash_info, crash_data, total_fra);
    }

    /**
     * type 0 reports the prev window and 1 the post window; the whole shared PgrInfo is passed
     * along.
     */
    public void cra_pgr_create_data_report(int type, final PgrInfo pgr) {
        LoggerUtil.d("0A", TAG, "---cra_pgr_create_data_report type = " + type);
        ProtocolControl.INSTANCE.REPORT.sendPGR(type, pgr);
    }

    /**
     * Created by cra_work_init; the tick and cra_pgr_report_init touch it only under the instance
     * lock.
     */
    private CraHandlerTask.PgrInfo mPgrInfo;

    synchronized void cra_pgr_gps_get() {
        GNSSLocation gps = GNSSManager.getLastLocation();

        mPgrInfo.gps[mPgrInfo.w_idx] = gps;
        mPgrInfo.w_idx++;
        if (mPgrInfo.w_idx >= CRD_PGR_DATA_NUM) {
            mPgrInfo.w_idx = 0;
        }

        // The fix is stored before this check, so the ring keeps filling when no crash is pending.
        if ((mPgrInfo.crash & CRD_PGR_GPS_FLAG) == 0) {
            return;
        }
        Log.d(TAG, "---cra_pgr_gps_get " + mPgrInfo.prev.send_num + ", " + mPgrInfo.prev.total_num + ", " + mPgrInfo.post.send_num + ", " + mPgrInfo.post.total_num);
        // Prev fixes are already in the ring, so one chunk goes out each tick until send_num
        // reaches total_num; the PREV bit is cleared on the following tick.
        if (mPgrInfo.prev.send_num < mPgrInfo.prev.total_num) {
            cra_pgr_create_data_report(0, mPgrInfo);
            mPgrInfo.prev.send_num += CraHandlerTask.CRD_PGR_REP_NUM;
            mPgrInfo.prev.read_idx += CraHandlerTask.CRD_PGR_REP_NUM;
            mPgrInfo.prev.read_idx %= CraHandlerTask.CRD_PGR_DATA_NUM;
        } else {
            mPgrInfo.crash &= ~CraHandlerTask.CRD_PGR_GPS_PREV;
        }

        if (mPgrInfo.post.send_num < mPgrInfo.post.total_num) {

            // len is the number of fixes written since post.read_idx, across the wrap: read_idx
            // 100 and w_idx 5 give 120 - 100 + 5 = 25.
            int len = 0;
            if ((mPgrInfo.w_idx) >= (mPgrInfo.post.read_idx)) {
                len = mPgrInfo.w_idx - mPgrInfo.post.read_idx;
            } else {
                len = CraHandlerTask.CRD_PGR_DATA_NUM - mPgrInfo.post.read_idx + mPgrInfo.w_idx;
            }

            // Sends once 20 new fixes exist, or fewer if they finish the window: with total 30 the
            // first chunk goes at len 20, the next at len 10 because 10 + 20 >= 30.
            if ((len >= CraHandlerTask.CRD_PGR_REP_NUM) || ((len + mPgrInfo.post.send_num) >= mPgrInfo.post.total_num)) {
                cra_pgr_create_data_report(1, mPgrInfo);
                mPgrInfo.post.send_num += CraHandlerTask.CRD_PGR_REP_NUM;
                mPgrInfo.post.read_idx += CraHandlerTask.CRD_PGR_REP_NUM;
                mPgrInfo.post.read_idx %= CraHandlerTask.CRD_PGR_DATA_NUM;
            }
        } else {
            mPgrInfo.crash &= ~CraHandlerTask.CRD_PGR_GPS_POST;
        }
    }

    /**
     * Replaces all PGR state, so w_idx and crash restart at 0, and fills every slot with the
     * current fix so an early prev window reads that fix rather than empty slots.
     */
    void cra_work_init() {
        LoggerUtil.d("0A", TAG, "---cra_work_init ");

        GNSSLocation gps = GNSSManager.getLastLocation();

        mPgrInfo = new PgrInfo();
        mPgrInfo.gps = new GNSSLocation[CRD_PGR_DATA_NUM];
        for (int i = 0; i < CRD_PGR_DATA_NUM; i++) {
            mPgrInfo.gps[i] = gps;
        }
    }

    /**
     * Resetting the second counter makes the next package start at slot 0, overwriting any
     * part-filled package.
     */
    public void enableAccReport(boolean enable) {
        mIsACCReport = enable;
        mCurrentACCSecond = 0;
    }

    private static final short DATA_COUNT_FOR_A_SECOND = 25;
    /**
     * 25 samples per second over 3 seconds give 75 entries per array.
     */
    private static final short DATA_COUNT_FOR_A_PACKAGE = DATA_COUNT_FOR_A_SECOND * 3;
    private static final short ACC_REPORT_INTERVAL = 3;

    private boolean mIsACCReport = false;

    private short mCurrentACCSecond = 0;
    private SensorConstant.SnsrAcceleration[] mAccAccel = null;
    private SensorConstant.SnsrAngularrate[] mAccGryo = null;

    /**
     * Each tick copies 25 accel and gyro samples spread over the last second into the slice for
     * the current second, and sends the accel package after the third second.
     */
    void acc_sensor_data_report() {
        if (!mIsACCReport) {
            return;
        }

        // acc report off when ign off
        if (!IgnitionManager.getInstance().isIgnitionOn()) {
            return;
        }
        // Allocated once and reused, so each package overwrites the previous one's entries.
        if (mAccGryo == null) {
            mAccGryo = new SensorConstant.SnsrAngularrate[DATA_COUNT_FOR_A_PACKAGE];
            for (int i = 0; i < DATA_COUNT_FOR_A_PACKAGE; i++) {
                mAccGryo[i] = new SensorConstant.SnsrAngularrate();
            }
        }
        if (mAccAccel == null) {
            mAccAccel = new SensorConstant.SnsrAcceleration[DATA_COUNT_FOR_A_PACKAGE];
            for (int i = 0; i < DATA_COUNT_FOR_A_PACKAGE; i++) {
                mAccAccel[i] = new SensorConstant.SnsrAcceleration();
            }
        }

        short[][] accel_src_buffer = SensorConstant.SensorSupport.accel_src_buffer_get();
        short[][] gyro_src_buffer = EventManager.SensorEventBuffer.sensor_event_gyro_buffer_get();

        int accel_buf_max_count = SensorConstant.SensorSupport.accel_src_buffer_max_count();
        int accel_buf_wr_index = SensorConstant.SensorSupport.accel_src_buffer_wr_index_get();

        int SENSOR_REFRESH_RATE_HZ = SensorConstant.SENSOR_REFRESH_RATE_HZ;

        // Stride between kept samples, e.g. 100 Hz / 25 = 4.
        int bufferCount = SENSOR_REFRESH_RATE_HZ / DATA_COUNT_FOR_A_SECOND;

        // Starts one second behind the write index, wrapping below 0. With write index 50, rate
        // 100 and 1000 slots it is 950; the loop then reads 954..996 and 0..50, 25 samples ending
        // at the write index.
        int wate_index = accel_buf_wr_index > SENSOR_REFRESH_RATE_HZ
                ? accel_buf_wr_index - SENSOR_REFRESH_RATE_HZ
                : accel_buf_wr_index - SENSOR_REFRESH_RATE_HZ + accel_buf_max_count;

        for (int i = 0; i < DATA_COUNT_FOR_A_SECOND; i++) {
            // step through the last second of samples, wrapping around the ring buffer
            wate_index += bufferCount;
            wate_index = wate_index >= accel_buf_max_count
                    ? wate_index - accel_buf_max_count
                    : wate_index;

            // Slot is second * 25 + i, so seconds 0..2 fill 0..24, 25..49 and 50..74.
            mAccAccel[mCurrentACCSecond * DATA_COUNT_FOR_A_SECOND + i].x = accel_src_buffer[wate_index][0];
            mAccAccel[mCurrentACCSecond * DATA_COUNT_FOR_A_SECOND + i].y = accel_src_buffer[wate_index][1];
            mAccAccel[mCurrentACCSecond * DATA_COUNT_FOR_A_SECOND + i].z = accel_src_buffer[wate_index][2];

            // Gyro values come from EventManager's gyro ring at the same index used for the accel
            // source ring.
            mAccGryo[mCurrentACCSecond * DATA_COUNT_FOR_A_SECOND + i].x = gyro_src_buffer[wate_index][0];
            mAccGryo[mCurrentACCSecond * DATA_COUNT_FOR_A_SECOND + i].y = gyro_src_buffer[wate_index][1];
            mAccGryo[mCurrentACCSecond * DATA_COUNT_FOR_A_SECOND + i].z = gyro_src_buffer[wate_index][2];
        }

        ++mCurrentACCSecond;
        // After three ticks the accel array goes out and filling restarts at slot 0.
        if (mCurrentACCSecond >= ACC_REPORT_INTERVAL) {
            mCurrentACCSecond = 0;
            ProtocolControl.INSTANCE.REPORT.sendACC(mAccAccel);
        }
    }

}

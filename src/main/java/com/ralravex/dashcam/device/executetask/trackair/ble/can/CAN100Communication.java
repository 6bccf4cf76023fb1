/*
 * Singleton that tracks the active CAN100 link (BLE or serial port), writes text commands to it
 * and turns device replies into data updates and released waits. onConnected clears cached CAN
 * data, registers for clock changes and sends the startup queries, and onDisconnected undoes this
 * only for the matching link type. Request/response commands go through Command, which writes a
 * line and blocks the caller on one of two monitors until a reply callback here notifies it with
 * an empty string for success or an error text, retrying when the wait fails.
 */
package com.ralravex.dashcam.device.executetask.trackair.ble.can;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ralravex.dashcam.common.data.SystemDateTimeManager;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.trackair.TrackAirMessageFactory;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData00;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData01;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANData02;
import com.ralravex.dashcam.device.executetask.trackair.ble.can.data.CANOtherData;
import com.ralravex.dashcam.device.executetask.trackair.task.CANAlarmTask;

/**
 * CAN100通信管理类。
 */
public class CAN100Communication implements SystemDateTimeManager.OnDateTimeChangedListener {
    public static String TAG = "CAN100Communication";
    public static final CAN100Communication INSTANCE = new CAN100Communication();
    /**
     * Volatile because it is written under the instance lock but read without it; readers copy it
     * to a local first so a concurrent disconnect cannot null it between the check and the use.
     */
    private volatile ICAN100Communication communication;
    /**
     * Set by setNeedReportWhenSyncCompleted and cleared in onSearchResult once the CML response
     * has been sent.
     */
    private boolean isNeedReportWhenSyncCompleted = false;

    private CAN100Communication() {

    }

    public synchronized void onConnected(ICAN100Communication communication) {
        LoggerUtil.w("0612", TAG, "onConnected, type=" + communication.getCommunicationType());
        // Cached data is cleared before the new link is published, so values left from an earlier
        // link are not read as current.
        resetAllData();
        this.communication = communication;
        SystemDateTimeManager.INSTANCE.addListener(this);
        // 需连续发送 VERSION,CAR,ACTIVE,GETDATA,GETUNITS。
        write(Command.VERSION);
        write(Command.CAR_READ_MODEL);
        write(Command.GET_DATA);
        write(Command.GET_UNITS);
    }

    public synchronized void onDisconnected(boolean isBle) {
        if (communication != null) {
            // A disconnect only tears down a link of the same type, e.g. a BLE drop while the
            // serial link is active is ignored. With no stored link it falls through and still
            // resets.
            if (isBle && communication.getCommunicationType() != ICAN100Communication.CommunicationType.BLE) {
                LoggerUtil.w("0612", TAG, "onDisconnected, is not ble, do not disconnect");
                return;
            } else if(!isBle&&communication.getCommunicationType()!= ICAN100Communication.CommunicationType.SERIAL_PORT){
                LoggerUtil.w("0612", TAG, "onDisconnected, is not serial port, do not disconnect");
                return;
            }
        }
        LoggerUtil.w("0612", TAG, "onDisconnected, is ble="+isBle);
        this.communication = null;
        resetAllData();
        SystemDateTimeManager.INSTANCE.removeListener(this);
    }

    /**
     * Static so it can clear the four data holders without going through the singleton.
     */
    public static void resetAllData(){
        CANData00.reset();
        CANData01.reset();
        CANData02.reset();
        CANOtherData.reset();
    }

    public void onDataReceive(String source) {
        // Any received line releases a waiter on the other-command lock as a success, and the
        // source text is ignored.
        Command.notifyOtherResponse("");
    }

    // 00口的数据发生了变化，需执行CAN报警。
    public void onDataChanged(String dataSource) {
        if ("00".equals(dataSource)) {
            CANAlarmTask.INSTANCE.execute();
        }
    }

    public void onSetCarSuccess(String carID) {
        CANOtherData.getInstance().setCarModelID(carID);
    }

    public void onGetCarIDAndName(String carID, String carName) {
        CANOtherData data = CANOtherData.getInstance();
        data.setCarModelID(carID);
        data.setCarName(carName);
        if (!TextUtils.isEmpty(carID)) {
            // A non-empty car ID reported with its name is treated as a finished sync, which can
            // trigger the pending CML report.
            onSearchResult("SYNCHRONIZED");
        }
        Command.notifyOtherResponse("");
    }

    public void onGetCarID(String carID) {
        CANOtherData data = CANOtherData.getInstance();
        data.setCarModelID(carID);
        Command.notifyOtherResponse("");
    }

    public void onGetCarVerAndSN(String ver, String sn) {
        CANOtherData data = CANOtherData.getInstance();
        data.setVersion(ver);
        data.setSn(sn);
        Command.notifyOtherResponse("");
    }

    public void onSearchResult(String status) {
        CANOtherData data = CANOtherData.getInstance();
        data.setSearchStatus(status);
        // While a report is pending and the search is still starting, the flag is kept so a later
        // status sends it; otherwise CML is sent once and the flag cleared.
        if (isNeedReportWhenSyncCompleted) {
            if (data.isStarting()) {
                return;
            }
            isNeedReportWhenSyncCompleted = false;
            TrackAirMessageFactory.getResp("CML").send();
        }
    }

    //==============Upgrade Callback==================================
    public void onConfigOK() {
        Command.notifyUpgradeResponse("");
    }

    public void onConfigErr(String error) {
        Command.notifyUpgradeResponse(error);
    }


    public void onFrameStartOK() {
        // The 500 ms sleep runs on the calling thread before the waiter is released, so the next
        // upgrade step is written at least 500 ms after the start was acknowledged.
        Command.notifyUpgradeResponse("", 500);
    }

    public void onFrameStartErr(String error) {
        Command.notifyUpgradeResponse(error);
    }


    public void onFrameUpgradeOK() {
        Command.notifyUpgradeResponse("");
    }


    public void onFrameUpgradeErr(String error) {
        Command.notifyUpgradeResponse(error);
    }


    public void onFrameOK() {
        Command.notifyUpgradeResponse("");
    }

    public void onFrameErr(String error) {
        Command.notifyUpgradeResponse(error);
    }

    public void onConfigUpgradeOK() {
        Command.notifyUpgradeResponse("");
    }

    public void onConfigUpgradeErr(String error) {
        Command.notifyUpgradeResponse(error);
    }


    public void onConfigStartOK() {
        Command.notifyUpgradeResponse("", 500);
    }

    public void onConfigStartErr(String error) {
        Command.notifyUpgradeResponse(error);
    }

    public void onRebootOK() {
        Command.notifyOtherResponse("");
    }

    public void onRebootErr(String error) {
        Command.notifyOtherResponse(error);
    }


    //==============Public Methods===================================
    public void setNeedReportWhenSyncCompleted(boolean need) {
        this.isNeedReportWhenSyncCompleted = need;
    }

    public boolean isConnectedBySerialPort() {
        // Copied to a local so the null check and the type read see the same link.
        ICAN100Communication communication = this.communication;
        return communication != null && communication.getCommunicationType() == ICAN100Communication.CommunicationType.SERIAL_PORT;
    }

    public boolean isConnected() {
        return communication != null;
    }

    private void write(String str) {
        write(str.getBytes());
    }

    private void write(byte[] bytes) {
        ICAN100Communication communication = this.communication;
        if (communication != null) {
            communication.onWrite(bytes);
            String log = new String(bytes).trim();
            // Long firmware or config frames are shortened only for the log to their first 13 and
            // last 8 characters, e.g. a 40-character @FRM line logs as 13 + 3 + 8 = 24 characters;
            // the bytes written are unchanged.
            if (log.length() > 22 && (log.startsWith("@FRM") || log.startsWith("@CFG"))) {
                log = log.substring(0, 13) + "..." + log.substring(log.length() - 8);
            }
            LoggerUtil.w("0612", TAG, "write=" + log);
        } else {
            LoggerUtil.e("0612", TAG, "write error, maybe not connected.");
        }
    }

    public static class Command {
        public static final String $FRM = "@FRM";
        public static final String $CFG = "@CFG";

        /**
         * CAN100Connection matches this array by reference, so callers must pass this constant
         * itself and not an equal copy for the upgrade check to apply.
         */
        public static final byte[] WAKEUP = new byte[]{0x00};

        public static final String VERSION = "VERSION\r\n";
        public static final String CAR_READ_MODEL = "CAR,ACTIVE\r\n";
        public static final String CAR_SEARCH = "CAR,SEARCH\r\n";
        public static final String GET_DATA = "GETDATA\r\n";
        public static final String REBOOT = "REBOOT\r\n";
        public static final String GET_UNITS = "GETUNITS\r\n";

        public static void setCarModel(String carID) {
            // Remembered before the write, so it is stored even when no link is connected and the
            // write is only logged as an error.
            lastCarModelID = carID;
            // For example carID "123" sends "CAR,SET,C123\r\n", and no reply is awaited.
            INSTANCE.write("CAR,SET,C" + carID + "\r\n");
        }

        public static volatile String lastCarModelID;

        public static void readCarModel() {
            sendOtherAndWaitResponse(Command.CAR_READ_MODEL, 2);
        }

        public static void search() {
            INSTANCE.write(CAR_SEARCH);
        }

        public static boolean queryVersionAndSN() {
            return sendOtherAndWaitResponse(VERSION, 2);
        }

        public static boolean getData() {
            return sendOtherAndWaitResponse(GET_DATA, 2);
        }

        public static boolean reboot() {
            return sendOtherAndWaitResponse(REBOOT, 2);
        }

        /**
         * Holds the result of one command and serves as its monitor: null means no reply yet, ""
         * means success and any other text is the error.
         */
        private static class Lock {
            private volatile String error = null;

            public void success() {
                error = "";
            }

            public void error(String error) {
                this.error = error;
            }

            public boolean isSuccess() {
                return "".equals(error);
            }

            public void complete() {
                error = null;
            }
        }

        private static final Lock UPGRADE_LOCK = new Lock();
        private static final Lock OTHER_LOCK = new Lock();

        /**
         * Other commands wait 2 s per attempt, upgrade commands 3.5 s.
         */
        public static boolean sendOtherAndWaitResponse(String cmd, int max) {
            return sendAndWaitResponse(OTHER_LOCK, cmd, max, 2000);
        }

        public static boolean sendUpgradeAndWaitResponse(String cmd, int max) {
            return sendAndWaitResponse(UPGRADE_LOCK, cmd, max, 3500);
        }

        /**
         * Writes and waits inside the monitor, so a reply that arrives during the write blocks in
         * notifyResponse until wait releases the lock, and the stored result stays set in any
         * case. Only an empty-string reply counts as success; an error text wakes the caller early
         * and leads to a retry. Attempts total max, e.g. max 3 with 2 s timeouts can take about 6
         * s plus the pauses.
         */
        private static boolean sendAndWaitResponse(final Lock lock, final String cmd, final int max, final int timeout) {
            long startTime;
            synchronized (lock) {
                // Clears a leftover result so a late reply to an earlier command is not read as
                // the reply to this one.
                lock.complete();
                INSTANCE.write(cmd);
                startTime = SystemClock.elapsedRealtime();
                try {
                    // An interrupt is swallowed and treated like a timeout.
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                }
            }
            if (lock.isSuccess()) {
                lock.complete();
                return true;
            }

            if (max > 1) {
                long endTime = SystemClock.elapsedRealtime();
                // 两次发送之间至少间隔1秒
                if (endTime - startTime < 1000) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                lock.complete();
                // The recursion depth equals max, and each level resets the lock first.
                return sendAndWaitResponse(lock, cmd, max - 1, timeout);
            } else {
                lock.complete();
            }

            return false;
        }

        private static void notifyOtherResponse(String error) {
            notifyResponse(OTHER_LOCK, error);
        }

        private static void notifyUpgradeResponse(String error) {
            notifyUpgradeResponse(error, 0);
        }

        private static void notifyUpgradeResponse(String error, int wait) {
            // This sleep blocks the thread that delivered the reply.
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
            notifyResponse(UPGRADE_LOCK, error);
        }

        private static void notifyResponse(Lock lock, String error) {
            synchronized (lock) {
                lock.error(error);
                lock.notifyAll();
            }
        }

        public static boolean startUpgrade(String $FRM) {
            // For example "@FRM" sends "@FRM,START\r\n" with up to three attempts.
            return sendUpgradeAndWaitResponse($FRM + ",START\r\n", 3);
        }

        public static boolean upgrade(String cmd) {
            return sendUpgradeAndWaitResponse(cmd + "\r\n", 3);
        }

        public static boolean upgradeCompleted(String $FRM) {
            return sendUpgradeAndWaitResponse($FRM + ",UPGRADE\r\n", 2);
        }
    }

    @Override
    public void onDateTimeChanged(int state) {
        // Only when connected and the last data is over 2 s old, as after a clock change; getData
        // blocks for up to two 2 s waits, so it runs on an IO thread.
        if(BaseMessageCAN.isDataTooOld())
            RxUtil.runOnIo((o)->Command.getData());
    }

    /**
     * Has an empty body, so a car-set error changes no state here.
     */
    public void onSetCarError(String carID, String error) {
    }
}

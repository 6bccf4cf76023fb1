/*
 * Keeps a rolling buffer of per-second GNSS snapshots while ignition is on, and stores GNSS fields
 * per media file name in a database. init registers an ignition listener that starts a one-second
 * timer on ignition on and disposes it on ignition off. Each tick stamps the current time in front
 * of the seven fields from GNSSInfoManager and writes the result into one of 300 ring slots.
 * saveGnssInfoByFileName takes the date from a file name, looks up that second in the ring, falls
 * back to the current location's fields, and inserts a row. The remaining methods read or delete
 * those rows by file name or by whether the file still exists.
 */
package com.ralravex.dashcam.device.executetask.utils.gnss;

import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.ralravex.dashcam.common.utils.ArrayUtils;
import com.ralravex.dashcam.common.utils.DateTimeUtil;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.common.utils.RxUtil;
import com.ralravex.dashcam.device.executetask.data.DatabaseUtil;
import com.ralravex.dashcam.device.executetask.data.bean.GnssInfoBean;
import com.ralravex.dashcam.device.executetask.utils.MediaFileNameUtils;
import com.ralravex.dashcam.device.executetask.utils.trackair.IgnitionManager;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 负责IGN ON 后 gnss cache管理
 */
public class GNSSHistoryDataManager {

    private static final String TAG = "GNSSHistoryDataManager";
    /**
     * Ring capacity; at one entry per second this holds roughly the last five minutes.
     */
    private static final short LAST_GNSS_COUNT = 300;
    public static final GNSSHistoryDataManager INSTANCE = new GNSSHistoryDataManager();
    private boolean mIsInit = false;
    /**
     * Static handle of the running timer; null or disposed means no timer is running.
     */
    private static volatile Disposable mDisposable;
    /**
     * Next slot to write, reset to 0 once it reaches LAST_GNSS_COUNT.
     */
    private short mCurrentGnssIndex = 0;
    /**
     * Each entry has 8 slots: [0] the yyyyMMddHHmmss stamp and [1..7] the seven GNSS fields. The
     * copy-on-write list lets lookups iterate while the timer thread writes.
     */
    private CopyOnWriteArrayList<String[]> mLastGnssInfoList = new CopyOnWriteArrayList<>();

    private GNSSHistoryDataManager() {
    }

    public void init() {
        // A second init call returns here, so the listener is registered only once.
        if (mIsInit)
            return;
        mIsInit = true;
        IgnitionManager.getInstance().addListener(new IgnitionManager.IgnitionListener() {
            @Override
            public void onIgnitionOn() {
                // Keeps a repeated ignition-on from starting a second timer alongside the first.
                if (mDisposable != null && !mDisposable.isDisposed())
                    return;
                mDisposable = RxUtil.interval(1L, TimeUnit.SECONDS).observeOn(Schedulers.newThread())
                        .subscribe(aLong -> saveCurrentSecondGnssInfo(),
                                e -> {
                                    LoggerUtil.d("0601", TAG, LoggerUtil.getStackTraceString(e));
                                    // RxJava disposes the subscription before calling the error
                                    // handler, so this call passes the guard above and restarts
                                    // the timer.
                                    onIgnitionOn();
                                });
            }

            @Override
            public void onIgnitionOff() {
                if (mDisposable != null) {
                    mDisposable.dispose();
                    // Clearing the handle lets the next ignition-on start a new timer.
                    mDisposable = null;
                }
            }
        });
    }

    private void saveCurrentSecondGnssInfo(){
        // Wraps the index: after slot 299 is written the index is 300, so the next tick resets it
        // to 0 and overwrites the oldest entry.
        if (mCurrentGnssIndex >= LAST_GNSS_COUNT)
            mCurrentGnssIndex = 0;
        // On the first lap the list size equals the index, so the slot is missing and the entry is
        // appended at that index. On later laps a new array replaces the slot.
        String[] gnssInfo = new String[8];
        gnssInfo[0] = DateTimeUtil.getYyyyMMddHHmmss();
        // Offset 1 places the seven fields in slots 1..7, behind the timestamp.
        GNSSInfoManager.fillGNSSInfo(gnssInfo, 1);
        if (mLastGnssInfoList.size() > mCurrentGnssIndex)
            mLastGnssInfoList.set(mCurrentGnssIndex, gnssInfo);
        else
            mLastGnssInfoList.add(gnssInfo);
        Log.d(TAG, "--saveCurrentSecondGnssInfo--" + mCurrentGnssIndex + ", " + ArrayUtils.toString(gnssInfo));
        mCurrentGnssIndex++;
    }

    /**
     * The match must be exact to the second. The seven fields are copied out so the caller gets
     * its own array. Returns null for a null key or no match.
     */
    public String[] getGnssInfoInLastList(String yyyyMMdd_hh_mm_ss){
        String[] lastGnssInfo = new String[7];
        // Linear scan of at most 300 entries; the first entry with the same stamp wins.
        for (String[] gnssInfo : mLastGnssInfoList) {
            if (gnssInfo != null && yyyyMMdd_hh_mm_ss != null && yyyyMMdd_hh_mm_ss.equals(gnssInfo[0])) {
                System.arraycopy(gnssInfo, 1, lastGnssInfo, 0, 7);
                return lastGnssInfo;
            }
        }
        return null;
    }

    public synchronized void saveGnssInfoByFileName(String fileName){
        Date dateByFileName = MediaFileNameUtils.getDateByFileName(fileName);
        // The file's date is reformatted into the same stamp format the ring uses, so a clip dated
        // 12:00:05 matches the tick stamped 12:00:05. An unparsable name or a second no longer in
        // the ring leaves the array null.
        String[] gnssInfoArray = dateByFileName != null ? getGnssInfoInLastList(DateTimeUtil.getYyyyMMddHHmmss(dateByFileName.getTime())) : null;
        if (gnssInfoArray == null) {
            LoggerUtil.d("0601", TAG, "--saveGnssInfoByFileName--can't found gnss info in cache, instead of default , fileName = " + fileName);
            gnssInfoArray = new String[7];
            // The fallback holds the current last location's fields, not values from the clip's
            // time.
            GNSSInfoManager.fillGNSSInfo(gnssInfoArray, 0);
        }
        saveGnssInfoByFileName(fileName, gnssInfoArray);
    }

    public synchronized void saveGnssInfoByFileName(String fileName, String[] gnssInfoArray) {
        // The seven fields must come in getGNSSInfo's order: accuracy, speed, azimuth, altitude,
        // longitude, latitude, UTC time.
        if (gnssInfoArray == null || gnssInfoArray.length != 7)
            throw new IllegalArgumentException("gnssInfoArray == null or gnssInfoArray.length != 7");
        GnssInfoBean gnssInfoBean = new GnssInfoBean();
        gnssInfoBean.setFileName(fileName);
        gnssInfoBean.setGnssAccuracy(gnssInfoArray[0]);
        gnssInfoBean.setSpeed(gnssInfoArray[1]);
        gnssInfoBean.setAzimuth(gnssInfoArray[2]);
        gnssInfoBean.setAltitude(gnssInfoArray[3]);
        gnssInfoBean.setLongitude(gnssInfoArray[4]);
        gnssInfoBean.setLatitude(gnssInfoArray[5]);
        gnssInfoBean.setGnssUTCTime(gnssInfoArray[6]);
        DatabaseUtil.GNSS_INFO_DAO.insertGnssInfo(gnssInfoBean);
        Log.d(TAG, "--saveGnssInfoByFileName--" + fileName);
    }

    public synchronized void removeGnssInfoByFileName(String fileName) {
        // Every row stored under this file name is deleted, one at a time.
        List<GnssInfoBean> list = DatabaseUtil.GNSS_INFO_DAO.getGnssInfoByFileName(fileName);
        for (GnssInfoBean gnssInfoBean : list) {
            DatabaseUtil.GNSS_INFO_DAO.deleteGnssInfo(gnssInfoBean);
        }
    }

    public String[] getGnssInfoByFileName(String fileName) {
        List<GnssInfoBean> list = DatabaseUtil.GNSS_INFO_DAO.getGnssInfoByFileName(fileName);
        String[] gnssInfoArray = new String[7];
        // When several rows share a file name, only the first is read.
        if (list != null && list.size() > 0) {
            GnssInfoBean bean = list.get(0);
            gnssInfoArray[0] = bean.getGnssAccuracy();
            gnssInfoArray[1] = bean.getSpeed();
            gnssInfoArray[2] = bean.getAzimuth();
            gnssInfoArray[3] = bean.getAltitude();
            gnssInfoArray[4] = bean.getLongitude();
            gnssInfoArray[5] = bean.getLatitude();
            gnssInfoArray[6] = bean.getGnssUTCTime();
        }else {
            LoggerUtil.d("0601", TAG, "--getGnssInfoByFileName--can't found gnss info, instead of default , fileName = " + fileName);
            // With no stored row, the fields are taken from the current last location instead.
            GNSSInfoManager.fillGNSSInfo(gnssInfoArray, 0);
        }
        Log.d(TAG, "--getGnssInfoByFileName--" + fileName + ", " + ArrayUtils.toString(gnssInfoArray));
        return gnssInfoArray;
    }

    /**
     * 清除无效的GNSS信息, 适时调用，避免耗时的操作
     */
    public void cleanInvalidData(){
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // getValue() returns only the value the LiveData already holds; while that is null,
        // nothing is deleted.
        LiveData<List<GnssInfoBean>> liveDataGnssInfo = DatabaseUtil.GNSS_INFO_DAO.getGnssInfo();
        if(liveDataGnssInfo != null){
            List<GnssInfoBean> value = liveDataGnssInfo.getValue();
            if (value != null && value.size()>0) {
                for (GnssInfoBean infoBean : value) {
                    if (!FileUtils.isFileExists(infoBean.getFileName())) {
                        DatabaseUtil.GNSS_INFO_DAO.deleteGnssInfo(infoBean);
                        LoggerUtil.d("0601", TAG, "--cleanInvalidData--" + infoBean.getFileName());
                    }
                }
            }
        }
        // Logs the elapsed milliseconds of the cleanup.
        LoggerUtil.d("0601", TAG, "--cleanInvalidData-- costTime = " + (SystemClock.elapsedRealtime() - elapsedRealtime));
    }

}

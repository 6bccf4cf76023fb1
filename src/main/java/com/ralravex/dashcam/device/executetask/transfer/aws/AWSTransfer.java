/*
 * Uploads files to an Amazon S3 bucket with the AWS mobile TransferUtility, taking credentials,
 * region, endpoint and bucket from the FSO protocol config. The S3 client is built by
 * updateParameter, either explicitly or on first use, and uploadFile blocks its caller on a latch
 * until a listener callback reports completion, failure, network loss or cancellation, or until
 * progress stalls. The running transfer is recorded in fields written under the instance lock, so
 * closeConnect and abortUpload can cancel it. A status listener must be set before uploadFile,
 * since every callback calls it directly.
 */
package com.ralravex.dashcam.device.executetask.transfer.aws;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.transfer.ITransfer;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class AWSTransfer implements ITransfer {
    private static final String TAG = "AWSTransfer";
    /**
     * Default S3 host; an endpoint equal to it is not passed to setEndpoint.
     */
    public static final String S3_HOSTNAME = "s3.amazonaws.com";
    /**
     * Substrings looked for in an upload error's stack trace text; a match sets the no-retry flag.
     */
    private static final String STATUS_CODE_403 = "Status Code: 403;";
    private static final String STATUS_CODE_404 = "Status Code: 404;";
    private static final String STATUS_CODE_301 = "Status Code: 301;";
    /**
     * Handles of the most recent upload, written together under the instance lock and read by
     * closeConnect and abortUpload to cancel it.
     */
    private TransferUtility lastTransferUtility;
    private TransferObserver lastTransferObserver;
    /**
     * -1 until the first upload assigns a transfer id; closeConnect does not reset it.
     */
    private int lastTransferId = -1;
    private String lastTransferFile;

    private AmazonS3Client uploadClient;
    private final IProtocolConfig.FSO fso;
    /**
     * Volatile so that callbacks running on other threads see the listener set by
     * setUploadStatusListener.
     */
    private volatile UploadFileTask.UploadStatusListener statusListener;
    /**
     * Static, so the no-retry flag is shared by every instance; the constructor and
     * updateParameter reset it, and onError sets it.
     */
    private static boolean IS_EXCEPTION;
    /**
     * Upload in progress, used by abortUpload to match task ids; set at the start of uploadFile
     * and cleared on error, stall timeout or interruption.
     */
    UploadBean mCurrentUploadBean;


    public AWSTransfer() {
        fso = ProtocolControl.get(IProtocolConfig.FSO.class);
        IS_EXCEPTION = false;
    }

    @Override
    public void updateParameter() {
        LoggerUtil.f("0305", TAG, "updateParameter - create client");
        // Cancels any transfer still held from the previous client before it is replaced, and the
        // reset below clears a no-retry verdict left by earlier errors.
        closeConnect();
        IS_EXCEPTION = false;
        String accessKeyID = fso.getAWSAccessKeyID();
        String secretAccessKey = fso.getAWSSecretAccessKey();
        String region = fso.getAWSRegion();
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKeyID, secretAccessKey);
        // Transfer acceleration is turned off for this client.
        S3ClientOptions clientConfiguration = S3ClientOptions.builder().setAccelerateModeEnabled(false).build();
        Region regionObj = Region.getRegion(region);
        // An empty or unrecognized region name falls back to the client constructor without a
        // region.
        if (TextUtils.isEmpty(region) || regionObj == null) {
            uploadClient = new AmazonS3Client(credentials);
        } else {
            uploadClient = new AmazonS3Client(credentials, regionObj);
        }
        uploadClient.setS3ClientOptions(clientConfiguration);
        String endpoint = fso.getAWSEndpoint();
        // only a non-default endpoint is set explicitly
        if (!TextUtils.isEmpty(endpoint) && (!S3_HOSTNAME.equals(endpoint))) {
            uploadClient.setEndpoint(endpoint);
        }
    }

    @Override
    public boolean isNoNeedRetry() {
        // True once an upload error's stack trace contained a 403, 404 or 301 status, so the
        // caller can stop retrying.
        return IS_EXCEPTION;
    }

    @Override
    public boolean checkCondition() {
        // Uploads are only attempted when access key, secret key and bucket are all configured and
        // a network is available.
        if (isAwsUnavailable()) {
            return false;
        }
        if (!NetworkUtils.isAvailable()) {   //network is disconnect
            LoggerUtil.f("0305", TAG, "---executeUpload--- ERROR: isMobileConnected = false");
            return false;
        }
        return true;
    }

    @Override
    public void makeConnect() {
    }

    private boolean isAwsUnavailable() {
        String accessKeyID = fso.getAWSAccessKeyID();
        String secretAccessKey = fso.getAWSSecretAccessKey();
        String bucketName = fso.getAWSBucketName();
        if (TextUtils.isEmpty(accessKeyID) || TextUtils.isEmpty(secretAccessKey) ||
                TextUtils.isEmpty(bucketName)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getRemoteFileLength(String remoteDirectoryPath, String remoteFileName) {
        // The client is built on demand if updateParameter has not run yet; deleteFile and
        // uploadFile do the same.
        if (uploadClient == null) {
            updateParameter();
        }
        String bucketName = fso.getAWSBucketName();
        String key = getKey(remoteDirectoryPath, remoteFileName);
        // The length comes from the object's metadata, without downloading the object.
        return uploadClient.getObjectMetadata(bucketName, key).getContentLength();
    }

    @Override
    public void deleteFile(String remoteDirectoryPath, String remoteFileName) {
        if (uploadClient == null) {
            updateParameter();
        }
        String bucketName = fso.getAWSBucketName();
        String key = getKey(remoteDirectoryPath, remoteFileName);
        uploadClient.deleteObject(bucketName, key);
        LoggerUtil.f("0305", TAG, "deleteFile, bucket name=" + bucketName + ", remoteFileName=" + remoteFileName +
                ", remoteDirectoryPath=" + remoteDirectoryPath);
    }

    /**
     * Joins the remote directory and file name into an object key, adding a slash only when the
     * directory is non-empty and lacks one. Example: "/videos" and "a.mp4" give "videos/a.mp4";
     * "clips/" gives "clips/a.mp4"; an empty directory gives just "a.mp4".
     */
    private String getKey(String remotePath, String fileName) {
        String separator = "";
        if (!TextUtils.isEmpty(remotePath) && !remotePath.endsWith("/")) {
            separator = "/";
        }
        // the key must not start with /
        String prePath = remotePath.startsWith("/") ? remotePath.substring(1) : remotePath;
        return prePath + separator + fileName;
    }

    @Override
    public void uploadFile(final UploadBean uploadBean) {
        if (uploadClient == null) {
            updateParameter();
        }
        String bucketName = fso.getAWSBucketName();

        // Instantiate TransferUtility
        TransferUtility transferUtility =
                TransferUtility.builder()
                        .s3Client(uploadClient)
                        .context(Utils.getApp())
                        .build();

        // Upload the user's file
        File file = new File(uploadBean.getFilePath());
        // Only the file's name, not its local directory, goes into the key.
        String key = getKey(uploadBean.getRemotePath(), file.getName());
        // Released by a terminal callback so that the blocking wait below can end.
        final CountDownLatch latch = new CountDownLatch(1);
        // Set before the upload starts so abortUpload can match it while the transfer runs.
        mCurrentUploadBean = uploadBean;
        TransferObserver observer = transferUtility.upload(bucketName, key, file);
        // Published under the lock so that closeConnect, which is synchronized, never sees a mix
        // of this transfer and an earlier one.
        synchronized (this) {
            LoggerUtil.i("0305", TAG, "upload file, bucket=" + bucketName + ", key=" + key + ", file=" + file.getAbsolutePath());
            lastTransferUtility = transferUtility;
            lastTransferId = observer.getId();
            lastTransferFile = file.getAbsolutePath();
            lastTransferObserver = observer;
        }
        // Elapsed realtime of the last progress callback; -1 means no progress has been reported
        // yet, which the stall check below relies on.
        final AtomicLong transTime = new AtomicLong(-1L);
        observer.setTransferListener(new TransferListener() {
            private int percent = -1;
            // Keeps onError and a later FAILED state from reporting the same failure twice.
            private boolean failReported;

            @Override
            public void onStateChanged(int id, TransferState state) {
                LoggerUtil.i("0305", TAG, "onStateChanged: id=" + id + ", state=" + state);
                Log.i("tracer", "onStateChanged :" + state.name());
                if (TransferState.COMPLETED == state) {
                    // Handle a completed upload.
                    statusListener.onUploadFinish(uploadBean);
                    latch.countDown();
                } else if (TransferState.IN_PROGRESS == state) {
                    statusListener.onUploadStart(uploadBean);
                } else if (TransferState.FAILED == state) {
                    if (!failReported) {
                        statusListener.onUploadFails(uploadBean, false);
                    }
                    failReported = true;
                    latch.countDown();
                } else if (TransferState.WAITING_FOR_NETWORK == state) {
                    // Loss of network counts as a failed upload: the transfer is cancelled instead
                    // of left waiting, and the wait is released.
                    closeConnect();
                    statusListener.onUploadFails(uploadBean, false);
                    latch.countDown();
                } else if (TransferState.CANCELED == state) {
                    statusListener.onUploadAborted(uploadBean);
                    latch.countDown();
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                transTime.set(SystemClock.elapsedRealtime());
                // Example: 512 of 2048 bytes gives 25; a line is only logged when the whole
                // percent changes.
                int p = (int) (current * 1.0 / total * 100);

                if (p != percent) {
                    LoggerUtil.i("0305", TAG, "onProgressChanged: id=" + id + ", bytesCurrent=" + current + ", bytesTotal=" + total + ", percent=" + p);
                }
                percent = p;
            }

            @Override
            public void onError(int id, Exception ex) {
                LoggerUtil.i("0305", TAG, "onError: id=" + id + ", " + LoggerUtil.getStackTraceString(ex));
                // onError does not release the latch, so the wait ends on a later state callback
                // or on the stall timeout.
                if (!failReported) {
                    statusListener.onUploadFails(uploadBean, false);
                }
                failReported = true;
                String stackCode = Log.getStackTraceString(ex);
                // Handle errors
                if (stackCode.contains(STATUS_CODE_403) || stackCode.contains(STATUS_CODE_404) ||
                        stackCode.contains(STATUS_CODE_301)) {
                    IS_EXCEPTION = true;
                }
                mCurrentUploadBean = null;
            }

        });
        try {
            while (true) {
                LoggerUtil.i("0305", TAG, "await");
                // 180000 ms is three minutes per wait round.
                long timeout = 180000;
                if (latch.await(timeout, TimeUnit.MILLISECONDS)) {
                    LoggerUtil.i("0305", TAG, "upload success");
                    return;
                }
                // Example: with progress last seen at 100000 ms and the wait ending at 250000 ms,
                // the gap of 150000 is within the timeout, so waiting goes on; if no progress was
                // ever reported, it gives up after the first round.
                long lastOne = transTime.get();
                long current = SystemClock.elapsedRealtime();
                LoggerUtil.i("0305", TAG, "timeout, elapsedRealtime=" + current + ", progressTime=" + lastOne);
                // keep waiting while progress was reported within the timeout
                if (lastOne != -1L && (current - lastOne) <= timeout) {
                    continue;
                }
                // A stall cancels the transfer and reports failure, so the caller is not blocked
                // indefinitely.
                mCurrentUploadBean = null;
                closeConnect();
                statusListener.onUploadFails(uploadBean, false);
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the thread's interrupt status so the caller can see it; the transfer is
            // then cancelled and reported failed, as for a stall.
            Thread.currentThread().interrupt();
            mCurrentUploadBean = null;
            closeConnect();
            statusListener.onUploadFails(uploadBean, false);
        }
    }

    @Override
    public UploadBean getCurrentUploadBean() {
        return mCurrentUploadBean;
    }

    @Override
    public boolean abortUpload(UploadBean uploadBean) {
        // Cancels only when the given bean's task id matches the current upload; the method
        // returns false in every case.
        if (mCurrentUploadBean != null && mCurrentUploadBean.getTaskID() == uploadBean.getTaskID()) {
            if (lastTransferUtility != null) {
                try {
                    lastTransferUtility.cancel(lastTransferId);
                    lastTransferUtility.deleteTransferRecord(lastTransferId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public synchronized void closeConnect() {
        if (lastTransferUtility != null) {
            boolean cancel = lastTransferUtility.cancel(lastTransferId);
            if (cancel) {
                if ( lastTransferObserver != null){
                    lastTransferObserver.cleanTransferListener();
                }
            }
            LoggerUtil.i("0305", TAG, "cancel=" + cancel + ", file=" + lastTransferFile);
        }
        lastTransferUtility = null;
        lastTransferFile = null;
        lastTransferObserver = null;
    }

    @Override
    public void setUploadStatusListener(UploadFileTask.UploadStatusListener listener) {
        this.statusListener = listener;
    }
}

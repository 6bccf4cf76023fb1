/*
 * Uploads local files to an FTP server through the FTPToolkit helpers and ftp4j, implementing the
 * ITransfer contract used by upload tasks. The server address, port, credentials and security mode
 * come from the FSO protocol config in updateParameter, which also drops any open connection, so
 * the next upload logs in with the new settings. uploadFile connects when needed, creates the
 * remote directory path on a fresh upload, chooses whether to resume or restart from the remote
 * file length, and streams the file. A shared listener reports start, finish, abort and failure
 * for the current bean, and a 530 reply makes isNoNeedRetry return true until parameters are
 * reloaded.
 */
package com.ralravex.dashcam.device.executetask.transfer.ftp;

import android.text.TextUtils;
import android.util.Log;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.device.common.utils.FileUtils;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.ftp.FTPToolkit;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.transfer.ITransfer;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.File;

public class FTPTransfer implements ITransfer {
    private final static String TAG = "FTPTransfer";

    /**
     * Null until makeConnect succeeds, and set back to null by closeConnect only when the client
     * was still connected.
     */
    FTPClient mFTPClient;
    String mHost;
    int mPort;
    String mUsername;
    String mPassword;
    int mFTPSecurity;
    UploadFileTask.UploadStatusListener mUploadStatusListener;
    /**
     * Set at the start of every uploadFile call; the transfer listener and abortUpload both read
     * it to know which upload is in progress.
     */
    UploadBean mCurrentUploadBean;

    /**
     * Static, so a 530 seen by any instance is visible to every FTPTransfer until some instance
     * calls updateParameter.
     */
    private static boolean IS_EXCEPTION_530;

    public FTPTransfer() {
        updateParameter();
    }

    @Override
    public void updateParameter() {
        mHost = ProtocolControl.get(IProtocolConfig.FSO.class).getFTPServerIPDomainName();
        // Reset first, so a missing or non-numeric port string leaves the port at 0 rather than
        // keeping the previous value.
        mPort = 0;
        try {
            mPort = Integer.parseInt(ProtocolControl.get(IProtocolConfig.FSO.class).getFTPServerPort());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mUsername = ProtocolControl.get(IProtocolConfig.FSO.class).getFTPUsername();
        mPassword = ProtocolControl.get(IProtocolConfig.FSO.class).getFTPPassword();
        mFTPSecurity = ProtocolControl.get(IProtocolConfig.FSO.class).getFTPSecurity();

        // Closing here means a later uploadFile finds no connected client and logs in again with
        // the freshly read host and credentials.
        closeConnect();
        IS_EXCEPTION_530 = false;
    }

    @Override
    public boolean isNoNeedRetry() {
        return IS_EXCEPTION_530;
    }

    @Override
    public boolean checkCondition() {
        if (TextUtils.isEmpty(mHost)) {
            LoggerUtil.f("0305", TAG, "---executeUpload--- ERROR: host is null !!");
            return false;
        }

        if (!NetworkUtils.isAvailable()) {
            LoggerUtil.f("0305", TAG, "---executeUpload--- ERROR: isMobileConnected = false");
            return false;
        }

        return true;
    }

    @Override
    public void makeConnect() throws Exception {
        // Any existing connection is dropped before a new one opens, so at most one client is held
        // at a time.
        closeConnect();
        mFTPClient = FTPToolkit.makeFtpConnection(mHost, mPort, mUsername, mPassword, true, mFTPSecurity);
    }

    @Override
    public long getRemoteFileLength(String remoteDirectoryPath, String remoteFileName) {
        return FTPToolkit.getFileLength(mFTPClient, remoteDirectoryPath, remoteFileName);
    }

    @Override
    public void deleteFile(String remoteDirectoryPath, String remoteFileName) {
        FTPToolkit.deleteFile(mFTPClient, remoteDirectoryPath, remoteFileName);
    }

    @Override
    public void uploadFile(UploadBean bean) throws Exception {
        mCurrentUploadBean = bean;
        try {
            // check it is connected or not
            if (mFTPClient == null || !mFTPClient.isConnected()) {
                makeConnect();
            }

            // goto root path
            mFTPClient.changeDirectory("/");

            // check to create directory or not.
            String remotePath = bean.getRemotePath();
            String[] remoteDirectory = remotePath.split("/");
            // Directories are prepared only when nothing of this file has been uploaded yet; a
            // resumed upload relies on the path already existing.
            if (bean.getSuccessSize() == 0) {
                int returnCode = FTPToolkit.isExist(mFTPClient, remotePath);
                // A return of 1 means the full path exists; any other code walks the path segment
                // by segment from the root.
                if (returnCode == 1) {
                    // 远程目录已存在
                    Log.i(TAG, "start 1 - " + returnCode + " | " + remotePath);
                } else {
                    for (String directory : remoteDirectory) {
                        // Empty segments from leading, trailing or doubled slashes are skipped,
                        // e.g. "/a//b/" yields only a and b.
                        if (!TextUtils.isEmpty(directory)) {
                            try {
                                //  远程目录不存在，则创建
                                Log.i(TAG, "start 2 - " + returnCode + " | " + directory);
                                mFTPClient.createDirectory(directory);
                            } catch (FTPException e) {
                                Log.e(TAG, "err 1 - " + e.getMessage());
                                // 创建失败不影响流程
                            }
                            // Entering the segment even after a failed create lets an existing
                            // directory be used, so the next segment is created inside it; if the
                            // directory is really absent this call throws and the upload fails.
                            mFTPClient.changeDirectory(directory);
                        }

                    }
                }

                // goto root path
                mFTPClient.changeDirectory("/");
            }
            LoggerUtil.v("0305", TAG, "ftp create directory " + remotePath);


            File localFile = new File(bean.getFilePath());
            long start = 0;
            // The resume offset is the current remote file size, queried only when the server
            // supports resuming; otherwise the upload starts at 0.
            if (mFTPClient.isResumeSupported()) {
                start = FTPToolkit.getFileLength(mFTPClient, remotePath, localFile.getName());
            }
            // A partial remote file is deleted and the upload restarts when the local path ends in
            // zip or the bean's retry count is below 1. For example, a remote size of 4096 with
            // retry 0 gives start 0, while retry 2 on a non-zip file resumes at 4096.
            if (start > 0 && (bean.getFilePath().endsWith("zip") || bean.getRetry() < 1)) {
                FTPToolkit.deleteFile(mFTPClient, remotePath, localFile.getName());
                start = 0;
                LoggerUtil.v("0305", TAG, "ftp delete exits file  = " + remotePath + ", " + localFile.getName());
            }
            FTPToolkit.upload(mFTPClient, FileUtils.getFileByPath(bean.getFilePath()), remotePath, start, mFtpDataTransferListener);
        } catch (Exception e) {
            String exceptionDetail = Log.getStackTraceString(e);

            // The check runs on the full stack trace text, so a 530 anywhere in the cause chain
            // counts.
            if (exceptionDetail.contains("code=530")) {
                // Login rejected (530): mark so the upload is not retried
                IS_EXCEPTION_530 = true;
            }

            // Returning to the root keeps the working directory predictable for the next call on
            // this connection; errors here are swallowed so the original exception is the one
            // rethrown.
            if (mFTPClient != null && mFTPClient.isConnected()) {
                try {
                    mFTPClient.changeDirectory("/");
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            LoggerUtil.e("0305", TAG, "ftp upload fail " + e.getMessage());

            throw e;
        }

    }

    @Override
    public UploadBean getCurrentUploadBean() {
        return mCurrentUploadBean;
    }

    @Override
    public boolean abortUpload(UploadBean bean) {
        // Aborts only when the given bean matches the in-progress upload by task ID.
        if (bean != null && mCurrentUploadBean != null && bean.getTaskID() == mCurrentUploadBean.getTaskID()) {
            if (mFTPClient != null && mFTPClient.isConnected()) {
                try {
                    mFTPClient.abortCurrentDataTransfer(true);
                    String remoteFile = new File(bean.getFilePath()).getName();
                    Log.i(TAG, "abortUpload delete remoteFile:" + remoteFile);
                    // The delete uses the bare file name, so it targets that name in the client's
                    // current working directory.
                    mFTPClient.deleteFile(remoteFile);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public void closeConnect() {
        if (mFTPClient != null && mFTPClient.isConnected()) {
            // A client that exists but is no longer connected stays in the field; makeConnect
            // replaces it on the next connect.
            Log.i(TAG, "closeConnect 1 - " + FTPToolkit.closeConnection(mFTPClient));
            mFTPClient = null;
        }
    }


    /**
     * Passed to every FTPToolkit.upload call. Each callback forwards to the registered status
     * listener for the current bean and does nothing if either is null; byte progress from
     * transferred is not passed on.
     */
    private FTPDataTransferListener mFtpDataTransferListener = new FTPDataTransferListener() {
        @Override
        public void started() {
            if (mUploadStatusListener != null && mCurrentUploadBean != null) {
                mUploadStatusListener.onUploadStart(mCurrentUploadBean);
            }
        }

        @Override
        public void transferred(int i) {
        }

        @Override
        public void completed() {
            if (mUploadStatusListener != null && mCurrentUploadBean != null) {
                mUploadStatusListener.onUploadFinish(mCurrentUploadBean);
            }
        }

        @Override
        public void aborted() {
            if (mUploadStatusListener != null && mCurrentUploadBean != null) {
                mUploadStatusListener.onUploadAborted(mCurrentUploadBean);
            }
        }

        @Override
        public void failed() {
            if (mUploadStatusListener != null && mCurrentUploadBean != null) {
                mUploadStatusListener.onUploadFails(mCurrentUploadBean, false);
            }
        }
    };

    @Override
    public void setUploadStatusListener(UploadFileTask.UploadStatusListener listener) {
        mUploadStatusListener = listener;
    }
}

/*
 * Uploads files over SFTP with JSch, implementing ITransfer. updateParameter, which the
 * constructor calls, reads the server settings from the FSO protocol config into an SFTPModel and
 * drops any open connection. uploadFile(UploadBean) connects, streams the local file into the
 * remote directory, and reports start, finish, abort or failure to the listener. The channelSftp
 * and session fields are shared by upload, getRemoteFileLength, deleteFile and closeConnect, so
 * those calls need a connection made earlier. The static isNeedRetry flag is shared by every
 * instance.
 */
package com.ralravex.dashcam.device.executetask.transfer.sftp;

import android.text.TextUtils;
import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NetworkUtils;
import com.ralravex.dashcam.device.executetask.data.bean.UploadBean;
import com.ralravex.dashcam.device.executetask.task.UploadFileTask;
import com.ralravex.dashcam.device.executetask.transfer.ITransfer;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

public class SFTPTransfer implements ITransfer {
    private String TAG = "SFTPTransfer";
    /**
     * 60 000 ms. It is used only for the channel connect; session.connect is called without a
     * timeout.
     */
    private static final int TimeOut = 1000 * 60;//60 seconds
    private static final String channelType = "sftp";
    private ChannelSftp channelSftp;
    private Session session;
    private SFTPModel sftpModel;
    private UploadBean mCurrentUploadBean;
    private UploadFileTask.UploadStatusListener mUploadStatusListener;
    /**
     * Static, so one flag covers all instances. It is set back to true by updateParameter and by a
     * successful put, and set to false when an upload error carries the "4: Operation failed"
     * text.
     */
    private static boolean isNeedRetry = true;

    public SFTPTransfer() {
        updateParameter();
    }


    @Override
    public void updateParameter() {
        String host_domain= ProtocolControl.get(IProtocolConfig.FSO.class).getFTPServerIPDomainName();
        // The port stays 0 if the configured text does not parse (for example "" throws
        // NumberFormatException), and createSession then uses JSch's default port; "2222" gives
        // 2222.
        int port=0;
        try {
            port=Integer.parseInt(ProtocolControl.get(IProtocolConfig.FSO.class).getFTPServerPort());
        }catch (Exception e){
            e.printStackTrace();
        }
        String username=ProtocolControl.get(IProtocolConfig.FSO.class).getFTPUsername();
        String password=ProtocolControl.get(IProtocolConfig.FSO.class).getFTPPassword();
        String remotePath=ProtocolControl.get(IProtocolConfig.FSO.class).getFilesPath();
        // No SSH key is set here, so for models built by this method the addIdentity branch in
        // createSession is skipped.
        sftpModel=new SFTPModel.Builder(host_domain).setPort(port)
                .setUserName(username)
                .setPasswd(password)
                .setDestPath(remotePath)
                .build();

        // Any existing channel and session are closed, so the next connect uses the new settings
        // instead of reusing an old server connection.
        closeConnect();
        isNeedRetry=true;
    }


    @Override
    public boolean isNoNeedRetry() {
        return !isNeedRetry;
    }

    @Override
    public boolean checkCondition() {
        // Relies on sftpModel having been built, which the constructor guarantees by calling
        // updateParameter.
        if (TextUtils.isEmpty(sftpModel.getHost())) {
            LoggerUtil.f("0305", TAG, "---executeUpload---  ERROR: host is null !!");
            return false;
        }
        if (!NetworkUtils.isAvailable()) {
            LoggerUtil.f("0305", TAG, "---executeUpload--- ERROR: isMobileConnected = false");
            return false;
        }
        return true;
    }

    @Override
    public void makeConnect() throws JSchException {
        createSession();
    }

    public void createSession() throws JSchException {
            JSch jSch = new JSch();
            // JSch's addIdentity(String) treats the string as the path of a private key file, not
            // as the key text.
            if(!TextUtils.isEmpty(sftpModel.getSshKey())){
                jSch.addIdentity(sftpModel.getSshKey());
            }
            // Without a user name only the host is passed to JSch; with a user name the port is
            // passed only when it is positive.
            if (!TextUtils.isEmpty(sftpModel.getUserName())) {
                if (sftpModel.getPort() > 0) {
                    session = jSch.getSession(sftpModel.getUserName(), sftpModel.getHost(), sftpModel.getPort());
                } else {
                    session = jSch.getSession(sftpModel.getUserName(), sftpModel.getHost());
                }
            } else {
                session = jSch.getSession(sftpModel.getHost());
            }
            Properties config = new Properties();
            // Host keys are accepted without checking them against a known-hosts list, so
            // connecting to a server seen for the first time does not fail.
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            if(!TextUtils.isEmpty(sftpModel.getPasswd())) {
                session.setPassword(sftpModel.getPasswd());
            }
            session.connect(); // 创建session
            channelSftp = (ChannelSftp) session.openChannel(channelType);
            channelSftp.connect(TimeOut);
    }

    /**
     * Returns 0 when there is no channel or no file name; if the remote file
     * cannot be read, a RuntimeException wrapping the cause is thrown.
     */
    @Override
    public long getRemoteFileLength(String remoteDirectoryPath, String remoteFileName) {
        // Uses the channel from the last connect, and as a side effect leaves the channel's
        // working directory at remoteDirectoryPath.
        return SFTPUtils.getRemouteFileSize(channelSftp, remoteDirectoryPath, remoteFileName);
    }

    @Override
    public void deleteFile(String directory, String deleteFile) {
        delete(directory,deleteFile);
    }

    @Override
    public void uploadFile(UploadBean uploadBean) throws Exception{
        LoggerUtil.i("0305", TAG, "uploadFile file:" + uploadBean.toString());
        // Stored before connecting, so every listener notification and abortUpload refer to this
        // bean.
        this.mCurrentUploadBean = uploadBean;
        try {
            makeConnect();
        } catch (Exception e) {
            LoggerUtil.e("0305", TAG, "connect sftp error :" + e);
            // Connect errors are logged and rethrown before onUploadStart, so the listener gets no
            // start notice for them.
            throw e;
        }
        // Start is reported before the checks below, so a missing channel or an empty path gives
        // the listener a start followed by an abort.
        notifyUploadStart();
        if (channelSftp == null || TextUtils.isEmpty(mCurrentUploadBean.getFilePath()) || TextUtils.isEmpty(mCurrentUploadBean.getRemotePath())) {
            notifyUploadAborted();
            return;
        }

        File file = new File(mCurrentUploadBean.getFilePath());
        if (file.exists()) {
            // try-with-resources closes the stream after put. FileNotFoundException can still
            // occur after exists() if the file is removed or unreadable in between.
            try (InputStream inputStream = new FileInputStream(file)) {
                uploadFile(inputStream, file.getName(), mCurrentUploadBean.getRemotePath());
            } catch (FileNotFoundException e) {
                LoggerUtil.e("0305", TAG, "uploadFile " + file.getName() + " not found!");
                notifyUploadAborted();
            }
        } else {
            notifyUploadAborted();
        }
    }

    public void uploadFile(InputStream inputStream, String uploadFileName, String remotePath) {
        try {
            // If the channel, the stream or remotePath is missing, nothing is uploaded and no
            // listener call is made.
            if (channelSftp != null && inputStream != null && !TextUtils.isEmpty(remotePath)) {
                // The directory is created only when it is missing, and createDir leaves the
                // working directory inside it.
                if (!SFTPUtils.isDirExist(channelSftp, remotePath) && !SFTPUtils.createDir(channelSftp, remotePath)) {
                    LoggerUtil.e("0305", TAG, "uploadFile failed reason: create dir failed in server");
                    notifyUploadFails();
                    return;
                }
                String pwdPath = channelSftp.pwd();
                // A trailing separator is trimmed only when the path is longer than 2 characters,
                // so "/up/cam/" becomes "/up/cam" while "/" stays as it is.
                if (pwdPath != null && pwdPath.length() > 2 && pwdPath.endsWith(File.separator)) {
                    pwdPath = pwdPath.substring(0, pwdPath.length() - 1);
                }
                // This is a suffix match. With a working directory of "/up/cam" and remotePath
                // "cam", no cd happens and the file goes into "/up/cam".
                if (!pwdPath.endsWith(remotePath)) {
                    channelSftp.cd(remotePath);
                }
                // The file is written by bare name into the current working directory, which is
                // why the cd above must come first.
                channelSftp.put(inputStream, uploadFileName);
                notifyUploadFinish();
                isNeedRetry = true;
            }
        } catch (Exception e){
            // The whole stack trace text is searched, so this server failure message found
            // anywhere in the cause chain disables retry.
            if(Log.getStackTraceString(e).contains("4: Operation failed")){
                isNeedRetry=false;
            }
            LoggerUtil.e("0305", TAG, "uploadFile failed :" + LoggerUtil.getStackTraceString(e));
            notifyUploadFails();
        }
    }

    @Override
    public UploadBean getCurrentUploadBean() {
        return mCurrentUploadBean;
    }

    @Override
    public boolean abortUpload(UploadBean mCurrentUploadBean) {
        // Returns true only when both beans exist and their task IDs match. It only compares them
        // and does not stop a transfer in progress.
        if (mCurrentUploadBean == null) {
            return false;
        }
        if (this.mCurrentUploadBean == null) {
            return false;
        }
        if (mCurrentUploadBean.getTaskID() != this.mCurrentUploadBean.getTaskID()) {
            return false;
        }
        return true;
    }

    void delete(String directory, String deleteFilePath) {
        // isFileExist already changes into directory, so the cd below is normally skipped.
        // deleteFilePath is resolved relative to that directory.
        if (SFTPUtils.isFileExist(channelSftp, directory, deleteFilePath)) {
            try {
                if (!channelSftp.pwd().endsWith(directory)) {
                    channelSftp.cd(directory);
                }
                SFTPUtils.deleteFile(channelSftp,deleteFilePath);
            } catch (SftpException e) {
                LoggerUtil.e("0305", TAG, "delete failed :" + e);
            }
        } else {
            LoggerUtil.i("0305", TAG, "file:" + deleteFilePath + " is delete failure,because of file is not exist");
        }
    }

    @Override
    public void closeConnect() {
        // Both handles are nulled after being closed, so a second call does nothing and later
        // uploads see no channel until the next connect.
        if (channelSftp != null) {
            channelSftp.exit();
            channelSftp.disconnect();
            channelSftp = null;
        }

        if (session != null) {
            session.disconnect();
            session = null;
        }
    }

    @Override
    public void setUploadStatusListener(UploadFileTask.UploadStatusListener uploadStatusListener) {
        this.mUploadStatusListener = uploadStatusListener;
    }

    /**
     * The notify helpers do nothing when no listener has been set.
     */
    private void notifyUploadStart() {
        if (null != mUploadStatusListener) {
            mUploadStatusListener.onUploadStart(mCurrentUploadBean);
        }
    }

    private void notifyUploadFinish() {
        if (null != mUploadStatusListener) {
            mUploadStatusListener.onUploadFinish(mCurrentUploadBean);
        }
    }

    private void notifyUploadAborted() {
        if (null != mUploadStatusListener) {
            mUploadStatusListener.onUploadAborted(mCurrentUploadBean);
        }
    }

    private void notifyUploadFails() {
        if (null != mUploadStatusListener) {
            mUploadStatusListener.onUploadFails(mCurrentUploadBean,false);
        }
    }
}

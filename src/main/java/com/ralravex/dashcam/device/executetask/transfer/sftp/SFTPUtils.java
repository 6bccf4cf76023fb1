/*
 * Static helpers that act on an already connected ChannelSftp: creating nested remote directories,
 * checking whether a directory or file exists, reading a remote file's size, and deleting a file
 * or directory tree. createDir, getRemouteFileSize and isFileExist change the channel's working
 * directory, and SFTPTransfer's later relative put and delete calls depend on that. Most errors
 * are caught and turned into false; getRemouteFileSize wraps them instead.
 */
package com.ralravex.dashcam.device.executetask.transfer.sftp;

import android.text.TextUtils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SFTPUtils {
    /**
     * 创建远程文件路径
     */
    public static boolean createDir(ChannelSftp channelSftp, String remotePath) {
        try {
            // The path is split on File.separator and empty pieces are skipped. Because the
            // builder starts with a separator, the path always resolves from root: "/a/b" and
            // "a/b" both go through "/a/" and then "/a/b/".
            String[] folders = remotePath.split(File.separator);
            StringBuffer sb = new StringBuffer(File.separator);
            for (String folder : folders) {
                if (!TextUtils.isEmpty(folder)) {
                    sb.append(folder).append(File.separator);
                    if (isDirExist(channelSftp, sb.toString())){
                        channelSftp.cd(sb.toString());
                    }else{
                        channelSftp.mkdir(sb.toString());
                        channelSftp.cd(sb.toString());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;

        }
        return true;
    }

    /**
     * 获取服务器中文件大小；channel 或文件名为空时返回0，读取失败时抛出 RuntimeException
     *
     * @param uploadFileRemoteDirectoryPath 文件存放目录
     * @param uploadFileName 文件名称
     */
    public static long getRemouteFileSize(ChannelSftp sftp, String uploadFileRemoteDirectoryPath, String uploadFileName) {
        long size = 0L;
        if (sftp != null && !TextUtils.isEmpty(uploadFileName)) {
            try {
                sftp.cd(uploadFileRemoteDirectoryPath);
                InputStream inputStream = sftp.get(uploadFileName);
                try {
                    // The size comes from stat, and the stream opened by get is closed in finally
                    // whether stat succeeds or throws.
                    size = sftp.stat(uploadFileName).getSize();
                } finally {
                    inputStream.close();
                }
            } catch (SftpException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return size;
    }

    /**
     * 测试目录是否存在
     *
     * @param sftp ChannelSftp
     * @param dir  文件路径
     * @return true 被测试目录是文件夹 ， false 其他
     */
    public static boolean isDirExist(ChannelSftp sftp, String dir) {
        boolean bool = false;
        try {
            // lstat does not follow symbolic links, so a link to a directory gives false. A
            // missing path or any other error also gives false.
            bool = sftp.lstat(dir).isDir();
        } catch (Throwable e) {
        }
        return bool;
    }

    public static void deleteFile(ChannelSftp sftp,String file) throws SftpException {
        if (!isDirExist(sftp, file)) {// a plain file: ls lists the file itself, by its name alone
            sftp.rm(file);
            return;
        }
        // A directory listing includes "." and "..", which the loop must skip so that it never
        // removes the parent directory.
        Vector<ChannelSftp.LsEntry> vector = sftp.ls(file);
        for (ChannelSftp.LsEntry le: vector ) {
            SftpATTRS attrs = le.getAttrs();
            if(!attrs.isDir()){
                sftp.rm(file+File.separator+le.getFilename());
            }else{
                if (!".".equals(le.getFilename()) && !"..".equals(le.getFilename())) {
                    try {
                        // rmdir is tried first; if it fails, for example because the directory is
                        // not empty, the recursive call empties the directory and removes it.
                        sftp.rmdir(file+File.separator+le.getFilename());
                    } catch (Exception e) {//如果文件夹非空,则递归删除
                        deleteFile(sftp,file+File.separator+le.getFilename());
                    }
                }
            }
        }
        // Runs after the directory's contents are gone. If it fails, the SftpException reaches the
        // caller.
        sftp.rmdir(file);
    }

    public static boolean isFileExist(ChannelSftp channelSftp, String directory, String filePath) {
        if (channelSftp == null || filePath == null) {
            return false;
        }
        try {
            // Returns false unless the directory exists. On success it leaves the working
            // directory there, so filePath is listed relative to it.
            if (isDirExist(channelSftp, directory)) {
                channelSftp.cd(directory);
            } else {
                return false;
            }
            // JSch's ls throws for a missing path, and that exception is caught below as false, so
            // reaching a non-null result means the path exists.
            Vector<ChannelSftp.LsEntry> vector = channelSftp.ls(filePath);
            if (vector != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;

    }

    /**
     * Returns null for a null or empty listing; otherwise it gives one line per entry name.
     */
    private static String buildStrLsEntry(Vector<ChannelSftp.LsEntry> vector) {
        if (vector == null || vector.size() <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (ChannelSftp.LsEntry rls : vector) {
            sb.append("LsEntry Filename:" + rls.getFilename() + "\n");
        }
        return sb.toString();
    }
}

/*
 * Picks the transport for an upload from the protocol configuration. Upload mode 0 gives SFTP when
 * the FTP mode is 3 and plain FTP otherwise, mode 1 gives S3, and any other mode falls back to
 * FTP.
 */
package com.ralravex.dashcam.device.executetask.transfer;

import android.util.Log;

import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageFSO;
import com.ralravex.dashcam.device.executetask.transfer.aws.AWSTransfer;
import com.ralravex.dashcam.device.executetask.transfer.ftp.FTPTransfer;
import com.ralravex.dashcam.device.executetask.transfer.sftp.SFTPTransfer;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;
import com.ralravex.dashcam.device.executetask.utils.ProtocolControl;

public class TransferManager {

    /**
     * Returns a new transfer object on every call, so each caller holds its own instance and its
     * own connection state.
     */
    public static ITransfer getTransfer() {
        Log.i("tracer", "getTransfer FTPMode:" + MessageFSO.At.getFTPMode());
        // The upload mode from the FSO config decides the protocol family; the FTP mode read above
        // only matters for mode 0.
        switch (ProtocolControl.get(IProtocolConfig.FSO.class).getUploadMode()) {
            case 0:
                //use ftp server, FTP mode 3 means SFTP
                if (MessageFSO.At.getFTPMode() == 3) {
                    return new SFTPTransfer();
                }
                return new FTPTransfer();
            case 1:
                // use AWS S3
                return new AWSTransfer();
            default:
                return new FTPTransfer();
        }
    }

}

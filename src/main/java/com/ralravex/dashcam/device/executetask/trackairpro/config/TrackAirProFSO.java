/*
 * Builds the FSO file upload config from the FTP settings in AT_FTP and the AWS S3 settings in
 * AT_AWSS3, with file reporting taken from record config 2F. Upload is enabled when either the FTP
 * mode or the AWS mode is not "0". getUploadMode chooses between FTP and AWS, and that choice
 * decides which path getFilesPath returns.
 */
package com.ralravex.dashcam.device.executetask.trackairpro.config;

import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_AWSS3;
import com.ralravex.dashcam.device.executetask.trackairpro.at.AT_FTP;
import com.ralravex.dashcam.device.executetask.trackairpro.recordcfg.RecordCfg_2F;
import com.ralravex.dashcam.device.executetask.utils.IProtocolConfig;

public class TrackAirProFSO implements IProtocolConfig.FSO {
    @Override
    public boolean isEnable() {
        return !"0".equals(AT_FTP.getFTPModeStr()) || !"0".equals(AT_AWSS3.getAWSModeStr());
    }

    /**
     * FTP takes precedence: any FTP mode other than "0" gives 0, so FTP "1" with AWS "1" still
     * picks FTP. Otherwise AWS mode "1" gives 1, and anything else gives -1. For example, an AWS
     * mode of "2" keeps isEnable true but yields -1 here.
     */
    @Override
    public byte getUploadMode() {
        if(!"0".equals(getFTPMode())){
            return 0;
        }
        if("1".equals(AT_AWSS3.getAWSModeStr())){
            return 1;
        }
        return -1;
    }

    @Override
    public String getFTPMode() {
        return AT_FTP.getFTPModeStr();
    }

    @Override
    public byte getPathFormat() {
        return 0;
    }

    @Override
    public String getFTPServerIPDomainName() {
        return AT_FTP.getFTPServerIPAddressDomainNameStr();
    }

    @Override
    public String getFTPServerPort() {
        return AT_FTP.getFTPServerPortStr();
    }

    /**
     * Only upload mode 1 uses the AWS files path. Modes 0 and -1 both return the FTP path.
     */
    @Override
    public String getFilesPath() {
        if(getUploadMode() != 1){
            return AT_FTP.getFilePathStr();
        }
        return AT_AWSS3.getAWSFilesPathStr();
    }

    @Override
    public String getFTPUsername() {
        return AT_FTP.getFTPUserNameStr();
    }

    @Override
    public String getFTPPassword() {
        return AT_FTP.getFTPPasswordStr();
    }

    /**
     * File reporting is on only when the 2F mode string is "1".
     */
    @Override
    public boolean isFileReport() {
        return "1".equals(RecordCfg_2F.getModeStr());
    }

    @Override
    public String getAWSAccessKeyID() {
        return AT_AWSS3.getAWSAccessKeyIDStr();
    }

    @Override
    public String getAWSSecretAccessKey() {
        return AT_AWSS3.getAWSSecretAccessKeyStr();
    }

    @Override
    public String getAWSBucketName() {
        return AT_AWSS3.getAWSBucketNameStr();
    }

    @Override
    public String getAWSRegion() {
        return AT_AWSS3.getAWSRegionStr();
    }
}

/*
 * Describes the FSO AT command, whose fifteen settings cover an FTP server, an AWS bucket, the
 * upload mode and the path format. Each setting is kept in the shared TrackAirMMKV store under an
 * "AT+GTFSO..." key. getParamsKeys and encodeParams list the same fifteen settings in the same
 * order, so the n-th getter's value belongs to the n-th key, and checkParams validates an incoming
 * array in that order starting at params[1]. The static getters supply defaults and turn stored
 * strings into typed values, which callers use to pick FTP or AWS, the FTP security level and the
 * remote path. migrateFTPToFSO moves values saved under the FTP command's keys over to the
 * matching FSO keys.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.text.TextUtils;

import com.ralravex.dashcam.common.utils.NumberUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import static com.ralravex.dashcam.device.common.data.TrackAirMMKV.instance;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesFTPPath;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesFTPUserNamePwd;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_1;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_3;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_65535;

public class MessageFSO {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            // Order matters: encodeParams returns values in this same order, and checkParams reads
            // them from params[1] onward in this order.
            return new String[]{"AT+GTFSOFTP_SERVER_IP_DOMAIN_NAME", "AT+GTFSOFTP_SERVER_PORT", "AT+GTFSOFTP_FILES_PATH",
                    "AT+GTFSOFTP_USERNAME", "AT+GTFSOFTP_PASSWORD", "AT+GTFSOFTP_MODE", "AT+GTFSOFILE_REPORT",
                    "AT+GTFSOAWS_ACCESS_KEY_ID", "AT+GTFSOAWS_SECRET_ACCESS_KEY", "AT+GTFSOAWS_BUCKET_NAME",
                    "AT+GTFSOAWS_REGION", "AT+GTFSOAWS_FILES_PATH", "AT+GTFSOUPLOAD_MODE", "AT+GTFSOAWS_ENDPOINT_URL",
                    "AT+GTFSOPATH_FORMAT"
            };
        }

        @Override
        public String[] encodeParams() {
            return new String[]{
                    getFTPServerIPDomainNameStr(), getFTPServerPortStr(), getFTPFilesPathStr(), getFTPUsernameStr(),
                    getFTPPasswordStr(), getFTPModeStr(), getFileReportStr(), getAWSAccessKeyID(),
                    getAWSSecretAccessKey(), getAWSBucketName(), getAWSRegion(), getAWSFilesPathStr(),
                    getUploadModeStr(), getAWSEndpoint(), getPathFormatStr()
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            if (super.checkParams(params)) {
                // params[0] is not checked here, and params[1] to params[15] map to the fifteen
                // keys in order. Text fields allow up to 39 characters where "< 40" is used, up to
                // 40 where "<= 40" is used, and up to 100 for the endpoint. params[6] accepts FTP
                // mode 0 to 3, which covers all four FTPMode values including SFTP. params[13]
                // accepts upload mode 0 or 1 only, so UploadMode.NONE cannot be set through this
                // command.
                return params[1].length() < 40
                    && matchesRange0_65535(params[2])
                    && matchesFTPPath(params[3])
                    && matchesFTPUserNamePwd(params[4])
                    && matchesFTPUserNamePwd(params[5])
                    && matchesRange0_3(params[6])
                    && matchesRange0_1(params[7])
                    && params[8].length() <= 40
                    && params[9].length() <= 40
                    && params[10].length() < 40
                    && params[11].length() < 40
                    && matchesFTPPath(params[12])
                    && matchesRange0_1(params[13])
                    && params[14].length() <= 100
                    && matchesRange0_1(params[15]);
            }
            return false;
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        public static String getFTPServerIPDomainNameStr() {
            return instance().get("AT+GTFSOFTP_SERVER_IP_DOMAIN_NAME");
        }

        public static String getFTPServerPortStr() {
            return instance().get("AT+GTFSOFTP_SERVER_PORT", "21");
        }

        public static String getFTPFilesPathStr() {
            return instance().get("AT+GTFSOFTP_FILES_PATH", "ralravex");
        }

        /**
         * Any upload mode other than AWS (1) selects the FTP path, including NONE (-1) and FTP
         * (0). Both paths default to "ralravex" when unset.
         */
        public static String getFilesPathStr() {
            if (getUploadMode() != UploadMode.AWS) {
                return getFTPFilesPathStr();
            }
            return getAWSFilesPathStr();
        }

        public static String getFTPUsernameStr() {
            return instance().get("AT+GTFSOFTP_USERNAME");
        }

        public static String getFTPPasswordStr() {
            return instance().get("AT+GTFSOFTP_PASSWORD");
        }

        public static String getFTPModeStr() {
            return instance().get("AT+GTFSOFTP_MODE", "0");
        }

        public static String getFileReportStr() {
            return instance().get("AT+GTFSOFILE_REPORT", "0");
        }

        /**
         * Only the exact string "1" counts as enabled; the default "0" and any other value mean
         * off.
         */
        public static boolean isFileReport() {
            return "1".equals(getFileReportStr());
        }

        public static String getAWSAccessKeyID() {
            return instance().get("AT+GTFSOAWS_ACCESS_KEY_ID", "");
        }

        public static String getAWSSecretAccessKey() {
            return instance().get("AT+GTFSOAWS_SECRET_ACCESS_KEY", "");
        }

        public static String getAWSBucketName() {
            return instance().get("AT+GTFSOAWS_BUCKET_NAME", "");
        }

        public static String getAWSRegion() {
            return instance().get("AT+GTFSOAWS_REGION", "");
        }

        public static String getAWSEndpoint() {
            return instance().get("AT+GTFSOAWS_ENDPOINT_URL", "s3.amazonaws.com");
        }

        public static String getAWSFilesPathStr() {
            return instance().get("AT+GTFSOAWS_FILES_PATH", "ralravex");
        }

        public static String getUploadModeStr() {
            return instance().get("AT+GTFSOUPLOAD_MODE", "0");
        }

        public static byte getPathFormat() {
            return NumberUtils.parseByte(getPathFormatStr());
        }

        public static String getPathFormatStr() {
            return instance().get("AT+GTFSOPATH_FORMAT", "0");
        }

        public static byte getUploadMode() {
            return NumberUtils.parseByte(getUploadModeStr());
        }

        public static byte getFTPMode() {
            return NumberUtils.parseByte(getFTPModeStr());
        }

        /**
         * Maps the stored FTP mode to a security level: FTPES (1) gives 2, FTPS (2) gives 1, and
         * FTP, SFTP or any other value gives 0. For example, a stored "1" yields 2.
         */
        public static int getFTPSecurity() {
            byte mode = getFTPMode();
            if (mode == FTPMode.FTPES) {
                return 2;
            } else if (mode == FTPMode.FTPS) {
                return 1;
            }
            return 0;
        }

        /**
         * Copies each of the seven FTP command settings into the FSO key at the same index, so
         * both arrays must keep matching order. A setting moves only when its key exists and its
         * value is non-empty, and the old key is removed only after the new one is saved. A second
         * run therefore finds nothing left to move, while empty old keys stay in place and never
         * overwrite FSO values.
         */
        public static void migrateFTPToFSO() {
            String[] ftpParamsKeys = {
                    "AT+GTFTPFTP_SERVER_IP_DOMAIN_NAME", "AT+GTFTPFTP_SERVER_PORT", "AT+GTFTPFILES_PATH",
                    "AT+GTFTPFTP_USERNAME", "AT+GTFTPFTP_PASSWORD", "AT+GTFTPFTP_MODE", "AT+GTFTPREPORT_FTP"
            };

            String[] fsoParamsKeys = {
                    "AT+GTFSOFTP_SERVER_IP_DOMAIN_NAME", "AT+GTFSOFTP_SERVER_PORT", "AT+GTFSOFTP_FILES_PATH",
                    "AT+GTFSOFTP_USERNAME", "AT+GTFSOFTP_PASSWORD", "AT+GTFSOFTP_MODE", "AT+GTFSOFILE_REPORT"
            };

            for (int i = 0; i < ftpParamsKeys.length; i++) {
                if (instance().contains(ftpParamsKeys[i])) {
                    String tmpParam = instance().get(ftpParamsKeys[i], "");
                    if (!TextUtils.isEmpty(tmpParam)) {
                        instance().save(fsoParamsKeys[i], tmpParam);
                        instance().remove(ftpParamsKeys[i]);
                    }
                }
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface PathFormat {
            /**
             * Values for the path format setting, which checkParams limits to 0 or 1.
             */
            byte DEFAULT_PATH                           = 0;
            byte REMOVE_DEVICE_NAME                     = 1;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface FTPMode {
            /**
             * Stored FTP mode values; getFTPSecurity maps FTPES and FTPS to security levels 2 and
             * 1.
             */
            byte FTP                                    = 0;
            byte FTPES                                  = 1;
            byte FTPS                                   = 2;
            byte SFTP                                   = 3;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface UploadMode {
            /**
             * NONE (-1) is never accepted by checkParams, which allows only 0 and 1 for the upload
             * mode.
             */
            byte NONE                                   = -1;
            byte FTP                                    = 0;
            byte AWS                                    = 1;
        }
    }
}

/*
 * Describes the FTP AT command, whose seven settings are kept in the shared TrackAirMMKV store
 * under "AT+GTFTP..." keys: server, port, files path, user name, password, FTP mode and report
 * flag. getParamsKeys, encodeParams and checkParams all follow the same order, and checkParams
 * reads the values from params[1]. MessageFSO.At.migrateFTPToFSO reads these same keys, copies
 * their non-empty values to the FSO command and removes them from here.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import com.ralravex.dashcam.common.utils.NumberUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import static com.ralravex.dashcam.device.common.data.TrackAirMMKV.instance;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesFTPPath;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesFTPUserNamePwd;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_1;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_2;
import static com.ralravex.dashcam.device.common.utils.MatcherUtil.matchesRange0_65535;

public class MessageFTP {

    public static class At extends BaseAtMessage {

        @Override
        public String[] getParamsKeys() {
            return new String[] {"AT+GTFTPFTP_SERVER_IP_DOMAIN_NAME", "AT+GTFTPFTP_SERVER_PORT", "AT+GTFTPFILES_PATH",
                    "AT+GTFTPFTP_USERNAME", "AT+GTFTPFTP_PASSWORD", "AT+GTFTPFTP_MODE", "AT+GTFTPREPORT_FTP"
            };
        }

        @Override
        public String[] encodeParams() {
            // The array has eleven entries: the seven settings in key order, then four null slots
            // that have no stored key.
            return new String[]{
                    getFTPServerIPDomainNameStr(), getFTPServerPortStr(), getFilesPathStr(), getFTPUsernameStr(), getFTPPasswordStr(),
                    getFTPModeStr(), getReportFTPStr(), null, null, null, null
            };
        }

        @Override
        public boolean checkParams(String[] params) {
            if (super.checkParams(params)) {
                // params[6] accepts modes 0 to 2, matching the three FTPMode values here; the FSO
                // command also allows SFTP (3). Server names must be under 40 characters.
                return params[1].length() < 40
                    && matchesRange0_65535(params[2])
                    && matchesFTPPath(params[3])
                    && matchesFTPUserNamePwd(params[4])
                    && matchesFTPUserNamePwd(params[5])
                    && matchesRange0_2(params[6])
                    && matchesRange0_1(params[7]);
            }
            return false;
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        public static String getFTPServerIPDomainNameStr() {
            return instance().get("AT+GTFTPFTP_SERVER_IP_DOMAIN_NAME");
        }

        public static String getFTPServerPortStr() {
            return instance().get("AT+GTFTPFTP_SERVER_PORT", "21");
        }

        public static String getFilesPathStr() {
            return instance().get("AT+GTFTPFILES_PATH", "ralravex");
        }

        public static String getFTPUsernameStr() {
            return instance().get("AT+GTFTPFTP_USERNAME");
        }

        public static String getFTPPasswordStr() {
            return instance().get("AT+GTFTPFTP_PASSWORD");
        }

        public static String getFTPModeStr() {
            return instance().get("AT+GTFTPFTP_MODE", "0");
        }

        public static String getReportFTPStr() {
            return instance().get("AT+GTFTPREPORT_FTP", "0");
        }

        /**
         * Only "1" enables the report; the default "0" disables it.
         */
        public static boolean isReportFTP() {
            return "1".equals(getReportFTPStr());
        }

        public static byte getFTPMode() {
            return NumberUtils.parseByte(instance().get("AT+GTFTPFTP_MODE"));
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface FTPMode {
            /**
             * Mode values accepted by checkParams, which allows 0 to 2.
             */
            byte FTP                                    = 0;
            byte FTPES                                  = 1;
            byte FTPS                                   = 2;
        }
    }
}

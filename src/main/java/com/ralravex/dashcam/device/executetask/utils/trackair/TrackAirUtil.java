/*
 * Helpers for report messages. They clear unsupported bits from a hex mask, build a report's
 * id-and-type string from its command name, and split FTP-style addresses into host and port,
 * credentials, and path. Id and type come from fixed values, from the message's own report type,
 * or from the current state of managers such as IgnitionManager, FFCManager and DisManager.
 */
package com.ralravex.dashcam.device.executetask.utils.trackair;

import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.utils.Triple;
import com.ralravex.dashcam.device.executetask.trackair.IReportType;
import com.ralravex.dashcam.device.executetask.trackair.message.BaseTrackAirMessage;
import com.ralravex.dashcam.device.executetask.trackair.message.at.MessageDOG;

import java.util.List;

public final class TrackAirUtil {
    private TrackAirUtil() {
    }

    /**
     * Parses the mask as hex and clears every bit set in any unsupported value, so "FF" with
     * [0x0F] gives "F0". Leading zeros are dropped: "0F" with [0x0F] gives "0".
     */
    public static String handleMask(String orgMask, List<Long> unsupportedMask) {
        long orgMaskBigValue = NumberUtils.parseLong(orgMask, 16);

        for (long unSupportMask : unsupportedMask) {
            orgMaskBigValue &= ~unSupportMask;
        }

        return Long.toHexString(orgMaskBigValue).toUpperCase();
    }

    /**
     * 获取某次汇报的 id 与 type
     *
     * @param message report message
     */
    public static String getReportIdAndType(BaseTrackAirMessage message) {
        // Joins id and type with no separator. OPB gives "00", and HBM gives only its report type.
        // An FRI with report type 1 while FFC is enabled gives the FRI mode followed by "3".
        return getId(message) + getType(message);
    }

    private static String getId(BaseTrackAirMessage message) {
        if ("HBM".equals(message.cmd)) {
            return "";
        } else if ("OPB".equals(message.cmd)) {
            return "0";
        } else if ("FRI".equals(message.cmd) || "ERI".equals(message.cmd)) {
            return String.valueOf(FFCManager.getInstance().getFRIMode());
        } else if ("DIS".equals(message.cmd)) {
            return String.valueOf(1);
        } else {
            return "0";
        }
    }

    private static String getType(BaseTrackAirMessage message) {
        if ("OPB".equals(message.cmd)) {
            return "0";
        } else if ("SPD".equals(message.cmd)) {
            return getReportType(message);
        } else if ("DOG".equals(message.cmd)) {
            // DOG uses the message's non-zero report type and otherwise falls back to the
            // configured mode string.
            if (message instanceof IReportType) {
                byte reportType = ((IReportType) message).getReportType();

                if (reportType != 0) {
                    return String.valueOf(reportType);
                }
            }

            return MessageDOG.At.getModeStr();
        } else if ("HBM".equals(message.cmd)) {
            return getReportType(message);
        } else if ("IGL".equals(message.cmd)) {
            return IgnitionManager.getInstance().isIgnitionOn() ? "1" : "0";
        } else if ("IOB".equals(message.cmd)) {
            return "0";
        } else if ("DIS".equals(message.cmd)) {
            return DisManager.INSTANCE.getLastTriggerStatus() != 0 ? "1" : "0";
        } else if ("FRI".equals(message.cmd) || "ERI".equals(message.cmd)) {
            // With FFC enabled, FRI and ERI map report type 0 to "2" and 1 to "3"; otherwise they
            // keep 0 and 1. Any other report type gives "0".
            if (message instanceof IReportType) {
                IReportType iReportType = (IReportType) message;

                if (iReportType.getReportType() == 0) {
                    return FFCManager.getInstance().isEnable() ? "2" : "0";
                } else if (iReportType.getReportType() == 1) {
                    return FFCManager.getInstance().isEnable() ? "3" : "1";
                }
            }

            return "0";
        } else if ("EPS".equals(message.cmd)) {
            return getReportType(message);
        } else {
            return "0";
        }
    }

    /**
     * A message that does not implement IReportType counts as type "0".
     */
    private static String getReportType(BaseTrackAirMessage message) {
        return message instanceof IReportType ? String.valueOf(((IReportType) message).getReportType()) : "0";
    }

    /**
     * 解析 URL 地址.<br>
     * 例如<br>
     * ftp(s)://[name:pwd@]host[:port]/path<br>
     * host[:port]/path<br>
     *
     * @param addr     url地址
     * @param userName user name，当 addr 中未携带时使用此名字
     * @param userPwd  user password，当 addr 中未携带时使用此密码
     * @return 解析结果，若解析失败，则解析结果为 null
     */
    public static Triple<String[], String[], String> parseUrl(String addr, String userName, String userPwd) {
        // The result holds host and port, user and password, and the path after the first slash;
        // it is null when there is no path slash. An address without an ftp scheme uses port 21
        // and the given credentials.
        if (Utils.isFtpUrl(addr)) { // ftp{s}/
            return parseFtpUrl(addr, userName, userPwd);
        } else { // host:port/
            return parseHostPortPath("21", new String[]{userName, userPwd}, addr);
        }
    }

    private static Triple<String[], String[], String> parseFtpUrl(String addr, String userName, String userPwd) {
        int nameStart = addr.indexOf("://");
        if (nameStart == -1) {
            return null;
        }

        nameStart += 3;
        int nameEnd = addr.indexOf("@");
        // An '@' separates credentials only when it comes before the first '/' after the scheme,
        // or when there is no slash at all. An '@' inside the path stays in the host text and then
        // lands in the path.
        int pathStart = addr.indexOf("/", nameStart);
        if (pathStart != -1 && nameEnd > pathStart) {
            nameEnd = -1;
        }

        int hostStart;
        String[] userNamePwd;

        if (nameEnd == -1) {
            hostStart = nameStart;
            userNamePwd = new String[]{userName, userPwd};
        } else {
            // "u:p" gives [u, p] and "u" gives [u, null]. ":" splits to an empty array, which
            // yields null, and more than two parts are passed on unchanged.
            String[] nps = addr.substring(nameStart, nameEnd).split(":");

            if (nps.length < 1) {
                return null;
            }

            userNamePwd = (nps.length == 1) ? new String[]{nps[0], null} : nps;
            hostStart = nameEnd + 1;
        }

        String host = addr.substring(hostStart);
        String defPort = addr.startsWith("ftps") ? "990" : "21";
        return parseHostPortPath(defPort, userNamePwd, host);
    }

    private static Triple<String[], String[], String> parseHostPortPath(String defPort, String[] userNamePwd, String host) {
        int pathStart = host.indexOf("/");
        if (pathStart == -1) {
            return null;
        }

        String[] hp = host.substring(0, pathStart).split(":");

        if (hp.length < 1) {
            return null;
        }

        // A host without a colon gets the default port. "h:p:q" keeps all three parts as they are.
        String[] hostPort = (hp.length == 1) ? new String[]{hp[0], defPort} : hp;
        String path = host.substring(pathStart + 1);

        return new Triple<>(hostPort, userNamePwd, path);
    }
}

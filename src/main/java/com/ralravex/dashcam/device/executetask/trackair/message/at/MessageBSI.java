/*
 * Handles AT+GTBSI: primary and backup APN credentials at params[1] to params[6], a combined auth
 * and network-mode field at params[7], and a manual registration flag at params[9]. checkParams
 * enforces credential dependencies, lengths and the allowed modes. decodeParams sets the preferred
 * network type on Android 10 and later, then starts ApnManager. The getters split the stored
 * combined field so that the first character is the auth method and the second is the network
 * mode.
 */
package com.ralravex.dashcam.device.executetask.trackair.message.at;

import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.NumberUtils;
import com.ralravex.dashcam.common.utils.StringUtils;
import com.ralravex.dashcam.common.utils.Utils;
import com.ralravex.dashcam.device.common.data.TrackAirMMKV;
import com.ralravex.dashcam.device.common.utils.MatcherUtil;
import com.ralravex.dashcam.device.common.utils.SystemInfoUtils;
import com.ralravex.dashcam.device.executetask.utils.ApnManager;
import com.ralravex.dashcam.device.systemapi.Telephony;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class MessageBSI {

    private static final String TAG = "MessageBSI";

    /**
     * 模式
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {NetworkMode.AUTO, NetworkMode.GSM_ONLY, NetworkMode.WCDMA_ONLY, NetworkMode.LET_ONLY})
    public @interface NetworkMode {
        /**
         * 自动
         */
        byte AUTO = 0;
        /**
         * 2G
         */
        byte GSM_ONLY = 1;
        /**
         * 3G
         */
        byte WCDMA_ONLY = 2;
        /**
         * 4G
         */
        byte LET_ONLY = 3;
    }

    /**
     * APN认证
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {APNAuthMethod.NO_AUTH, APNAuthMethod.PAP_AUTH, APNAuthMethod.CHAP_AUTH, APNAuthMethod.PAP_OR_CHAP_AUTO})
    public @interface APNAuthMethod {
        /**
         * 无认证
         */
        String NO_AUTH = "0";
        /**
         * PAP 认证
         */
        String PAP_AUTH = "1";
        /**
         * CHAP认证
         */
        String CHAP_AUTH = "2";
        /**
         * PAP/CHAP 自动认证
         */
        String PAP_OR_CHAP_AUTO = "3";
    }


    public static class At extends BaseAtMessage {


        @Override
        public String[] getParamsKeys() {
            // Key i pairs with params[i + 1]. The null key leaves params[8] unstored, and the last
            // key maps to params[9].
            return new String[]{
                    "AT+GTBSIAPN",
                    "AT+GTBSIAPN_USER_NAME",
                    "AT+GTBSIAPN_PASSWORD",
                    "AT+GTBSIBACKUP_APN",
                    "AT+GTBSIBACKUP_APN_USER_NAME",
                    "AT+GTBSIBACKUP_APN_PASSWORD",
                    "AT+GTBSINETWORK_MODE_APN_AUTH_METHODS",
                    null,
                    "AT+GTBSIMANUAL_NETREG"};
        }

        @Override
        public List<Integer> getParamsIndexCanBeEmpty() {
            // Positions 1 to 6 are the APN, user name and password slots that checkParams reads.
            return Arrays.asList(1, 2, 3, 4, 5, 6);
        }

        @Override
        public boolean isAckForResult(String[] params) {
            // 返回ACK结果
            return true;
        }

        @Override
        public boolean isSupportReset(byte resetType) {
            // 仅支持恢复类型 1
            return resetType == 1;
        }

        @Override
        public boolean isNeedPost() {
            return true;
        }

        @Override
        public void decodeParams(String[] params) {
            // 在安卓10及以上  需要设置默认数据优先网络
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Reads the stored mode rather than the params argument. GSM_ONLY shares the
                // branch used for AUTO and any unknown value.
                switch (getNetworkMode()) {
                    case NetworkMode.GSM_ONLY:
                    case NetworkMode.AUTO:
                    default:
                        Telephony.setPreferredNetworkType(Utils.getApp(), 12);
                        break;
                    case NetworkMode.WCDMA_ONLY:
                        Telephony.setPreferredNetworkType(Utils.getApp(), 2);
                        break;
                    case NetworkMode.LET_ONLY:
                        Telephony.setPreferredNetworkType(Utils.getApp(), 11);
                        break;
                }
            }

            // Runs on every SDK version, after any network type change.
            ApnManager.INSTANCE.start();

            LoggerUtil.i("0610", TAG, "set APN by track air");
        }

        @Override
        public String[] encodeParams() {
            // Thirteen slots; slot 7 is null, matching the null key.
            String[] encode = new String[]{getAPN(),
                    getAPNUserName(),
                    getAPNPassword(),
                    getBackupAPN(),
                    getBackupAPNUserName(),
                    getBackupAPNPassword(),
                    getNetworkMode_APNAuthenticationMethods(),
                    null,
                    getManualNetreg(),
                    null, null, null, null
            };
            LoggerUtil.i("06", TAG, "current APN=" + SystemInfoUtils.querySelectedApn());
            return encode;
        }

        @Override
        public boolean checkParams(String[] params) {

            // These are read before any padding or length check, so params must already hold at
            // least 10 non-null elements.
            String apn = params[1];
            String userName = params[2];
            String password = params[3];
            String backupAPN = params[4];
            String backupAPNUserName = params[5];
            String backupAPNPassword = params[6];

            // 设置了用户名或密码的情况下需要设置APN
            if (!(userName.isEmpty() && password.isEmpty()) && apn.isEmpty()) {
                return false;
            }
            // 设置了备份用户名或密码的情况下需要设置备份APN
            if (!(backupAPNUserName.isEmpty() && backupAPNPassword.isEmpty()) && backupAPN.isEmpty()) {
                return false;
            }

            if (!MatcherUtil.matchesRange0_1(params[9])) {
                return false;
            }


            // The first character is the auth method, and the rest is the network mode.
            String networkMode_apnAuthMethods = params[7];

            // The inherited check is evaluated first. Credentials are limited to 30 characters
            // each. substring(1) drops the auth digit, and the remaining mode must be 0, 2 or 3,
            // so GSM_ONLY is refused. For example, "13" passes this last test.
            return super.checkParams(params)
                    && MatcherUtil.matchesAPN(apn)
                    && userName.length() <= 30
                    && password.length() <= 30
                    && MatcherUtil.matchesAPN(backupAPN)
                    && backupAPNUserName.length() <= 30
                    && backupAPNPassword.length() <= 30
                    && MatcherUtil.matchesNetworkModeAuthMethod(networkMode_apnAuthMethods)
                    && MatcherUtil.matcherArr(Arrays.asList(0, 2, 3), networkMode_apnAuthMethods.substring(1));
        }

        public static boolean isSetBSI() {
            // Only the combined field marks BSI as configured; the credential keys do not count.
            return TrackAirMMKV.instance().get("AT+GTBSINETWORK_MODE_APN_AUTH_METHODS") != null;
        }

        public static String getAPN() {
            // No default is passed, so this may return null when nothing is stored, as isSetBSI
            // relies on.
            return TrackAirMMKV.instance().get("AT+GTBSIAPN");
        }

        public static String getAPNUserName() {
            return TrackAirMMKV.instance().get("AT+GTBSIAPN_USER_NAME");
        }

        public static String getAPNPassword() {
            return TrackAirMMKV.instance().get("AT+GTBSIAPN_PASSWORD");
        }

        public static String getBackupAPN() {
            return TrackAirMMKV.instance().get("AT+GTBSIBACKUP_APN");
        }

        public static String getBackupAPNUserName() {
            return TrackAirMMKV.instance().get("AT+GTBSIBACKUP_APN_USER_NAME");
        }

        public static String getBackupAPNPassword() {
            return TrackAirMMKV.instance().get("AT+GTBSIBACKUP_APN_PASSWORD");
        }

        public static String getNetworkMode_APNAuthenticationMethods() {
            // "00" means no authentication and AUTO network mode.
            return TrackAirMMKV.instance().get("AT+GTBSINETWORK_MODE_APN_AUTH_METHODS", "00");
        }

        public static String getManualNetreg() {
            return TrackAirMMKV.instance().get("AT+GTBSIMANUAL_NETREG", "0");
        }

        public static @MessageBSI.NetworkMode
        byte getNetworkMode() {
            String mode = TrackAirMMKV.instance().get("AT+GTBSINETWORK_MODE_APN_AUTH_METHODS");
            if (StringUtils.isEmpty(mode)) {
                return NetworkMode.AUTO;
            }
            // A single character holds only the mode. For example, "3" gives LET_ONLY, "13" gives
            // 3 from the second character, and null or empty gives AUTO.
            if (mode.length() == 1) {
                // 只有一位时即为网络模式
                return NumberUtils.parseByte(mode);
            }
            // 第二位为网络模式
            return (byte) NumberUtils.charNumToIntNum(mode.charAt(1));
        }

        @SuppressWarnings("MagicCharacter")
        public static @APNAuthMethod
        String getApnAuthMethod() {
            String mode = TrackAirMMKV.instance().get("AT+GTBSINETWORK_MODE_APN_AUTH_METHODS");
            // With fewer than two characters there is no auth digit, so "0", meaning no
            // authentication, is returned. "13" gives "1".
            if (mode != null && mode.length() >= 2) {
                return String.valueOf(mode.charAt(0));
            }
            return "0";
        }

    }
}

/*
 * Wraps a native AT-command channel from the qlmodem library with helpers that send fixed commands
 * and turn each text reply into a boolean, string or number. Every helper sends on socket 0. The
 * boolean helpers succeed only when each reply contains "OK". Exceptions are logged and become
 * false, null or -1. Region detection chains getShortModemVersion into isEurope into
 * getAreaTypeStr, so each of these calls issues a fresh ATI query.
 */
package com.galrenex.modemtool;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.StringDef;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.common.utils.StringUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ModemTool {
    /**
     * Declared static synchronized, so calls from different threads are serialized on the
     * ModemTool class lock and never overlap.
     */
    public native static synchronized String sendAtCommand(int socket, String cmd);

    public static final String KEY_MODEM_OPERATOR_AT_CMD_SET = "KEY_MODEM_OPERATOR_AT_CMD_SET";

    public static final String TAG = "ModemTool";

    /**
     * Source retention means the annotation only guides lint checks on values returned by
     * getAreaTypeStr.
     */
    @StringDef({AreaType.EM, AreaType.NA, AreaType.NA9})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AreaType {
        String NA = "1"; // North America
        String EM = "0"; // Europe
        String NA9 = "2"; // North America 9
    }

    static {
        // Runs on class initialization, so the library is loaded before any native method can be
        // called.
        System.loadLibrary("qlmodem");
    }

    public static boolean send(String cmd) {
        try {
            LoggerUtil.i("06", TAG, "command=" + cmd);
            String result = sendAtCommand(0, cmd);
            LoggerUtil.i("06", TAG, "return=" + result);
            // A null reply counts as failure here. Any other reply must contain "OK". Exceptions
            // return false.
            if (result != null && result.contains("OK")) return true;
        } catch (Exception e) {
            LoggerUtil.e("06", TAG, "get ATI ERROR=" + LoggerUtil.getStackTraceString(e));
        }
        return false;
    }

    public static String getModemVersion() {
        try {
            String result = sendAtCommand(0, "ATI");
            LoggerUtil.i("06", TAG, "ATI=" + result);
            return result;
        } catch (Exception e) {
            LoggerUtil.e("06", TAG, "get ATI ERROR=" + LoggerUtil.getStackTraceString(e));
        }
        return null;
    }

    /**
     * @return 获取控制指令响应中 Revision 的值
     */
    public static String getShortModemVersion() {
        try {
            String result = sendAtCommand(0, "ATI"); // 直接获取控制指令响应
            // A null or empty reply returns "" rather than null, which isEurope then treats as not
            // matching.
            if (TextUtils.isEmpty(result)) return "";
            // Only newlines and spaces are removed; carriage returns stay. For example,
            // "Model\nRevision: R01\n\nOK" becomes "ModelRevision:R01OK", and everything after
            // "Revision:" is kept, giving "R01OK". Without the label, the unstripped reply is
            // returned.
            String stripped = result.replaceAll("\n", "").replaceAll(" ", "");
            // 获取Revision的值 （该字段与isEurope方法关联）
            String shortVersion = stripped.contains("Revision:")
                    ? stripped.substring(stripped.indexOf("Revision:") + "Revision:".length())
                    : result;
            LoggerUtil.i("06", TAG, "Short ATI=" + result);
            return shortVersion;
        } catch (Exception e) {
            LoggerUtil.e("06", TAG, "get ATI ERROR=" + LoggerUtil.getStackTraceString(e));
        }
        return null;
    }

    /**
     * @return 是欧洲
     */
    public static boolean isEurope() {
        String shortModemVersion = getShortModemVersion(); // 获取Revision的值
        // A substring test, so trailing text such as "OK" after the revision does not stop a
        // match; null from an exception gives false.
        return shortModemVersion != null && shortModemVersion.contains("SC600YEM");
    }

    @AreaType
    public static String getAreaTypeStr() {
        // Europe gives "0" whatever the SDK. Otherwise SDK_INT 28 gives "2", and any other level
        // gives "1".
        return isEurope() ? AreaType.EM : (Build.VERSION.SDK_INT == 28 ? AreaType.NA9 : AreaType.NA);
    }

    /**
     * 开启Sim卡热插拔
     */
    public static boolean enableSimHotswap() {
        try {
            // Both commands are always sent, even if this one fails, because the replies are only
            // checked together at the end.
            String simInsertLevelResult = sendAtCommand(0, "at+qcfg=\"simInsertLevel\",0,0");
            LoggerUtil.i("06", TAG, "Run AT simInsertLevel=" + simInsertLevelResult);

            String hotswapResult = sendAtCommand(0, "at+qcfg=\"hotswap\",1,1");
            LoggerUtil.i("06", TAG, "Run AT hotswap=" + hotswapResult);
            return simInsertLevelResult != null && hotswapResult != null && simInsertLevelResult.contains("OK") && hotswapResult.contains("OK");
        } catch (Exception e) {
            LoggerUtil.e("06", TAG, "Enable Sim Hotswap ERROR=" + LoggerUtil.getStackTraceString(e));
        }
        return false;
    }

    /**
     * 开启伽利略
     */
    public static boolean enableGpsGalieo() {
        try {
            // Both writes are sent regardless of the first reply; the result is true only when
            // both replies contain "OK".
            String qnvwResult = sendAtCommand(0, "AT+QNVW=6760,0,\"01\"");
            LoggerUtil.i("06", TAG, "Run AT QNVW=" + qnvwResult);
            // 配置伽利略
            String gnssConfigResult = sendAtCommand(0, "at+qnvfw=\"/nv/item_files/gps/cgps/me/gnss_config\",0F010000");
            LoggerUtil.i("06", TAG, "Run AT qnvfw=" + gnssConfigResult);

            return qnvwResult != null && gnssConfigResult != null && qnvwResult.contains("OK") && gnssConfigResult.contains("OK");
        } catch (Exception e) {
            LoggerUtil.e("06", TAG, "Enable Galieo ERROR=" + LoggerUtil.getStackTraceString(e));
        }
        return false;
    }

    /**
     * 设置0 - disable DPO
     */
    public static boolean disableDPO() {
        try {
            String result = sendAtCommand(0, "at+qnvw=5596,0,\"00\"");
            LoggerUtil.i("06", TAG, "Run AT qnvfw 5596=" + result);
            return result != null && result.contains("OK");
        } catch (Exception e) {
            LoggerUtil.e("06", TAG, "disable DPO ERROR=" + LoggerUtil.getStackTraceString(e));
        }
        return false;
    }

    /**
     * 获取Lte频段
     */
    public static int getLteBand() {
        try {
            // Returns -1 for an empty reply, a reply without "OK", no matching line, or a parse
            // error.
            String lteInfo = sendAtCommand(0, "AT+QENG=\"servingcell\"");
            LoggerUtil.i("06", TAG, "LTE band=" + lteInfo);
            if (StringUtils.isEmpty(lteInfo)) return -1;

            if (lteInfo.contains("OK")) { // 排除无响应
                String[] split = lteInfo.split("\n");
                for (String str : split) {
                    str = str.trim();
                    // Lines that start with "+QENG:" but fail the checks below are skipped and the
                    // scan continues.
                    if (str.startsWith("+QENG:")) {
                        String[] split1 = str.split(",");
                        // For a line "+QENG: a,b,"LTE",d,e,f,g,h,i,j", index 2 holds "LTE" and
                        // index 9 ("j") is parsed. A non-numeric field throws
                        // NumberFormatException, which is caught and yields -1.
                        if (split1.length >= 10 && split1[2].contains("LTE")) return Integer.parseInt(split1[9]);
                    }
                }
            }
        } catch (Exception e) {
            LoggerUtil.e("06", TAG, "LTE band ERROR=" + LoggerUtil.getStackTraceString(e));
        }
        return -1;
    }
}

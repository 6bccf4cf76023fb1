package com.ralravex.dashcam.device.common.utils;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.List;

/**
 * 验证工具类
 */
public final class MatcherUtil {

    /**
     * All checks use String.matches, which must match the whole string, so each {0,N} pattern also
     * accepts the empty string. Methods without an isEmpty guard throw NullPointerException on
     * null.
     */
    private MatcherUtil() {
    }

    /**
     * 验证 APN
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesAPN(String str) {
        return str.matches("[a-zA-Z0-9\\-.]{0,40}");
    }

    /**
     * 验证FTP 路径参数(d)，文件参数(e)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesFTPPath(String str) {
        // Accepts 0 to 59 characters. Space, comma, '$' and backslash are not in the class, so
        // paths that contain them fail.
        return str.matches("[a-zA-Z0-9`~!@#%^&*()\\-_=+\\[{\\]}\\|/?;:'\"<>.]{0,59}");
    }

    /**
     * 验证FTP 账号(f), 密码(g)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesFTPUserNamePwd(String str) {
        return str.matches("[a-zA-Z0-9`~!@#%^&*()\\-_=+\\[{\\]}\\|/?;:'\"<>.]{0,39}");
    }

    /**
     * 验证 蓝牙MAC地址(m)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesBTMac(String str) {
        // Empty or null means unset and passes. Otherwise it must be exactly 12 uppercase hex
        // digits with no separators, so lowercase or colon-separated input fails.
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        return str.matches("[A-F0-9]{12}");
    }

    /**
     * 验证 IMEI 参数值 (X)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesIMEI(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        return str.matches("[0-9]{15}");
    }

    /**
     * 验证运营商号码 (U)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesOperator(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        return str.matches("[0-9]+");
    }

    /**
     * 验证 Web Server 用户密码(k), FTP 用户密码(n)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesPwd(String str) {
        // Empty passes even though the minimum is 4, because the three-argument form accepts empty
        // before applying the length range.
        return matchesPwd(str, 4, 20);
    }

    /**
     * 验证 Web Server 用户密码(k), FTP 用户密码(n)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesPwd(String str, int minLength, int maxLength) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        // The bounds are pasted into the quantifier. If minLength exceeds maxLength, the
        // repetition range is illegal and matches throws PatternSyntaxException.
        return str.matches("[a-zA-Z0-9]{" + minLength + "," + maxLength + "}");
    }

    /**
     * 验证 WIFI 设置 密码(P)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesWiFiPwd(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        // Empty passes; anything else needs 8 to 63 characters.
        return str.matches("[a-zA-Z0-9`~!@#%^&*()\\-_=+\\[{\\]}\\|/?;:'\"<>.]{8,63}");
    }

    /**
     * 验证设备名字
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesDeviceName(String str) {
        return str.matches("[a-zA-Z0-9\\-_]{0,20}");
    }

    /**
     * 验证下载图片和视频的账号密码
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesDownloadUserNamePwd(String str) {
        return str.matches("[a-zA-Z0-9]{0,6}");
    }

    /**
     * 验证配置名称 (N)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesCfgName(String str) {
        return str.matches("[a-zA-Z0-9\\-_]{0,40}");
    }

    /**
     * 验证 SSID 参数值: (F) (W)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesSSID_20(String str) {
        return str.matches("[a-zA-Z0-9_]{0,20}");
    }

    /**
     * 验证 SSID 参数值，长度0-31
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesSSID_31(String str) {
        return str.matches("[a-zA-Z0-9`~!@#%^&*()\\-_=+\\[{\\]}\\|/?;:'\"<>.]{0,31}");
    }

    /**
     * 验证 普通WSP的网络模式(B), authenticate option(A)
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesNetworkModeAuthMethod(String str) {
        // Exactly two digits, each 0 to 3, such as "12". Empty passes and null throws.
        return str.isEmpty() || str.matches("[0-3]{2}");
    }

    /**
     * 验证 根据 authenticate option 配置 PSK 参数
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesPSK(String str) {
        return str.matches("[a-zA-Z0-9_]{8,32}");
    }

    /**
     * 验证 根据 authenticate option 配置 签名
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesDigitalSign(String str) {
        return str.matches("[a-zA-Z0-9]{32}");
    }


    /**
     * 验证 4-8 位 PIN 码码（注意 为字符串格式）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesPIN(String str) {
        return str.matches("[0-9]{4,8}");
    }

    /**
     * 验证 8 位 PUK 码码（注意 为字符串格式）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesPUK(String str) {
        return str.matches("[0-9]{8}");
    }

    /**
     * 验证 Offset 时间偏移支持 “+” 与 “-” 两种符号位
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesOffsetSign(String str) {
        return str.matches("[\\-+]");
    }

    /**
     * 验证时区 ,0-7
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_7(String str) {
        return matchesRangeDEC(str, 0, 7);
    }

    /**
     * 验证 范围（0-1）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_1(String str) {
        return matchesRangeDEC(str, 0, 1);
    }

    /**
     * 验证 Motion Sensitivity 范围（0-255）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_255(String str) {
        return matchesRangeDEC(str, 0, 255);
    }

    /**
     * 验证 Motion Sensitivity 范围（0-120）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_120(String str) {
        return matchesRangeDEC(str, 0, 120);
    }

    /**
     * 验证 Turn Sensitivity：1-1600
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange1_1600(String str) {
        return matchesRangeDEC(str, 1, 1600);
    }

    /**
     * 验证 基线校准时间（10-999）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange10_999(String str) {
        return matchesRangeDEC(str, 10, 999);
    }

    /**
     * 验证 基线校准时间（0-999）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_999(String str) {
        return matchesRangeDEC(str, 0, 999);
    }


    /**
     * 验证 基站间距：10-50
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange10_50(String str) {
        return matchesRangeDEC(str, 10, 50);
    }

    /**
     * 验证 跟踪灵敏度:0-10
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_10(String str) {
        return matchesRangeDEC(str, 0, 10);
    }

    /**
     * 验证 加速度灵敏度：1- 9
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange1_9(String str) {
        return matchesRangeDEC(str, 1, 9);
    }

    /**
     * 验证 Motion Sensitivity 范围（1-255）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange1_255(String str) {
        return matchesRangeDEC(str, 1, 255);
    }

    /**
     * 验证 Multiplier , Mode(R)/(W) 范围（1-10）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange1_10(String str) {
        return matchesRangeDEC(str, 1, 10);
    }

    /**
     * 验证 缆盘计数与音频文件计数 范围（1-100）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange1_100(String str) {
        return matchesRangeDEC(str, 1, 100);
    }

    /**
     * 验证 次数 范围（1-20）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange1_20(String str) {
        return matchesRangeDEC(str, 1, 20);
    }

    /**
     * 验证 <Max Retries> 范围（0-4）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_4(String str) {
        return matchesRangeDEC(str, 0, 4);
    }

    /**
     * 验证 <Max Retries> 范围（0-5）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_5(String str) {
        return matchesRangeDEC(str, 0, 5);
    }


    /**
     * 验证定时守候周期 Mode(S)/(Z) 范围（1-5）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange1_5(String str) {
        return matchesRangeDEC(str, 1, 5);
    }

    /**
     * 验证次数、厂商数 范围（0-9）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_9(String str) {
        return matchesRangeDEC(str, 0, 9);
    }


    /**
     * 验证小时 范围（0-12）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_12(String str) {
        return matchesRangeDEC(str, 0, 12);
    }

    /**
     * 验证分钟、秒 范围（0-59）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_59(String str) {
        return matchesRangeDEC(str, 0, 59);
    }

    /**
     * 验证 常规APDU模式：（0-2）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_2(String str) {
        return matchesRangeDEC(str, 0, 2);
    }

    /**
     * 验证 范围（0-31）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_31(String str) {
        return matchesRangeDEC(str, 0, 31);
    }

    /**
     * 验证 DTMF 发送次数 范围（1-30）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange1_30(String str) {
        return matchesRangeDEC(str, 1, 30);
    }

    /**
     * 验证 Backlight Time ,范围：0-86400
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_86400(String str) {
        return matchesRangeDEC(str, 0, 86400);
    }

    /**
     * 验证 范围 0-180
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_180(String str) {
        return matchesRangeDEC(str, 0, 180);
    }

    /**
     * 验证 <heartbeat> 范围 5-86400
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange5_86400(String str) {
        return matchesRangeDEC(str, 5, 86400);
    }

    /**
     * 验证 以下参数的取值范围 <Trigger Time>,<Retry times on connection failure> 范围（30-86400）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange30_86400(String str) {
        return matchesRangeDEC(str, 30, 86400);
    }

    /**
     * 验证 以下参数的取值范围 <Resend PUP Fix time>,<Resend Interval> 范围（0,5-86400）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0$5_86400(String str) {
        // 5 to 86400, plus 0 as an extra value: "0" and "5" pass, "3" fails.
        return matchesRangeDEC(str, 5, 86400, 0);
    }

    /**
     * 验证 DTMF发送时间：50-65535
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange50_65535(String str) {
        return matchesRangeDEC(str, 50, 65535);
    }

    /**
     * 验证  超时次数范围 范围（0-3）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_3(String str) {
        return matchesRangeDEC(str, 0, 3);
    }

    /**
     * 验证  自动定位：1-3
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange1_3(String str) {
        return matchesRangeDEC(str, 1, 3);
    }

    /**
     * 验证  PDP激活时延,取值范围0-400
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_400(String str) {
        return matchesRangeDEC(str, 0, 400);
    }

    /**
     * 验证  语言类型：范围（0-30）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_30(String str) {
        return matchesRangeDEC(str, 0, 30);
    }

    /**
     * 验证  拨号音检测,范围（0-19）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_19(String str) {
        return matchesRangeDEC(str, 0, 19);
    }

    /**
     * 验证范围值（0,65535）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_65535(String str) {
        return matchesRangeDEC(str, 0, 65535);
    }

    /**
     * 验证16进制表示范围值（0,FFFF）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_FFFF(String str) {
        return matchesHexIntRange(str, 0, 65535);
    }

    /**
     * 验证16进制表示范围值（0,FF）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_FF(String str) {
        // Hex digits are read in either case, so "ff" and "FF" both give 255.
        return matchesHexIntRange(str, 0, 255);
    }

    /**
     * 验证16进制表示范围值（0,F）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_F(String str) {
        return matchesHexIntRange(str, 0, 15);
    }

    /**
     * 验证16进制表示范围值（0,FFFFFFFF）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_FFFFFFFF(String str) {
        // FFFFFFFF is above Integer.MAX_VALUE, so the long parser is used here; the int path would
        // reject it.
        return matchesHexLongRange(str, 0, 4294967295L);
    }

    /**
     * 验证16进制表示范围值（0,FFFFFF）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_FFFFFF(String str) {
        return matchesHexIntRange(str, 0, 16777215);
    }

    /**
     * 验证16进制表示范围值（0,FFFFF）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_FFFFF(String str) {
        return matchesHexIntRange(str, 0, 1048575);
    }

    /**
     * 验证16进制表示范围（0,7F）
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRange0_7F(String str) {
        return matchesHexIntRange(str, 0, 127);
    }


    /**
     * 验证范围值,可支持多个不满足范围的值，如：[0, 20,22,24,26,28,30]
     * @param str 待验证值
     * @param min 范围最小值
     * @param max 范围最大值
     * @param otherValue 取值范围外可选的值
     * @return true, 匹配成功
     */
    public static boolean matchesRangeDEC(String str, int min, int max, int... otherValue) {
        // Decimal parse. A leading sign and leading zeros are allowed, so "+07" reads as 7. Spaces
        // or a decimal point make it fail.
        return matchesIntRange(str, min, max, 10, otherValue);
    }

    /**
     * Same rules as the int version, for values beyond int.
     */
    public static boolean matchesRangeLongDEC(String str, long min, long max, long... otherValue) {
        return matchesLongRange(str, min, max, 10, otherValue);
    }


    /**
     * 验证16进制表示的范围值
     * @param str 待验证值
     * @param min 范围最小值
     * @param max 范围最大值
     * @return true, 匹配成功
     */
    public static boolean matchesHexIntRange(String str, int min, int max, int... otherValue) {
        // Radix 16 with no "0x" prefix, so "0x1F" fails. Values above 7FFFFFFF overflow the int
        // parser and fail.
        return matchesIntRange(str, min, max, 16, otherValue);
    }

    /**
     * 验证16进制表示的范围值
     * @param str 待验证值
     * @param min 范围最小值
     * @param max 范围最大值
     * @return true, 匹配成功
     */
    public static boolean matchesHexLongRange(String str, long min, long max) {
        // Unlike matchesHexIntRange, no extra out-of-range values are accepted here.
        try {
            long value = Long.parseLong(str, 16);
            if (value < min || value > max) {
                return false;
            }
            return true;
        } catch (Exception e) {
            // Reached on any parse failure, including null; only empty or null counts as valid.
            if (TextUtils.isEmpty(str)) {
                return true;
            }
            return false;
        }
    }

    /**
     * 验证 RTO_AT_Cmd 参数值: （S），长度3字节
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRTO_AT_Cmd(String str) {
        return str.matches("[A-Z]{3}");
    }

    /**
     * 验证 CPS 功能配置掩码: (C) 范围0-FFFF_FFFF_FFFF_FFFF_FFFF_FFFF_FFFF_FFFF
     * @param str 待验证值
     * @return true, 匹配成功
     */
    public static boolean matchesRTOCfgMask(String str) {
        try {
            BigInteger temp = new BigInteger(str, 16);
            // The upper bound is 32 hex digits, i.e. 128 bits. A leading '-' parses but is
            // rejected by the zero check.
            if (temp.compareTo(new BigInteger("0")) < 0 || temp.compareTo(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 16)) > 0) {
                return false;
            }
        } catch (Exception e) {
            // Empty or null cannot be parsed and lands here, so it passes; other unparsable text
            // fails.
            if (TextUtils.isEmpty(str)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 验证范围值,可支持多个不满足范围的值，如：[0, 20,22,24,26,28,30]
     * @param str 待验证值
     * @param min 范围最小值
     * @param max 范围最大值
     * @param otherVal 取值范围外可选的值
     * @return true, 匹配成功
     */
    public static boolean matchesIntRange(String str, int min, int max, int radix, int... otherVal) {
        try {
            // Parse failures go to the catch: empty or null passes, and anything else falls
            // through to false.
            int i = Integer.parseInt(str, radix);
            if (i < min || i > max) {
                // An out-of-range value still passes if it equals one of otherVal. Example: min
                // 20, max 30, otherVal {0}: "0" passes and "10" fails.
                int len = otherVal.length;
                for (int n = 0; n < len; n++) {
                    if (i == otherVal[n]) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            if (TextUtils.isEmpty(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证范围值,可支持多个不满足范围的值，如：[0, 20,22,24,26,28,30]
     * @param str 待验证值
     * @param min 范围最小值
     * @param max 范围最大值
     * @param otherVal 取值范围外可选的值
     * @return true, 匹配成功
     */
    public static boolean matchesLongRange(String str, long min, long max, int radix, long... otherVal) {
        try {
            long i = Long.parseLong(str, radix);
            if (i < min || i > max) {
                int len = otherVal.length;
                for (int n = 0; n < len; n++) {
                    if (i == otherVal[n]) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            if (TextUtils.isEmpty(str)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 验证双精度范围值,可支持多个不满足范围的值，如：[0.0, 20,22,24,26,28,30]
     * @param str 待验证值
     * @param min 范围最小值
     * @param max 范围最大值
     * @param otherVal 取值范围外可选的值
     * @return true, 匹配成功
     */
    public static boolean matchesDoubleRange(String str, double min, double max, double... otherVal) {
        // Empty or null passes; other unparsable text fails.
        try {
            double i = Double.parseDouble(str);
            if (i < min || i > max) {
                int len = otherVal.length;
                for (int n = 0; n < len; n++) {
                    if (i == otherVal[n]) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            if (TextUtils.isEmpty(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证 数组 是否在规定数值范围内
     * @param arr 待验证值
     */
    public static boolean matcherArr(List<Integer> arr, String str) {
        try {
            // Decimal only. Empty or null passes whatever the list holds.
            return arr.contains(Integer.parseInt(str));
        } catch (NumberFormatException e) {
            if (TextUtils.isEmpty(str)) {
                return true;
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 验证 数组 是否含有当前字符串长度
     * @param arr 待验证值
     */
    public static boolean matcherArrLength(List<Integer> arr, String str) {
        try {
            // Checks the length, not the value. "" passes only if arr holds 0, and null throws
            // inside the try and returns false.
            return arr.contains(str.length());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static class Length{
        /**
         * maxLength counts the whole string, including sign and dot. Example: ("12.345", 2, 6)
         * passes the length check but fails because "345" has 3 decimals. value must not be null,
         * since this check runs before the try.
         */
        public static boolean checkDecimal(String value,int decimal,int maxLength){
            if (value.length()>maxLength){
                return false;
            }
            try {
                // A value with no dot, or with a trailing dot such as "5.", splits into one part
                // and passes.
                String[] split = value.split("\\.");
                if (split.length == 2){
                    return split[1].length() <= decimal;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }


    }
}

package com.ralravex.dashcam.common.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * description: 数字工具类
 */
public final class NumberUtils {

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own instance, created from the
     * default locale on first use by that thread.
     */
    private static final ThreadLocal<DecimalFormat> DF_THREAD_LOCAL = new ThreadLocal<DecimalFormat>(){
        @Override
        protected DecimalFormat initialValue() {
            // The cast relies on the default-locale NumberFormat being a DecimalFormat.
            return (DecimalFormat) NumberFormat.getInstance();
        }
    };

    /**
     * 获取当前线程的DecimalFormat实例，每次格式化都会重新设置其配置
     * @return DecimalFormat实例
     */
    public static DecimalFormat getSafeDecimalFormat(){
        return DF_THREAD_LOCAL.get();
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private NumberUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 格式化数字
     *
     * @param f         数值
     * @param digits    小数位数
     * @return {@link String}
     */
    public static String format(float f, int digits) {
        return format(f, false, 1, digits, true);
    }

    /**
     * 格式化数字
     *
     * @param f                 数值
     * @param digits            小数位数
     * @param isBankersRounding 是否四舍五入
     * @return {@link String}
     */
    public static String format(float f, int digits, boolean isBankersRounding) {
        return format(f, false, 1, digits, isBankersRounding);
    }

    public static String format(float f, int minIntegerDigits, int digits, boolean isBankersRounding) {
        return format(f, false, minIntegerDigits, digits, isBankersRounding);
    }

    /**
     * 格式化数字
     *
     * @param grouping  是否分组
     * @param f         数值
     * @param digits    小数位数
     * @return {@link String}
     */
    public static String format(float f, boolean grouping, int digits) {
        return format(f, grouping, 1, digits, true);
    }

    /**
     * 格式化数字
     *
     * @param grouping          是否分组
     * @param f                 数值
     * @param digits            小数位数
     * @param isBankersRounding 是否四舍五入
     * @return {@link String}
     */
    public static String format(float f, boolean grouping, int digits, boolean isBankersRounding) {
        return format(f, grouping, 1, digits, isBankersRounding);
    }

    /**
     * 格式化数字
     *
     * @param grouping             是否分组
     * @param f                    数值
     * @param minIntegerDigits     整数位数
     * @param maxIntegerDigits     小数位数
     * @param isBankersRounding    是否四舍五入
     * @return {@link String}
     */
    public static String format(float f, boolean grouping, int minIntegerDigits, int maxIntegerDigits, boolean isBankersRounding) {
        return format(float2Double(f), grouping, minIntegerDigits, maxIntegerDigits, isBankersRounding);
    }

    /**
     * 格式化数字
     *
     * @param d         数值
     * @param digits    小数位数
     * @return {@link String}
     */
    public static String format(double d, int digits) {
        return format(d, false, 1, digits, true);
    }

    /**
     * 格式化数字
     *
     * @param d                 数值
     * @param digits            小数位数
     * @param isBankersRounding 是否四舍五入
     * @return {@link String}
     */
    public static String format(double d, int digits, boolean isBankersRounding) {
        return format(d, false, 1, digits, isBankersRounding);
    }

    /**
     * 格式化数字
     *
     * @param d                 数值
     * @param minIntegerDigits  整数位数
     * @param maxIntegerDigits  小数位数
     * @param isBankersRounding 是否四舍五入
     * @return {@link String}
     */
    public static String format(double d, int minIntegerDigits, int maxIntegerDigits, boolean isBankersRounding) {
        return format(d, false, minIntegerDigits, maxIntegerDigits, isBankersRounding);
    }

    /**
     * 格式化数字
     *
     * @param d            数值
     * @param grouping     是否分组
     * @param maxDigitNums 小数位数
     * @return {@link String}
     */
    public static String format(double d, boolean grouping, int maxDigitNums) {
        return format(d, grouping, 1, maxDigitNums, true);
    }

    /**
     * 格式化数字
     *
     * @param d                 数值
     * @param grouping          是否分组
     * @param maxDigitNums      小数位数
     * @param isBankersRounding 是否四舍五入
     * @return {@link String}
     */
    public static String format(double d, boolean grouping, int maxDigitNums, boolean isBankersRounding) {
        return format(d, grouping, 1, maxDigitNums, isBankersRounding);
    }

    /**
     * 格式化数字
     *
     * @param grouping          是否分组
     * @param d                 数值
     * @param minIntegerDigits  整数位数
     * @param maxIntegerDigits  小数位数
     * @param isBankersRounding 是否四舍五入
     * @return {@link String}
     */
    public static String format(double d, boolean grouping, int minIntegerDigits, int maxIntegerDigits, boolean isBankersRounding) {
        // The instance is shared by every call on this thread and keeps earlier settings, so each
        // option below must be set again on every call.
        DecimalFormat decimalFormat = getSafeDecimalFormat();
        decimalFormat.setGroupingUsed(grouping);
        // true selects HALF_UP and false selects DOWN, which truncates: 1.29 with 1 digit gives
        // "1.3" or "1.2".
        decimalFormat.setRoundingMode(isBankersRounding ? RoundingMode.HALF_UP : RoundingMode.DOWN);
        decimalFormat.setMinimumIntegerDigits(minIntegerDigits);
        // Setting the minimum and maximum fraction digits to the same value pads zeros, so 2 with
        // 2 digits gives "2.00".
        decimalFormat.setMinimumFractionDigits(maxIntegerDigits);
        decimalFormat.setMaximumFractionDigits(maxIntegerDigits);
        return decimalFormat.format(d);
    }

    /**
     * Float转Double
     * 避免java float和double的二进制精度问题
     * @param f float值
     * @return double
     */
    public static double float2Double(float f) {
        // String.valueOf gives the shortest decimal text for the float, so 0.1f becomes 0.1
        // instead of the widened 0.10000000149011612.
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(f));
        return bigDecimal.doubleValue();
    }

    /**
     * long数字转十六进制
     *
     * @param num 要转换为十六进制的数
     * @param length 要转换的数的长度
     * @return 十六进制字符串
     */
    public static String toHexString(long num, int length){
        String hexString = Long.toHexString(num);
        // A negative long always yields 16 two's-complement digits; only the lowest length digits
        // are kept, so -1 with length 4 gives "FFFF".
        if (num < 0 && hexString.length() > length) {
            String substring = hexString.substring(hexString.length() - length);
            return substring.toUpperCase();
        }

        // Positive values longer than length are returned in full, never cut.
        if (hexString.length() >= length) {
            return hexString.toUpperCase();
        }
        // Shorter values are left-padded with zeros, so 255 with length 4 gives "00FF".
        for (int i = 0, size = length - hexString.length(); i < size;i++){
            hexString = "0" + hexString;
        }
        return hexString.toUpperCase();
    }

    /**
     * 16进制字符串转2进制字符串
     * @param hexString 16进制字符串
     * @return 2进制字符串
     */
    public static String hexStrToBinaryStr(String hexString, int bitLen) {

        String binaryString = "";
        try {
            // Long.parseLong fails above the signed 63-bit range, for example on
            // "FFFFFFFFFFFFFFFF", so BigInteger takes over for such input.
            binaryString = Long.toBinaryString(Long.parseLong(hexString, 16));
        } catch (Exception e) {
            try {
                BigInteger bi = new BigInteger(hexString, 16);
                binaryString = bi.toString(2);//2的意思是获得二进制数值的字符表达形式
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        // If neither parse succeeds, the string is still empty and the result is bitLen zeros; "A"
        // with 8 gives "00001010".
        return strWithPrefixZero(binaryString, bitLen);
    }

    public static String strWithPrefixZero(String srcStr, int bitLen) {
        String binaryStr = srcStr;
        if (binaryStr == null) {
            binaryStr = "";
        }
        // null counts as empty; input already at least bitLen long comes back unchanged.
        for (int i = 0, size = bitLen - binaryStr.length(); i < size;i++){
            binaryStr = "0" + binaryStr;
        }
        return binaryStr;
    }

    public static String strWithSuffixZero(String srcStr, int bitLen) {
        String binaryStr = srcStr;
        if (binaryStr == null) {
            binaryStr = "";
        }
        for (int i = 0, size = bitLen - binaryStr.length(); i < size;i++){
            binaryStr += "0";
        }
        return binaryStr;
    }

    // 将doubles类型 进行四舍五入转换成string
    public static String doubleToStr(double doubles, int decimals){
        // The default locale may use a comma as decimal separator; %f rounds half up.
        return String.format(Locale.getDefault(), "%." + decimals + "f",doubles);
    }
    // 将doubles类型 进行四舍五入转换成 小数点1位的string
    public static String doubleToStr_1(double value){
        return String.format(Locale.getDefault(), "%.1f", value);
    }
    // 将doubles类型 进行四舍五入转换成 小数点2位的string
    public static String doubleToStr_2(double value){
        return String.format(Locale.getDefault(), "%.2f", value);
    }
    // 将doubles类型 进行四舍五入转换成 小数点6位的string
    public static String doubleToStr_6(String str){
        // Unparseable or null text formats as 0.000000.
        return String.format(Locale.getDefault(), "%.6f", parseDouble(str));
    }

    public static String doubleToStr_6(double dou){
        return String.format(Locale.getDefault(), "%.6f", dou);
    }
    
    public static double parseDouble(String str){
        // A failed parse returns 0, the same as a parsed "0".
        double dou = 0;
        try {
            dou = Double.parseDouble(str);
        } catch (Exception e) {
            handleParseNumberException(str, e);
        }
        return dou;
    }
    
    public static Float parseFloat(String str){
        // A failed parse returns null, so callers must check before unboxing.
        Float dou = null;
        try {
            dou = Float.parseFloat(str);
        } catch (Exception e) {
            handleParseNumberException(str, e);
        }
        return dou;
    }

    public static byte parseByte(String rawDate){
        return parseByte(rawDate, 10, (byte) 0);
    }

    public static byte parseByte(String rawDate, int radix){
        return parseByte(rawDate, radix, (byte) 0);
    }
    
    public static byte parseByte(String rawDate, int radix, byte defaultValue){
        byte resultValue = defaultValue;
        try {
            // Values outside the byte range, such as "200", throw and fall back to defaultValue.
            resultValue = Byte.parseByte(rawDate, radix);
        } catch (Exception e) {
            handleParseNumberException(rawDate, e);
        }
        return resultValue;
    }

    public static short parseShort(String rawDate){
        return parseShort(rawDate, 10, (short) 0);
    }

    public static short parseShort(String rawDate, int radix){
        return parseShort(rawDate, radix, (short) 0);
    }
    
    public static short parseShort(String rawDate, int radix, short defaultValue){
        short resultValue = defaultValue;
        try {
            resultValue = Short.parseShort(rawDate, radix);
        } catch (Exception e) {
            handleParseNumberException(rawDate, e);
        }
        return resultValue;
    }

    public static int parseInt(String rawDate){
        return parseInt(rawDate, 10, 0);
    }

    public static int parseInt(String rawDate, int radix){
        return parseInt(rawDate, radix, 0);
    }

    public static int parseInt(String rawDate, int radix, int defaultValue){
        return parseInt(rawDate, radix, defaultValue, true);
    }
    
    public static int parseInt(String rawDate, int radix, int defaultValue, boolean printLog){
        int resultValue = defaultValue;
        try {
            resultValue = Integer.parseInt(rawDate, radix);
        } catch (Exception e) {
            handleParseNumberException(rawDate, e, printLog);
        }
        return resultValue;
    }
    
    public static int parseIntByLittleEndian(byte[] data){
        // null returns Integer.MIN_VALUE, while an empty array returns 0.
        int resultValue = Integer.MIN_VALUE;
        if (data != null) {
            resultValue = 0;
            for (int i = 0,maxBits = data.length; i < maxBits; i++) {
                // The mask stops sign extension of negative bytes; {0x34, 0x12} gives 0x1234.
                // Shift distances wrap modulo 32, so a fifth byte lands on the lowest byte again.
                resultValue |= (data[i] & 0xFF) << (i * 8);
            }
        }
        return resultValue;
    }
    
    
    public static long parseLong(String rawDate){
        return parseLong(rawDate, 10, 0);
    }

    public static long parseLong(String rawDate, int radix){
        return parseLong(rawDate, radix, 0);
    }
    
    public static long parseLong(String rawDate, int radix, int defaultValue){
        long resultValue = defaultValue;
        try {
            resultValue = Long.parseLong(rawDate, radix);
        } catch (Exception e) {
            handleParseNumberException(rawDate, e);
        }
        return resultValue;
    }
    
    private static void handleParseNumberException(String rawDate, Exception e){
        handleParseNumberException(rawDate, e, true);
    }
    
    private static void handleParseNumberException(String rawDate, Exception e, boolean printLog){
        // Null or empty input, or printLog set to false, fails without any log entry.
        if (!printLog || TextUtils.isEmpty(rawDate)) {
            return;
        }
        LoggerUtil.e("F0", "NumberUtils", LoggerUtil.getStackTraceString(e) + "\n" + Utils.getStackTrace());
    }

    /**
     * 将double值按照规定的位数四舍五入保留 (简单的调用BigDencimal类方法即可)
     *
     * @param d     待处理的double值
     * @param scale 保留小数点位数
     * @return 处理后的double值
     */
    public static double round(double d, int scale) {
        // Going through Double.toString keeps the printed digits: 2.675 with scale 2 gives 2.68,
        // while the exact binary value would round to 2.67.
        return new BigDecimal(Double.valueOf(d).toString()).setScale(scale,
                BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 获取整型的高8位
     * @param source 源int值
     * @return 高八位
     */
    public static byte getHigh(int source){
        // This is bits 8 to 15, so 0x12345678 gives 0x56.
        return getByte(source, 1);
    }

    /**
     * 获取整型的低8位
     * @param source 源int值
     * @return 低八位
     */
    public static byte getLow(int source){
        return getByte(source, 0);
    }

    /**
     * 将字符型数字转一整型
     * @param c 字符型数字
     * @return int值
     */
    public static int charNumToIntNum(char c){
        // Only '0' to '9' map to 0 to 9; 'A' gives 17.
        return c - '0';
    }

    /**
     * 从指定的偏移位置获取字节
     * @param source int值
     * @param toRight 向右偏移的字节
     * @return 字节
     */
    public static byte getByte(int source, int toRight){
        // The cast keeps only the low 8 bits after the shift.
        return (byte) (source >> (toRight * 8));
    }
    
}

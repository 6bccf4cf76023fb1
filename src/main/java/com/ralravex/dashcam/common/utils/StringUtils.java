package com.ralravex.dashcam.common.utils;

/**
 * String helpers: isEmpty hands on to utilcodex, the others to commons-lang3.
 */
public final class StringUtils {

    private StringUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static boolean isEmpty(final CharSequence s) {
        return com.blankj.utilcode.util.StringUtils.isEmpty(s);
    }

    public static boolean contains(final CharSequence seq, final CharSequence searchSeq) {
        return org.apache.commons.lang3.StringUtils.contains(seq, searchSeq);
    }

    public static boolean isNumeric(final CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNumeric(cs);
    }

    /**
     * Joins the elements with no separator; a null element counts as empty.
     */
    public static String join(final Object[] array) {
        return org.apache.commons.lang3.StringUtils.join(array);
    }

    public static String left(final String str, final int len) {
        return org.apache.commons.lang3.StringUtils.left(str, len);
    }

    public static String rightPad(final String str, final int size, final char padChar) {
        return org.apache.commons.lang3.StringUtils.rightPad(str, size, padChar);
    }
}

package com.ralravex.dashcam.common.utils;

import java.util.regex.Pattern;

/**
 * Number checks on protocol fields.
 */
public final class RegexUtils {

    private static final Pattern NUMERIC = Pattern.compile("^[0-9]+$");

    private RegexUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Digits only, at least one.
     */
    public static boolean isNumeric(final String input) {
        return input != null && NUMERIC.matcher(input).matches();
    }

    /**
     * Whether input is a whole number of digits within [min, max], e.g. "36000" in 0..36000.
     */
    public static boolean checkNumInRange(final String input, final long min, final long max) {
        if (!isNumeric(input)) {
            return false;
        }
        try {
            final long value = Long.parseLong(input);
            return value >= min && value <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

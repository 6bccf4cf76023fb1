package com.ralravex.dashcam.common.utils;

import java.util.Collection;

/**
 * Collection helpers; hands on to utilcodex.
 */
public final class CollectionUtils {

    private CollectionUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static boolean isEmpty(final Collection<?> collection) {
        return com.blankj.utilcode.util.CollectionUtils.isEmpty(collection);
    }

    /**
     * True when both hold the same elements with the same counts, in any order.
     */
    public static boolean isEqualCollection(final Collection<?> a, final Collection<?> b) {
        return com.blankj.utilcode.util.CollectionUtils.isEqualCollection(a, b);
    }
}

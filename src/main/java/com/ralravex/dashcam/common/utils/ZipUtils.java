package com.ralravex.dashcam.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Zip helpers; hands on to utilcodex.
 */
public final class ZipUtils {

    private ZipUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Zips the files and folders (recursively) into zipFile.
     */
    public static boolean zipFiles(final Collection<File> srcFiles, final File zipFile) throws IOException {
        return com.blankj.utilcode.util.ZipUtils.zipFiles(srcFiles, zipFile);
    }
}

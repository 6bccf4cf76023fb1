/*
 * Validates activation and license arguments: each method returns -2 as soon as an input is null,
 * empty or too long, and 0 otherwise, with no other effect. The limits come from the shared
 * constants, and isEmpty backs the null-or-empty checks.
 */
package com.arcsoft.visdrive.sdk.api;

import com.arcsoft.visdrive.sdk.model.common.ArcActiveEnvParam;
import com.arcsoft.visdrive.sdk.model.common.ArcActiveFileInfo;
import com.arcsoft.visdrive.sdk.model.common.ArcImportLicenseInfo;
import com.arcsoft.visdrive.sdk.model.common.ArcLicenseFileInfo;

/**
 * ArcVisDriveActive 接口默认空实现
 */

public class ArcVisDriveActiveImpl {
    public static final int ACTIVATE_ONLINE_INFO_LENGTH_MAX = 100;
    public static final int MOD_TYPE_ARRAY_MAX = 10;
    public static final int LICENSE_FILE_INFO_SIZE_MAX = 2 * 1024;
    public static final int LICENSE_FILE_PATH_LENGTH_MAX = 256;

    /**
     * Both strings are capped at 100 characters and storagePath at 256 inclusive, so a
     * 256-character storage path passes here though importLicenseFile would reject it.
     */
    public static int activate(String onlineInfo, String extraInfo, ArcActiveEnvParam arcActiveEnvParam) {
        if (onlineInfo == null
                || extraInfo == null
                || arcActiveEnvParam == null
                || onlineInfo.length() > ACTIVATE_ONLINE_INFO_LENGTH_MAX
                || extraInfo.length() > ACTIVATE_ONLINE_INFO_LENGTH_MAX
                || arcActiveEnvParam.storagePath == null
                || arcActiveEnvParam.storagePath.length() > LICENSE_FILE_PATH_LENGTH_MAX
        ) {
            return -2;
        }

        // IMEI is optional: null passes, and only a present value longer than 40 characters fails.
        if (arcActiveEnvParam.IMEI != null && arcActiveEnvParam.IMEI.length() > 40) {
            return -2;
        }

        return 0;
    }

    public static int importLicenseInfo(ArcImportLicenseInfo arcImportLicenseInfo) {
        if (arcImportLicenseInfo == null) {
            return -2;
        }

        String licenseInfo = arcImportLicenseInfo.licenseInfo;

        if (isEmpty(licenseInfo)) {
            return -2;
        }

        // The limit is 2048 characters (2 * 1024); a 2049-character license string returns -2.
        if (licenseInfo.length() > LICENSE_FILE_INFO_SIZE_MAX) {
            return -2;
        }
        return 0;
    }

    public static int importLicenseFile(String path) {
        if (isEmpty(path)) {
            return -2;
        }

        // Because the test is >=, 255 is the longest accepted path; a 256-character path returns
        // -2.
        if (path.length() >= LICENSE_FILE_PATH_LENGTH_MAX) {
            return -2;
        }
        return 0;
    }

    /**
     * Same path rules as importLicenseFile: the path must be non-empty and shorter than 256
     * characters.
     */
    public static int getActivateFileInfo(String path, ArcActiveFileInfo arcActiveFileInfo) {
        if (isEmpty(path)) {
            return -2;
        }

        if (path.length() >= LICENSE_FILE_PATH_LENGTH_MAX) {
            return -2;
        }
        return 0;
    }

    public static int getLicenseFileInfo(String path, ArcLicenseFileInfo arcLicenseFileInfo) {
        if (isEmpty(path)) {
            return -2;
        }

        if (path.length() >= LICENSE_FILE_PATH_LENGTH_MAX) {
            return -2;
        }
        return 0;
    }

    /**
     * Used for both path and license text, so an empty string fails the same way as null.
     */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}

/*
 * Remembers files that have already been used for an upgrade, per upgrade type, so the same file
 * can be recognized and skipped later. A file's identity is its length and last-modified time
 * joined by commas. It is saved together with the type in a string set in DefMMKV, under one key
 * per type.
 */
package com.ralravex.dashcam.device.executetask.utils.update;

import com.ralravex.dashcam.common.utils.CollectionUtils;
import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.common.data.DefMMKV;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class UpgradeUtils {

    private static final String TAG = "UpgradeUtils";
    private static final String KEY_FILE_MD5_FROM_INSERT_TF_CARD = "KEY_FILE_MD5_FROM_INSERT_TF_CARD_SET";

    public static void saveFileMd5(String uniqueInfo, int upgradeType) {
        Set<String> set = DefMMKV.instance().getSet(getKey(upgradeType));
        if (set == null) {
            set = new HashSet<String>();
        }

        // An entry is identity plus type, for example "2048,123456,3"; adding the same entry again
        // leaves the set unchanged.
        set.add(uniqueInfo + "," + upgradeType);

        LoggerUtil.w("05", TAG, "set=" + set);

        DefMMKV.instance().saveSet(getKey(upgradeType), set);
    }

    private static String getKey(int upgradeType) {
        // For example, type 3 gives "KEY_FILE_MD5_FROM_INSERT_TF_CARD_SET,3", so each type keeps
        // its own set.
        return KEY_FILE_MD5_FROM_INSERT_TF_CARD + "," + upgradeType;
    }

    public static boolean isIgnoreUpgradeFile(String absPath, int type) {
        Set<String> set = DefMMKV.instance().getSet(getKey(type));
        LoggerUtil.w("05", TAG, "last unique info=" + set);
        // With no stored set, this returns false without looking at the file.
        if (CollectionUtils.isEmpty(set)) {
            return false;
        }

        // A missing file gives null, making the key "null,<type>".
        String uniqueInfo = getFileUniqueInfo(absPath);
        LoggerUtil.w("05", TAG, "file unique info=" + uniqueInfo);
        String key = uniqueInfo + "," + type;
        for (String next : set) {
            if (next.equals(key)) {
                return true;
            }
        }

        return false;
    }

    public static String getFileUniqueInfo(String absPath) {
        File file = new File(absPath);
        if (!file.exists()) {
            return null;
        }

        // Rewriting or touching the file changes its length or time, so it is no longer
        // recognized.
        return file.length() + "," + file.lastModified();
    }
}

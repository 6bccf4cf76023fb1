/*
 * Lists the short names of command classes found in the app's own dex file. It keeps entries whose
 * full name contains a package string, whose simple name starts with a prefix, and whose remainder
 * after removing that prefix matches a regex. With equalsVersion set, classes carrying a
 * CommandVersion annotation above VersionInfoManager.ProProtocol.VERSION are left out. Each result
 * list is cached under the package string through a WeakReference, so the garbage collector can
 * drop it and it is rebuilt on the next call.
 */
package com.ralravex.dashcam.device.executetask.utils;

import android.content.Context;
import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.CommandVersion;
import com.ralravex.dashcam.device.executetask.utils.trackair.VersionInfoManager;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.WeakHashMap;

public class PackageClassUtils {

    /**
     * Both keys and values are weak; a cached list lives only while some caller still holds it.
     */
    private static final WeakHashMap<String, WeakReference<List<String>>> hashMap = new WeakHashMap<>();

    /**
     * The cache key is searchPackageName alone, so makePrefix, keyRegex and equalsVersion are not
     * part of it.
     */
    public static List<String> getClassName(Context context, String searchPackageName, String makePrefix, String keyRegex, boolean equalsVersion) {
        WeakReference<List<String>> weakReference = hashMap.get(searchPackageName);
        if (weakReference != null) {
            List<String> returnClassNames = weakReference.get();
            if (returnClassNames != null) {
                return returnClassNames;
            }
        }
        List<String> classNames = new ArrayList<>();

        String packageCodePath = context.getPackageCodePath();
        DexFile df = null;
        try {
            df = new DexFile(packageCodePath);//通过DexFile查找当前的APK中可执行文件
            Enumeration<String> enumeration = df.entries();//获取df中的元素  这里包含了所有可执行的类名 该类名包含了包名+类名的方式
            while (enumeration.hasMoreElements()) {//遍历
                String className = enumeration.nextElement();
                // Uses contains rather than a prefix test, so any name holding the string anywhere
                // matches, subpackages included.
                if (className.contains(searchPackageName)) {//判断是否是指定包名下的
                    String cmdClassName = className.substring(className.lastIndexOf(".") + 1);//获取类名
                    if (cmdClassName.startsWith(makePrefix)) {
                        // replace removes every occurrence, not just the leading one; for example,
                        // "CmdGetInfo" with prefix "Cmd" becomes "GetInfo", which is then tested
                        // against keyRegex.
                        cmdClassName = cmdClassName.replace(makePrefix, "");//去除无用字符
                        if (cmdClassName.matches(keyRegex)) {
                            if (equalsVersion) {
                                long start = SystemClock.elapsedRealtime();
                                try {
                                    Class<?> clz = Class.forName(className);
                                    CommandVersion commandVersion = clz.getAnnotation(CommandVersion.class);
                                    if (commandVersion != null) {
                                        // skip commands that require a newer version than 8
                                        if (VersionInfoManager.ProProtocol.VERSION < commandVersion.version()) {
                                            continue;
                                        }
                                    }
                                } catch (Exception e) {
                                    // If loading the class or reading its annotation fails, the
                                    // error is logged and the class is still added.
                                    LoggerUtil.e("06", PackageClassUtils.class.getSimpleName(),
                                            "getClassName error=" + LoggerUtil.getStackTraceString(e));
                                }
                            }
                            classNames.add(cmdClassName);
                        }
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (df != null) {
                try {
                    df.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A list left partial by an IOException is cached and returned like any other.
        hashMap.put(searchPackageName, new WeakReference<>(classNames));
        return classNames;
    }


}

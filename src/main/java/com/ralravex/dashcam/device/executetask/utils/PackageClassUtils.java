package com.ralravex.dashcam.device.executetask.utils;

import android.content.Context;
import android.os.SystemClock;

import com.ralravex.dashcam.common.utils.LoggerUtil;
import com.ralravex.dashcam.device.executetask.trackairpro.CommandVersion;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists command class names found in the app's own dex file, cached per package name.
 */
public class PackageClassUtils {

    private static final WeakHashMap<String, WeakReference<List<String>>> hashMap = new WeakHashMap<>();

    public static List<String> getClassName(Context context, String searchPackageName, String makePrefix, String keyRegex, boolean equalsVersion) {
        // The cache is keyed only by searchPackageName. A hit ignores makePrefix, keyRegex and
        // equalsVersion, so the first call's filters decide the result. Entries can be collected
        // at any time, which forces a rescan.
        WeakReference<List<String>> weakReference = hashMap.get(searchPackageName);
        if (weakReference != null) {
            List<String> returnClassNames = weakReference.get();
            if (returnClassNames != null) {
                return returnClassNames;
            }
        }
        List<String> classNames = new ArrayList<>();

        String packageCodePath = context.getPackageCodePath();
        try {
            Enumeration<String> enumeration;
            try {
                DexFile df = new DexFile(packageCodePath);//通过DexFile查找当前的APK中可执行文件
                //获取df中的元素  这里包含了所有可执行的类名 该类名包含了包名+类名的方式
                enumeration = Collections.enumeration(Collections.list(df.entries()));
            } catch (IOException | LinkageError | RuntimeException e) {
                // No dex file to read (the app runs from class files): list the classes where the
                // package was loaded from.
                enumeration = Collections.enumeration(listClassNames(searchPackageName));
            }
            while (enumeration.hasMoreElements()) {//遍历
                String className = enumeration.nextElement();
                // contains() matches the package text anywhere in the full name, so sub-packages
                // match too.
                if (className.contains(searchPackageName)) {//判断是否是指定包名下的
                    String cmdClassName = className.substring(className.lastIndexOf(".") + 1);//获取类名
                    if (cmdClassName.startsWith(makePrefix)) {
                        // replace removes every occurrence of makePrefix, not only the leading
                        // one. For example, prefix "Cmd" on "CmdABC" leaves "ABC".
                        cmdClassName = cmdClassName.replace(makePrefix, "");//去除无用字符
                        if (cmdClassName.matches(keyRegex)) {
                            // Only when equalsVersion is set are classes annotated with a version
                            // above 8 dropped. A class that fails to load is logged and still
                            // kept.
                            if (equalsVersion) {
                                long start = SystemClock.elapsedRealtime();
                                try {
                                    Class<?> clz = Class.forName(className);
                                    CommandVersion commandVersion = clz.getAnnotation(CommandVersion.class);
                                    if (commandVersion != null) {
                                        // skip commands that require a newer version than 8
                                        if (8 < commandVersion.version()) {
                                            continue;
                                        }
                                    }
                                } catch (Exception e) {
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
        }
        // The list is cached even if the dex read failed, so an empty or partial result is served
        // until the reference is collected.
        hashMap.put(searchPackageName, new WeakReference<>(classNames));
        return classNames;
    }

    /**
     * Class names (with dots) under the package, from the class folder or jar the package is loaded
     * from.
     */
    private static List<String> listClassNames(String packageName) throws IOException {
        List<String> names = new ArrayList<>();
        String packagePath = packageName.replace('.', '/');
        URL url = PackageClassUtils.class.getClassLoader().getResource(packagePath);
        if (url == null) {
            throw new IOException("no classes for " + packageName);
        }
        if ("file".equals(url.getProtocol())) {
            try {
                addClassNames(new File(url.toURI()), packageName, names);
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        } else {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(packagePath + "/") && name.endsWith(".class")) {
                        names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
            }
        }
        return names;
    }

    private static void addClassNames(File dir, String packageName, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addClassNames(file, packageName + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                names.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }


}

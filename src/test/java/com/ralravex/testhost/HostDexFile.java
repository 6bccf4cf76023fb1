/*
 * Stands in for DexFile on the host by listing class names taken from the class folder that holds
 * RecorderApplication's class file. entries() finds that folder through the class loader, then
 * addClassNames walks it and turns each .class file into a dotted class name.
 */
package com.ralravex.testhost;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The app's dex file on the host, where the app runs from class files: its entries are the classes of the
 * class folder that holds the app (the one with RecorderApplication).
 */
@Implements(DexFile.class)
public class HostDexFile extends ShadowDexFile {
    /**
     * Ignores the file name: entries() finds its classes through the class loader instead.
     */
    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        // The resource path ends with this relative path, so cutting it off leaves the folder
        // root, e.g. /x/classes/com/ralravex/dashcam/device/RecorderApplication.class gives
        // /x/classes/.
        String app = "com/ralravex/dashcam/device/RecorderApplication.class";
        URL url = HostDexFile.class.getClassLoader().getResource(app);
        File root = new File(url.toURI().getPath().substring(0, url.toURI().getPath().length() - app.length()));
        List<String> names = new ArrayList<>();
        addClassNames(root, "", names);
        return Collections.enumeration(names);
    }

    /**
     * Recursive: each directory adds its name and a dot to the prefix, so com/a/B.class becomes
     * com.a.B and a nested class keeps its $ name. A directory that listFiles can't read gives
     * null and is skipped.
     */
    private static void addClassNames(File dir, String packagePrefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                addClassNames(file, packagePrefix + name + ".", names);
            } else if (name.endsWith(".class")) {
                names.add(packagePrefix + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}

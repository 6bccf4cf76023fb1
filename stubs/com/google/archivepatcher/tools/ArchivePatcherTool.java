// Stand-in for com.google.archivepatcher.tools.ArchivePatcherTool, which no registry here serves:
// builds the new file from the old one and a delta patch, handing the work on to jbsdiff (a
// bsdiff patch, as the delta step of archive-patcher is), and writes it to newFilePath.
package com.google.archivepatcher.tools;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class ArchivePatcherTool {

    /**
     * @return true once the new file is written; a patch that is not a delta of oldFilePath throws
     */
    public static boolean apply(String oldFilePath, String patchFilePath, String newFilePath) throws Exception {
        byte[] oldBytes = Files.readAllBytes(new File(oldFilePath).toPath());
        byte[] patchBytes = Files.readAllBytes(new File(patchFilePath).toPath());
        File newFile = new File(newFilePath);
        File parent = newFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(newFile)) {
            Patch.patch(oldBytes, patchBytes, out);
        }
        return true;
    }
}

/*
 * Gives the absolute paths of the app's cache and files directories, and totals file sizes in a
 * directory tree. The size is found by recursing into every subdirectory and adding each file's
 * length in bytes.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import java.io.File;

public class PSCFileUtil {
    public static String getCacheDirPath() {
        return PSCActivityUtil.getGlobalContext().getCacheDir().getAbsolutePath();
    }

    public static String getFilesDirPath() {
        return PSCActivityUtil.getGlobalContext().getFilesDir().getAbsolutePath();
    }

    public static long getFolderSize(File f) {
        long size = 0;
        File[] files = f.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            } else {
                size += PSCFileUtil.getFolderSize(file);
            }
        }
        return size;
    }
}

/*
 * Stores downloaded assets as files in a private directory inside the app's internal files
 * directory. The file name is the MD5 hash of the asset's path or URL, and files are spread over
 * two directory levels. init must run first because it creates the Storage instance every other
 * method uses. The native* methods skip the hashing and work on whatever path they are given.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.snatik.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class PSCAssetsUtil {
    private static final String ASSETS_DIRECTORY_NAME = "_com.ixvazo.pandasuitesdk.psc_assets";
    /**
     * Null until init; every other method dereferences it.
     */
    private static Storage storage;

    private static String getAssetsDirectoryPath() {
        return storage.getInternalFilesDirectory() + File.separator + ASSETS_DIRECTORY_NAME;
    }

    /**
     * Empties the assets directory but keeps the directory itself. Failures are logged, not
     * thrown.
     */
    public static void clear() {
        try {
            File dir = new File(getAssetsDirectoryPath());
            FileUtils.cleanDirectory(dir);
        } catch (Throwable e) {
            PSCDebug.log().e(e);
        }
    }

    /**
     * The path is hashed first, so pass the same key that was used with store.
     */
    public static void delete(String path) {
        String filepath = getPathFromFileName(path);
        storage.deleteFile(filepath);
        PSCDebug.log().v("Deleted: %s\nto: %s", path, filepath);
    }

    public static File getFile(String path) {
        return storage.getFile(getPathFromFileName(path));
    }

    public static String getFilePath(String path) {
        return getPathFromFileName(path);
    }

    /**
     * Builds the path from the last three characters of the hash. For a hash ending in "a3f", the
     * file goes to <assets>/f/a3/<hash>. The directories are created as a side effect, so even
     * getFile and delete create them.
     */
    public static String getPathFromFileName(String path) {
        String filename = PSCCryptoUtil.getMD5Hash(path);

        String firstLevel = filename.substring(filename.length() - 1, filename.length());
        String secondLevel = filename.substring(filename.length() - 3, filename.length() - 1);

        String subpath = getAssetsDirectoryPath() + File.separator + firstLevel + File.separator + secondLevel;
        if (!storage.isDirectoryExists(subpath)) { storage.createDirectory(subpath); }

        return subpath + File.separator + filename;
    }

    /**
     * Creates the Storage only once; repeat calls just make sure the root directory exists.
     */
    public static void init() {
        Context context = PSCActivityUtil.getGlobalContext();

        if (storage == null) { storage = new Storage(context); }
        if(!storage.isDirectoryExists(getAssetsDirectoryPath())) { storage.createDirectory(getAssetsDirectoryPath()); }
    }

    public static void nativeDelete(String path) {
        storage.deleteFile(path);
    }

    public static File nativeGetFile(String path) {
        return storage.getFile(path);
    }

    public static void nativeStore(String path, byte[] bytes) {
        storage.createFile(path, bytes);
    }

    /**
     * Logs the failure and rethrows the IOException, so callers still see the error.
     */
    public static void store(String path, InputStream stream) throws IOException {
        String filepath = getPathFromFileName(path);

        try {
            FileUtils.copyInputStreamToFile(stream, new File(filepath));
            PSCDebug.log().v("Stored: %s\nto: %s", path, filepath);
        } catch (IOException e) {
            PSCDebug.log().e("ERROR Storing: %s\nto: %s", path, filepath);
            throw e;
        }
    }
}

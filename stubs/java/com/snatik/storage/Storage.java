// Stand-in for com.snatik:storage's Storage (not served): the file operations PSCAssetsUtil calls,
// on the app's internal storage.
package com.snatik.storage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Storage {
    private final Context context;

    public Storage(Context context) {
        this.context = context;
    }

    public String getInternalFilesDirectory() {
        return context.getFilesDir().getAbsolutePath();
    }

    public boolean isDirectoryExists(String path) {
        return new File(path).isDirectory();
    }

    public boolean createDirectory(String path) {
        return new File(path).mkdirs();
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public File getFile(String path) {
        return new File(path);
    }

    public boolean createFile(String path, byte[] content) {
        try (FileOutputStream stream = new FileOutputStream(new File(path))) {
            stream.write(content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

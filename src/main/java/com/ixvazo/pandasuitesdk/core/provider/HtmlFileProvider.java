/*
 * Serves read-only file descriptors for files inside extracted archives to callers such as a
 * WebView, resolving content URIs of the form "/<length>/<archive>-extract/<inner path>". openFile
 * hands the URI to getFileForUri, which uses the number to split the path into an archive name and
 * an inner path. It resolves the archive through PSCAssetsUtil and rejects any result whose
 * canonical path falls outside that archive's folder. getType guesses the MIME type from the URI's
 * extension, and the insert, update, delete and query methods do nothing.
 */
package com.ixvazo.pandasuitesdk.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlFileProvider extends ContentProvider {

    private static String getMimeTypeFromUrl(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private static final Pattern pathPattern = Pattern.compile("/([0-9]+)/(.+)");

    /**
     * Example: path "/10/abc-extract/index.html" gives relative "abc-extract/index.html" (22
     * chars), so the first 12 chars "abc-extract/" become "abc.zip" and the last 10 are
     * "index.html". A path that doesn't match falls through to the "//not_found" file. A length
     * larger than the relative part makes substring throw.
     */
    private File getFileForUri(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        Matcher matcher = pathPattern.matcher(path);

        String filePath = "//not_found";
        if (matcher.find()) {
            MatchResult mr = matcher.toMatchResult();
            Integer innerPathLength = Integer.parseInt(mr.group(1));
            String relative = mr.group(2);
            // The number is the length of the path inside the extracted archive; the part before it
            // names the archive, with "-extract/" standing for ".zip".
            String archiveName = relative.substring(0,relative.length() - innerPathLength).replace("-extract/", ".zip");
            String archivePath = PSCAssetsUtil.getFilePath(archiveName);
            String innerPath = relative.substring(relative.length()-innerPathLength);
            filePath = "//"+archivePath+"/"+innerPath;
            // Canonicalizing both sides means segments like "../" in the inner path can't resolve
            // to a file outside the archive folder.
            if (!isInsideFolder(new File("//"+archivePath), new File(filePath))) {
                throw new FileNotFoundException(path);
            }
        }
        return new File(filePath);
    }

    /**
     * The trailing separator stops a sibling such as "/a/bc" from passing as inside "/a/b". Any
     * IOException during canonicalization counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath = folderPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Uses the whole URI string, so the answer depends only on the final extension, and it is
        // null when the extension is unknown.
        return getMimeTypeFromUrl(uri.toString());
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY );
    }
}

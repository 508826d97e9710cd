/*
 * Fetches a project's asset metadata and stores it through PSCPersistence, keyed by project id and
 * timestamp. A pair that is already persisted completes at once without a request. Otherwise the
 * method checks connectivity, picks a versioned or unversioned URL, and downloads the body into a
 * cache file. A worker thread then reads the file into a string, persists it if it is not empty,
 * reports the result and deletes the file. Callbacks may be null and, after a download, run on
 * that worker thread.
 */
package com.ixvazo.pandasuitesdk.core.ws.folders;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCConnectionUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCFileUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class PSCFoldersWebServices extends PSCWebServices {

    /**
     * Sixty seconds is applied to the metadata download request.
     */
    private static final int REQUEST_TIMEOUT = 60 * 1000; // ms

    public static void getProjectFolderMetadata(final String projectId, final long timestamp, final PSCGetProjectFolderCallback callback) {
        // An earlier successful fetch for the same project and timestamp makes this a no-op that
        // still reports completion.
        if (PSCPersistence.getInstance().isMetadataPersisted(projectId, timestamp)) {
            if (callback != null) {
                callback.onComplete();
            }

            return;
        }

        if (!PSCConnectionUtil.isOnline()) {
            if (callback != null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            }

            return;
        }

        // Project id and timestamp are joined without a separator, so project p1 at timestamp 42
        // downloads to "metadataResultp142" in the cache directory.
        final String fileURI = PSCFileUtil.getCacheDirPath() + "/metadataResult" + projectId + timestamp;
        final String URL;

        // Only production builds with a positive timestamp use the timestamped URL on the data
        // host. A timestamp of 0 or a non-production build falls back to "/assets/get_all/p1.json"
        // on the main host, while the metadata is still stored under the given timestamp.
        if (PSCApplicationUtil.getEnvironmentType() == PSCApplicationUtil.PSCEnvironmentType.Production && timestamp > 0) {
            URL = String.format(Locale.ENGLISH, "%s/assets/get_all/%s/%d.json", PSC_DATA_HOST(), projectId, timestamp);
        }
        else {
            URL = String.format(Locale.ENGLISH, "%s/assets/get_all/%s.json", PSC_HOST(), projectId);
        }

        // The cast is needed because setTimeout returns the base request type.
        AsyncHttpGet request = (AsyncHttpGet)new AsyncHttpGet(URL).setTimeout(REQUEST_TIMEOUT);

        AsyncHttpClient.FileCallback fileCallback = new AsyncHttpClient.FileCallback() {
            @Override
            public void onCompleted(Exception exception, AsyncHttpResponse response, File file) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (exception == null) {
                            try {
                                StringBuffer buffer = new StringBuffer();

                                FileInputStream inputStream = new FileInputStream(file);
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                                char[] chars = new char[1024];
                                int read;

                                // The file is read in 1024-character chunks until end of stream,
                                // and the buffer grows to hold the whole body.
                                while((read = reader.read(chars, 0, 1024)) != -1) {
                                    buffer.append(chars, 0, read);
                                }

                                reader.close();

                                String content = buffer.toString();

                                // An empty body is not persisted and is reported as an error, so
                                // the next call for the same pair tries the network again.
                                if (content.length() > 0) {
                                    PSCPersistence.getInstance().persistMetadata(projectId, timestamp, content);
                                }

                                inputStream.close();

                                if (content.length() > 0) {
                                    if (callback != null) {
                                        callback.onComplete();
                                    }
                                }
                                else {
                                    if (callback != null) {
                                        callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, null));
                                    }
                                }
                            }
                            catch (Exception e) {
                                if (callback != null) {
                                    callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, e));
                                }
                            }
                        }
                        else {
                            if (callback != null) {
                                callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, exception));
                            }
                        }

                        // The downloaded file is deleted after success, empty content and errors
                        // alike. Only the copy handed to PSCPersistence remains.
                        if (file != null) {
                            file.delete();
                        }
                    }
                }).start();
            }
        };

        AsyncHttpClient.getDefaultInstance().executeFile(request, fileURI, fileCallback);
    }

    /**
     * Both methods are empty defaults, so a caller overrides only the outcome it cares about.
     */
    public static class PSCGetProjectFolderCallback {

        public void onComplete() {

        }

        public void onError(PSCException exception) {

        }

    }

}

/*
 * Drives one zip download from the data host into the asset cache, asking the server to build the
 * zip first when it does not exist yet. startDownloadZip fetches the zip named by md5Hash. A 200
 * response is extracted and reported complete. A 404 switches to Creating, opens a socket channel
 * and POSTs body to request processing, then waits for a socket message or a timed poll to succeed
 * and restart the download. Until real bytes arrive, a main-thread handler can fake progress up to
 * 70, and real progress then fills the remaining range. Completion, failure and cancel each report
 * through downloadCallback and then unregister and clear the object via the manager.
 */
package com.ixvazo.pandasuitesdk.core.projects.download.zip;

import android.os.Handler;
import android.os.Looper;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.projects.download.PSCDownloadZipManager;
import com.ixvazo.pandasuitesdk.core.projects.download.callback.PSCDownloadProjectCallBack;
import com.ixvazo.pandasuitesdk.core.socketio.PSCPopeyeSocketIO;
import com.ixvazo.pandasuitesdk.core.socketio.callback.PSCSocketIOCallback;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCCryptoUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCFileUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCPublication.PSCPublicationDownloadState;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class PSCDownloadZip {

    // Simulated progress stops growing once it reaches this percent. Each tick waits 0.8–2.0 s and
    // adds 0.1–1.0 points.
    private static final float MAX_VALUE = 70.0f;
    private static final float MIN_RANGE_TIME = 0.8f;
    private static final float MAX_RANGE_TIME = 2.0f;
    private static final float MIN_RANGE_VALUE = 0.1f;
    private static final float MAX_RANGE_VALUE = 1.0f;

    public String md5Hash;
    public String body;
    public Runnable completeRunnable;
    public PSCDownloadProjectCallBack downloadCallback;
    public float downloadProgress;
    public PSCPublicationDownloadState downloadState;

    private String uid;
    private String projectId;
    private long projectTimestamp;

    private PSCSocketIOCallback socketCallback;
    private Future<File> downloadFuture;
    private Handler progressHandler;
    private Handler pollHandler;

    private boolean isProject;
    private ZipStatus status;
    private float simulatedProgress;
    private Random random;

    // Each tick draws a delay; for example, fraction 0.5 gives 1000 * (0.8 + 0.5 * 1.2) = 1400 ms.
    // The tick adds progress and reschedules itself only while no real bytes have arrived and the
    // cap is not reached. Once status turns Downloading or progressHandler is nulled, the chain
    // ends.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            float fraction = random.nextFloat();
            long delay = (long) (1000 * (MIN_RANGE_TIME + fraction * (MAX_RANGE_TIME - MIN_RANGE_TIME)));
            if (status == ZipStatus.None || status == ZipStatus.Creating) {
                if (simulatedProgress < MAX_VALUE) {
                    simulatedProgress += MIN_RANGE_VALUE + random.nextFloat() * (MAX_RANGE_VALUE - MIN_RANGE_VALUE);
                    callDownloadProgress(PSCPublicationDownloadState.Downloading, simulatedProgress);
                    if (progressHandler != null) {
                        progressHandler.postDelayed(this, delay);
                    }
                }
            }
        }
    };

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls every 20 s while the socket is connected and every 5 s otherwise. Each run
            // re-posts itself until stopPolling removes it.
            long delay = PSCPopeyeSocketIO.getInstance().isConnected() ? 20000: 5000;

            askProcessing();
            pollHandler.postDelayed(this, delay);
        }
    };

    // For module downloads, the uid hashes the concatenated module hashes, so their order changes
    // the uid. A project download hashes projectHash plus the timestamp. A non-null list takes
    // priority over projectHash. An empty list, or one whose items join to an empty string, yields
    // null, which the manager will not register.
    public static String getUid(List<String> modulesHashes, String projectHash, long projectTimestamp) {
        String uid = null;

        if (modulesHashes != null) {
            String hashes = "";

            for (String item : modulesHashes) {
                hashes += item;
            }

            if (!hashes.equalsIgnoreCase("")) {
                uid = PSCCryptoUtil.getMD5Hash(hashes);
            }
        } else if (projectHash != null) {
            uid = PSCCryptoUtil.getMD5Hash(projectHash + projectTimestamp);
        }

        return uid;
    }

    public PSCDownloadZip(String uid, String projectId, long projectTimestamp, boolean isProject) {
        this.isProject = isProject;
        this.uid = uid;
        this.projectId = projectId;
        this.projectTimestamp = projectTimestamp;

        status = ZipStatus.None;
        downloadProgress = 0.0f;
        downloadState = PSCPublicationDownloadState.None;
        simulatedProgress = 0.0f;
        random = new Random();

        // Socket outcomes for the build request. Both remove the channel, and askProcessing stops
        // sending requests once the channel is gone.
        socketCallback = new PSCSocketIOCallback() {
            @Override
            public void onErrorMessage(String messageId) {
                PSCPopeyeSocketIO.getInstance().removeChannel(md5Hash);

                callDownloadFailed(new PSCException(PSCException.PSCExceptionType.UnableToCreateProjectData));
            }

            @Override
            public void onSuccessMessage(String messageId) {
                // Only the first success acts: the channel is removed before the restart, so a
                // second success from the socket or a poll finds no channel and is ignored. The
                // restart starts no new simulation; any simulation already running keeps going
                // while status is Creating.
                if (PSCPopeyeSocketIO.getInstance().hasChannel(md5Hash)) {
                    PSCPopeyeSocketIO.getInstance().removeChannel(md5Hash);

                    startDownloadZip(false);
                }
            }
        };
    }

    // downloadCallback is invoked before removeDownloadZip because the manager's clear() nulls it.
    public void callDownloadCompleted() {
        stopProgressSimulation();
        PSCPopeyeSocketIO.getInstance().removeChannel(md5Hash);
        downloadState = PSCPublicationDownloadState.Finished;

        if (downloadCallback != null) {
            downloadCallback.onProjectDownloadComplete();
        }

        PSCDownloadZipManager.getInstance().removeDownloadZip(this);
    }

    // Sets the state back to None rather than to an error state. As with completion, the callback
    // fires before the manager clears this object.
    public void callDownloadFailed(PSCException exception) {
        stopProgressSimulation();
        PSCPopeyeSocketIO.getInstance().removeChannel(md5Hash);
        downloadState = PSCPublicationDownloadState.None;

        if (downloadCallback != null) {
            downloadCallback.onProjectDownloadError(exception);
        }

        PSCDownloadZipManager.getInstance().removeDownloadZip(this);
    }

    // While real bytes arrive, value is the real percent and is mapped into the range above
    // simulated progress. For example, simulated 40 and real 50 give 40 + 0.6 * 50 = 70, so real
    // progress starts from the simulated value.
    public void callDownloadProgress(PSCPublicationDownloadState state, float value) {
        Boolean shouldCallback = false;

        if (status == ZipStatus.Downloading) {
            value = simulatedProgress + ((100.0f - simulatedProgress) / 100.0f) * value;
        }

        // The callback fires only on a state change, a rise of more than 0.4 points, or exactly
        // 100. Otherwise downloadProgress keeps the last reported value, so small steps add up
        // until they pass 0.4.
        if (downloadState != state || value - downloadProgress > 0.4 || value == 100.0f) {
            shouldCallback = true;
            downloadProgress = value;
        }

        downloadState = state;

        if (shouldCallback) {
            if (downloadCallback != null) {
                downloadCallback.onProjectDownloadProgress(downloadProgress);
            }
        }
    }

    // Stops every timer and the in-flight request before reporting CanceledByUser, which also
    // unregisters and clears this zip.
    public void cancel() {
        PSCPopeyeSocketIO.getInstance().removeChannel(md5Hash);
        stopPolling();
        stopProgressSimulation();
        if (downloadFuture != null) {
            downloadFuture.cancel();
        }
        callDownloadFailed(new PSCException(PSCException.PSCExceptionType.CanceledByUser));
    }

    // Called by the manager on removal. It stops the timers, removes the channel, and drops the
    // request future, hashes, body and callbacks; isProject and status are kept.
    public void clear() {
        stopPolling();
        stopProgressSimulation();
        PSCPopeyeSocketIO.getInstance().removeChannel(md5Hash);
        downloadFuture = null;
        socketCallback = null;
        random = null;

        md5Hash = null;
        body = null;
        uid = null;
        projectId = null;
        projectTimestamp = 0;

        completeRunnable = null;
        downloadCallback = null;
    }

    public boolean getIsProject() {
        return isProject;
    }

    public String getProjectId() {
        return projectId;
    }

    public long getProjectTimestamp() {
        return projectTimestamp;
    }

    // A call made on the main thread re-invokes itself on a new thread, so the request setup and
    // file work run off the main thread.
    public void startDownloadZip(final Boolean shouldSimulateProgress) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Thread downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startDownloadZip(shouldSimulateProgress);
                }
            });

            downloadThread.start();
        } else {
            // Does nothing while a request is in flight (downloadFuture is set) or bytes are
            // already arriving, so socket and poll restarts cannot start a second request.
            if (status != ZipStatus.Downloading && downloadFuture == null) {
                if (shouldSimulateProgress) {
                    callDownloadProgress(PSCPublicationDownloadState.Downloading, 0.0f);

                    startProgressSimulation();
                }

                // Both the URL and the cache file name come from md5Hash, so it must be set before
                // this call.
                String url = PSCWebServices.PSC_DATA_HOST() + "/zips/" + md5Hash;
                String path = PSCFileUtil.getCacheDirPath() + "/" + md5Hash + ".zip";

                PSCDebug.log().i("Start downloading (%s) ...", url);

                downloadFuture = AsyncHttpClient.getDefaultInstance().executeFile(new AsyncHttpGet(url), path, new AsyncHttpClient.FileCallback() {
                    @Override
                    public void onCompleted(Exception exception, AsyncHttpResponse response, File file) {
                        // The callback may arrive on the main thread; handling, including
                        // extraction, is then moved to a new thread that re-enters this method.
                        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                            Thread extractThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    onCompleted(exception, response, file);
                                }
                            });

                            extractThread.start();
                        } else {
                            // Cleared first so that, on the 404 path, a later startDownloadZip can
                            // start a new request.
                            downloadFuture = null;
                            if (exception != null) {
                            	callDownloadFailed(new PSCException(PSCException.PSCExceptionType.Unknown, exception));
                            } else {
                                // This local shadows the status field, which is why the 404 branch
                                // writes PSCDownloadZip.this.status.
                                int status = response.code();
                                if (status == 200) {
                                    // Reports Caching at 100 before extraction. completeRunnable
                                    // runs only after a successful extract, and a failure in
                                    // either one goes to callDownloadFailed.
                                    try {
                                        callDownloadProgress(PSCPublicationDownloadState.Caching, 100.0f);
                                        extract(file);
                                        if (completeRunnable != null) {
                                            completeRunnable.run();
                                        }
                                        callDownloadCompleted();
                                    } catch (Exception e1) {
                                    	callDownloadFailed(new PSCException(PSCException.PSCExceptionType.Unknown, e1));
                                    }
                                } else if (status == 404) {
                                    // A 404 means the zip is not built yet. The channel must be
                                    // added before askProcessing, which returns at once without
                                    // it.
                                    PSCDownloadZip.this.status = ZipStatus.Creating;
                                    PSCPopeyeSocketIO.getInstance().addChannel(md5Hash, socketCallback);
                                    askProcessing();
                                } else {
                                	callDownloadFailed(new PSCException(PSCException.PSCExceptionType.UnableToCreateProjectData, null));
                                }
                            }

                            // The downloaded file is deleted whatever the outcome; on success,
                            // this happens after extraction.
                            if (file != null) {
                                file.delete();
                            }
                        }
                    }

                    @Override
                    public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
                        // 404 responses are skipped, so a not-yet-built zip does not end the
                        // simulation or count as progress.
                        if (response != null && response.code() != 404) {
                            // A negative total means unknown size; Content-Length is tried
                            // instead. If it is still unknown, no percent is reported.
                            if (total < 0 && response.headers() != null) {
                                String contentLength = response.headers().get("Content-Length");
                                if (contentLength != null) {
                                    try {
                                        total = Long.parseLong(contentLength);
                                    } catch (NumberFormatException nfe) {
                                        total = -1;
                                    }
                                }
                            }

                            // The first real bytes stop the simulation and drop the socket
                            // channel; later chunks only report progress.
                            if (status != ZipStatus.Downloading) {
                                stopProgressSimulation();
                                PSCPopeyeSocketIO.getInstance().removeChannel(md5Hash);
                            }
                            status = ZipStatus.Downloading;
                            // For example, 512 of 2048 bytes gives 25, which callDownloadProgress
                            // then rescales above the simulated value.
                            if (total > 0) {
                                callDownloadProgress(PSCPublicationDownloadState.Downloading, (float)downloaded / (float)total * 100.0f);
                            }
                        }
                    }
                });
            }
        }
    }

    private void startProgressSimulation() {
        // A non-null progressHandler means a simulation is already scheduled, so only one runs at
        // a time. The first tick waits a random 0.8–2.0 s, like the later ones.
        if (progressHandler == null) {
            float fraction = random.nextFloat();
            long interval = (long) (1000 * (MIN_RANGE_TIME + fraction * (MAX_RANGE_TIME - MIN_RANGE_TIME)));

            progressHandler = new Handler(Looper.getMainLooper());
            progressHandler.postDelayed(progressRunnable, interval);
        }
    }

    private void startPolling() {
        // A non-null pollHandler means polling is already scheduled; the first poll uses the same
        // 20 s or 5 s delay as later ones.
        if (pollHandler == null) {
            long delay = PSCPopeyeSocketIO.getInstance().isConnected() ? 20000: 5000;

            pollHandler = new Handler(Looper.getMainLooper());
            pollHandler.postDelayed(pollRunnable, delay);
        }
    }

    private void stopProgressSimulation() {
        // Nulling the handler lets a later start schedule afresh, and the runnable can no longer
        // reschedule itself.
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
    }

    private void stopPolling() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
        }
    }

    private void askProcessing() {
        // Returns at once once the channel is gone, so success, failure or the first real bytes
        // end further processing requests.
        if (!PSCPopeyeSocketIO.getInstance().hasChannel(md5Hash)) {
            return;
        }

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Thread askProcessingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    askProcessing();
                }
            });

            askProcessingThread.start();
        } else {
            // The job_id query carries the same md5Hash used as the socket channel name. body must
            // hold JSON; a parse failure is reported through the socket error path.
            AsyncHttpRequest request = new AsyncHttpPost(PSCWebServices.PSC_HOST() + "/api/popeye/zips/" + md5Hash + "?job_id=socketio." + md5Hash);
            try {
                PSCDebug.log().i("Ask processing (%s) ...", request.getUri());
                request.setBody(new JSONObjectBody(new JSONObject(body)));
            } catch (JSONException e) {
                if (socketCallback != null) {
                    socketCallback.onErrorMessage(md5Hash);
                }
                return;
            }

            AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception exception, AsyncHttpResponse response, String result) {
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        Thread askProcessingThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                onCompleted(exception, response, result);
                            }
                        });

                        askProcessingThread.start();
                    } else {
                        if (exception != null) {
                            if (socketCallback != null) {
                                socketCallback.onErrorMessage(md5Hash);
                            }
                        } else {
                            int status = response.code();
                            // A 200 means the zip is built and is handled as a socket success. A
                            // 202 means it is still building: it resets the poll timer, but only
                            // while the channel remains. Any other code fails through the socket
                            // error path.
                            if (status == 200) {
                                if (socketCallback != null) {
                                    socketCallback.onSuccessMessage(md5Hash);
                                }
                            } else if (status == 202) {
                                stopPolling();
                                if (PSCPopeyeSocketIO.getInstance().hasChannel(md5Hash)) {
                                    startPolling();
                                }
                            } else {
                                if (socketCallback != null) {
                                    socketCallback.onErrorMessage(md5Hash);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public String getUid() {
        return this.uid;
    }

    // An IOException thrown for any entry stops the whole iteration, and the catch in
    // startDownloadZip turns it into a failed download.
    private void extract(File zipFile) throws Exception {
        ZipEntryCallback callback = new ZipEntryCallback() {
            @Override
            public void process(InputStream in, ZipEntry zipEntry) throws IOException {
                String name = zipEntry.getName();
                // Names that are absolute or contain a .. segment are rejected, which keeps writes
                // from escaping through the entry path.
                if (!isRelativeEntryName(name)) {
                    throw new IOException("Invalid zip entry name: " + name);
                }
                Pattern pattern = Pattern.compile(".*(extracts|textures)/(.+)\\.zip");
                Matcher matcher = pattern.matcher(name);
                // Entries such as a/extracts/b.zip or textures/x.zip are nested archives and are
                // unpacked into a directory chosen by PSCAssetsUtil. All other entries are stored
                // as files.
                if (matcher.matches()) {
                    String outputPath = PSCAssetsUtil.getPathFromFileName(name);
                    File output = new File(outputPath);
                    ZipUtil.unpack(in, output, new NameMapper() {
                        @Override
                        public String map(String entryName) {
                            // Returning null makes ZipUtil skip that nested entry instead of
                            // unpacking it.
                            return isRelativeEntryName(entryName) ? entryName : null;
                        }
                    });

                    PSCDebug.log().v("Stored: %s\nto: %s", name, outputPath);
                } else {
                    PSCAssetsUtil.store(name, in);
                }
            }
        };

        ZipUtil.iterate(zipFile, callback);
    }

    // Checks both separators. For example, a\..\b splits into a, .. and b and is rejected, while
    // a/..b has no .. segment and passes.
    private static boolean isRelativeEntryName(String name) {
        if (name == null || name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute()) {
            return false;
        }
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    // None before any response, Creating after a 404 while the server builds the zip, and
    // Downloading once real bytes arrive.
    private enum ZipStatus {
        None,
        Creating,
        Downloading,
        Cancelled
    }
}

/*
 * Represents one version of a project, keyed by id and timestamp, and drives its download, display
 * and closing. Each public action moves to a background thread and then calls initManager.
 * initManager builds a script manager from persisted metadata once and stores the metrics that
 * manager reports in projectMetrics. download and prepareShow only go on once that step reports
 * ready. The manager and metrics are shared state that close and a finished full-project download
 * clear, so the next initManager call rebuilds them, while the displaying state lives in
 * PSCPublicationsManager, which close resets or repoints before reopening through
 * PSCProjectsManager.
 */
package com.ixvazo.pandasuitesdk.core.projects;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;

import com.ixvazo.pandasuitesdk.core.channels.PSCChannelInternal;
import com.ixvazo.pandasuitesdk.core.misc.PSCDelegate;
import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.projects.download.PSCDownloadZipManager;
import com.ixvazo.pandasuitesdk.core.projects.download.zip.PSCDownloadZip;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationModel;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.ui.activity.PSCProjectFolderActivity;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCV8Manager;
import com.ixvazo.pandasuitesdk.core.users.PSCUserInternal;
import com.ixvazo.pandasuitesdk.core.users.PSCUserModel;
import com.ixvazo.pandasuitesdk.core.users.PSCUsersManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCCryptoUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCDeviceUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;
import com.ixvazo.pandasuitesdk.core.ws.resources.PSCResourcesWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.IPSCUser;
import com.ixvazo.pandasuitesdk.external.PSCException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeSet;

public class PSCProject {

    private String projectId = null;
    private long projectTimestamp = 0;

    /**
     * Created lazily by initManager and cleared by close or by a finished full-project download;
     * null means the next initManager call builds a new one.
     */
    public IPSCManager manager = null;

    /**
     * Metrics reported by the manager when it finishes initializing; read here for the "moduleIds"
     * list and for the nested "projectMetrics" width and height. Null until initManager succeeds
     * and again after a close.
     */
    public HashMap projectMetrics = null;

    public PSCProject(String projectId, long projectTimestamp) {
        this.projectId = projectId;
        this.projectTimestamp = projectTimestamp;
    }

    /**
     * Runs on a background thread; with reopenAfterClose true it tears this project down and shows
     * the publication again from its downloaded project, otherwise it clears the displaying state
     * and notifies Close.
     */
    public void close(final Boolean reopenAfterClose) {
        PSCThreadUtil.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                //check what we are closing exactly
                IPSCPublication pubToClose = PSCPublicationsManager.getInstance().currentDisplayingPublication;

                //stop
                PSCDownloadZipManager.getInstance().cancelDownloadModules(projectId, projectTimestamp);

                //clear
                if (PSCProject.this.manager != null) {
                    PSCProject.this.manager.clear();
                    // The displaying state is reset and Close is reported only inside this branch,
                    // so both are skipped when no manager was ever built for this project.
                    if (!reopenAfterClose) {
                        PSCPublicationsManager.getInstance().currentDisplayingPublication = null;
                        PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectID = null;
                        PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectDate = 0;

                        PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Close, pubToClose, null);
                    }
                }
                // Cleared in every case, so the next initManager call builds a new manager and
                // reloads the metrics from metadata.
                PSCProject.this.projectMetrics = null;
                PSCProject.this.manager = null;

                //reopen the publication with its downloaded project
                if (reopenAfterClose) {
                    // The model supplies the downloaded project id and date, which can differ from
                    // this project's own id and timestamp; the displaying state is repointed at
                    // them before showing.
                    PSCPublicationModel model = PSCPublicationsManager.getInstance().getModel(pubToClose);
                    if (model != null && model.isValid()) {
                        String projectId = model.getDownloadProjectId();
                        long projectDate = model.getDownloadedLastUpdatedAtDate();

                        PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectID = projectId;
                        PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectDate = projectDate;

                        // Looked up without creation, so a project for these keys must already be
                        // registered in PSCProjectsManager; prepareShow is told this is a reload,
                        // which reports Reload instead of Display.
                        PSCProject project = PSCProjectsManager.getInstance().getProject(projectId, projectDate);
                        project.prepareShow(pubToClose, projectId, projectDate, true);
                    } else {
                        // A missing or invalid model is reported as NotAllowed, then Close, so
                        // listeners see the publication end.
                        PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.DisplayError, pubToClose, new PSCException(PSCException.PSCExceptionType.NotAllowed));
                        PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Close, pubToClose, null);
                    }
                }
            }
        });
    }

    /**
     * Works out which resources the given modules need, skips those already persisted and
     * otherwise starts the zip download; each outcome is reported through zip. A null or empty
     * moduleIds list is passed on as null.
     */
    public void download(final ArrayList<String> moduleIds, final PSCDownloadZip zip) {
        PSCThreadUtil.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {

                //prepare download
                zip.callDownloadProgress(IPSCPublication.PSCPublicationDownloadState.Preparing, 0);

                //we have to initialize the manager to have the metrics of the project
                if (PSCPersistence.getInstance().isMetadataPersisted(projectId, projectTimestamp)) {
                    initManager(new ReadyCallback() {
                        @Override
                        public void onReady() {
                            //create a copy of the modules ids to download
                            ArrayList<String> moduleIdsToDownload = null;
                            // The copy lets the full-project branch below clear and refill the
                            // list without touching the caller's list.
                            if (moduleIds != null && moduleIds.size() > 0) {
                                moduleIdsToDownload = new ArrayList<String>(moduleIds);
                            }

                            //if is a full project, then the module ids will be the ones in projectMetrics (in the order they are listed there)
                            if (zip.getIsProject() && moduleIdsToDownload != null && PSCProject.this.projectMetrics != null && PSCProject.this.projectMetrics.containsKey("moduleIds")) {
                                //get the module ids in the order they are listed in projectMetrics
                                ArrayList<Object> arrayIds = (ArrayList<Object>) PSCProject.this.projectMetrics.get("moduleIds");
                                moduleIdsToDownload.clear();

                                if (arrayIds != null) {
                                    for (Object arrayIdsObject : arrayIds) {
                                        if (arrayIdsObject instanceof LinkedHashMap) {
                                            String moduleIdToAdd = (String) ((LinkedHashMap) arrayIdsObject).get("id");
                                            if (moduleIdToAdd != null && moduleIds.contains(moduleIdToAdd)) {
                                                moduleIdsToDownload.add(moduleIdToAdd);
                                            }
                                        }
                                    }
                                }
                            }

                            //final reference for the callback
                            final ArrayList<String> finalModuleIdsToDownload = moduleIdsToDownload;

                            PSCResourcesWebServices.getRemoteResources(PSCProject.this.manager, moduleIdsToDownload, new PSCResourcesWebServices.PSCGetRemoteResourcesCallback() {
                                @Override
                                public void onComplete(final TreeSet<String> resources) {
                                    // A download cancelled meanwhile is cleared (no uid): its
                                    // resource list comes too late and is dropped.
                                    if (zip.getUid() == null) {
                                        return;
                                    }
                                    //resources reference on web server
                                    //test if all resources are already persisted
                                    TreeSet<String> resourcesToDownload = PSCPersistence.getInstance().getMissingResources(resources);
                                    // Shared completion step for both paths below. A full project
                                    // drops its manager and metrics so they are rebuilt later. The
                                    // chosen module ids, when there are any, and the full resource
                                    // set are then recorded under this id and timestamp.
                                    final Runnable completeRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (zip.getIsProject()) {
                                                if (PSCProject.this.manager != null) {
                                                    PSCProject.this.manager.clear();
                                                    PSCProject.this.manager = null;
                                                }
                                                PSCProject.this.projectMetrics = null;
                                            }

                                            if (finalModuleIdsToDownload != null && finalModuleIdsToDownload.size() > 0) {
                                                PSCPersistence.getInstance().addModuleIds(projectId, projectTimestamp, new TreeSet<String>(finalModuleIdsToDownload), true);
                                            }

                                            PSCPersistence.getInstance().persistResources(projectId, projectTimestamp, resources);
                                        }
                                    };

                                    //already downloaded ? call callbacks
                                    if (resourcesToDownload.size() == 0) {
                                        completeRunnable.run();
                                        zip.callDownloadCompleted();
                                    } else {
                                        //start download the zip
                                        zip.body = PSCResourcesWebServices.getJSONBody(resourcesToDownload);
                                        zip.md5Hash = PSCCryptoUtil.getMD5Hash(zip.body);
                                        zip.completeRunnable = completeRunnable;
                                        zip.startDownloadZip(true);
                                    }
                                }

                                @Override
                                public void onError(Exception exception) {
                                    // A failed remote resource lookup is reported to the zip as
                                    // Unknown, without passing on the original exception.
                                    zip.callDownloadFailed(new PSCException(PSCException.PSCExceptionType.Unknown));
                                }
                            });
                        }

                        @Override
                        public void onFailed() {
                            // initManager failing, through missing metadata or null metrics, ends
                            // the same way as a failed lookup.
                            zip.callDownloadFailed(new PSCException(PSCException.PSCExceptionType.Unknown));
                        }
                    });
                } else {
                    zip.callDownloadFailed(new PSCException(PSCException.PSCExceptionType.Unknown));
                }
            }
        });
    }

    /**
     * Picks the orientation from the project's design size. Portrait applies when width is less
     * than height, otherwise landscape, so 768x1024 gives portrait and a square 1024x1024 gives
     * landscape. With no metrics, or when the nested "projectMetrics" entry, its width or its
     * height is missing or of another type, the exception falls back to portrait on mobile devices
     * and landscape elsewhere.
     */
    public int getOrientation() {
        int activityOrientation = (PSCDeviceUtil.isMobile() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
        if (this.projectMetrics != null) {
            try {
                HashMap projectMetricsObj = (HashMap) this.projectMetrics.get("projectMetrics");
                int width = ((Number) projectMetricsObj.get("width")).intValue();
                int height = ((Number) projectMetricsObj.get("height")).intValue();
                activityOrientation = (width < height ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
            } catch (Exception exception) {
                //fail-safe, based on device type
                activityOrientation = (PSCDeviceUtil.isMobile() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
            }
        }
        return activityOrientation;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public long getProjectTimestamp() {
        return this.projectTimestamp;
    }

    /**
     * Builds the manager if needed and opens PSCProjectFolderActivity for the given project;
     * reload selects the Reload delegate instead of Display.
     */
    public void prepareShow(final IPSCPublication publication, final String projectId, final long timestamp, final Boolean reload) {
        PSCThreadUtil.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Logs only when the app reports debug mode; the second size divides pixels by the
                // screen density, so 1080 px at density 3.0 logs as 360.
                if (PSCApplicationUtil.isAppDebug()) {
                    Point screenSize = PSCDeviceUtil.getScreenSize(publication.getOrientation() == Configuration.ORIENTATION_PORTRAIT);
                    PSCDebug.log().i("[DEVICE] Size: %dx%d (%dx%d), density: %f, isOpenGLES3: %b)", screenSize.x, screenSize.y, (int) (screenSize.x / PSCDeviceUtil.getScreenDensity()), (int) (screenSize.y / PSCDeviceUtil.getScreenDensity()), PSCDeviceUtil.getScreenDensity(), PSCDeviceUtil.supportOpenGLES3());
                }

                //clean resources not used
                if (PSCPersistence.getInstance().cleanUnusedResources(projectId, timestamp)) {
                    PSCPersistence.getInstance().synchronize();
                }

                // When metadata is not persisted nothing is shown and no delegate is notified.
                if (PSCPersistence.getInstance().isMetadataPersisted(PSCProject.this.projectId, PSCProject.this.projectTimestamp)) {
                    PSCProject.this.initManager(new ReadyCallback() {
                        @Override
                        public void onReady() {
                            final Activity mainActivity = PSCActivityUtil.getMainActivity();

                            final Intent projectIntent = new Intent(mainActivity, PSCProjectFolderActivity.class);
                            Boolean isMenu = false;

                            IPSCUser currentUser = PSCUserInternal.getCurrentUser();
                            IPSCChannel currentChannel = PSCChannelInternal.getCurrentChannel();

                            // The folder activity opens as a menu when a user is signed in, when
                            // there is no current channel, or when the channel is of Multiple
                            // type; only an anonymous user on a single channel gets isMenu false.
                            if (currentUser != null || currentChannel == null || (currentChannel != null && currentChannel.getType() == IPSCChannel.PSCChannelType.Multiple)) {
                                isMenu = true;
                            }

                            projectIntent.putExtra(PSCProjectFolderActivity.PSC_PROJECT_ID, projectId);
                            projectIntent.putExtra(PSCProjectFolderActivity.PSC_PROJECT_TIMESTAMP, timestamp);
                            projectIntent.putExtra(PSCProjectFolderActivity.PSC_PROJECT_IS_MENU, isMenu);

                            // The watermark extra is added only for a Free-plan user viewing an
                            // unshared publication whose user model has the watermark flag set.
                            if (currentUser != null && currentUser.getPlanType() == IPSCUser.PSCUserPlanType.Free && !publication.isShared()) {
                                //add watermark
                                PSCUserModel userModel = PSCUsersManager.getInstance().getUserModel();
                                if (userModel != null && userModel.getIsWatermark()) {
                                    projectIntent.putExtra(PSCProjectFolderActivity.PSC_PROJECT_IS_WATERMARK, true);
                                }
                            }

                            // The activity is started on the UI thread. The delegate fires
                            // straight after the start request, and because startActivity returns
                            // before the activity appears, this happens before it is shown.
                            PSCThreadUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.startActivity(projectIntent);
                                    if (reload) {
                                        PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Reload, publication, null);
                                    } else {
                                        PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Display, publication, null);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                }
            }
        });
    }

    /**
     * Makes sure a manager exists before calling back. An existing manager reports ready at once,
     * using the metrics stored earlier. Otherwise a manager is built from persisted metadata, and
     * the callback waits for that manager's initialized callback. Ready requires non-null metrics,
     * and null metrics report failed.
     */
    private void initManager(final ReadyCallback callback) {
        if (this.manager == null) {
            final String metadata = PSCPersistence.getInstance().getMetadata(this.projectId, this.projectTimestamp);
            if (metadata != null) {
                PSCManager.PSCManagerInitializedCallback initializedCallback = new PSCManager.PSCManagerInitializedCallback() {
                    @Override
                    public void onCompleted(HashMap metrics) {
                        PSCProject.this.projectMetrics = metrics;
                        if (PSCProject.this.projectMetrics != null) {
                            if (callback != null) {
                                callback.onReady();
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }

                    }
                };

                //test if xwalk
                if (PSCApplicationUtil.isXWalkDebug()) {
                    try {
                        Class clazz = Class.forName("com.ixvazo.pandasuitesdk.core.ui.manager.PSCAndroidManager");
                        Constructor ctor = clazz.getConstructor(String.class, String.class, PSCManager.PSCManagerInitializedCallback.class);
                        this.manager = (PSCManager) ctor.newInstance(this.projectId, metadata, initializedCallback);
                    } catch (Exception e) {
                        //can't use xwalk instance
                        this.manager = null;
                    }
                }

                if (this.manager == null) {
                    //use the V8 implementation
                    this.manager = new PSCV8Manager(this.projectId, metadata, initializedCallback);
                }
            } else {
                // Missing metadata reports failure straight away without building a manager.
                callback.onFailed();
            }
        } else {
            if (callback != null) {
                callback.onReady();
            }
        }
    }

    /**
     * Two-outcome result of initManager: onReady when a manager and its metrics are available,
     * onFailed otherwise.
     */
    private abstract class ReadyCallback {
        public abstract void onReady();

        public abstract void onFailed();
    }
}

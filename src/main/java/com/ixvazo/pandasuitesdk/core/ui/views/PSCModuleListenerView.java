/*
 * Connects module download, cancel and delete requests from JavaScript to the project download
 * machinery, and reports module state back through JavaScript calls on this view's proxy id.
 * download and cancel move off the main thread by calling themselves again on a new thread.
 * download does nothing more when every id is already persisted or a zip with the same uid is
 * already registered. delete tells JavaScript to drop the modules, then fetches all resource urls
 * and removes persisted resources absent from that list. initializePoolObject sends JavaScript the
 * ids already persisted for the displayed project.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.os.Looper;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.projects.PSCProject;
import com.ixvazo.pandasuitesdk.core.projects.PSCProjectsManager;
import com.ixvazo.pandasuitesdk.core.projects.download.PSCDownloadZipManager;
import com.ixvazo.pandasuitesdk.core.projects.download.callback.PSCDownloadProjectCallBack;
import com.ixvazo.pandasuitesdk.core.projects.download.zip.PSCDownloadZip;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.ixvazo.pandasuitesdk.core.ws.resources.PSCResourcesWebServices;
import com.ixvazo.pandasuitesdk.external.PSCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.jdeferred.Promise;

public class PSCModuleListenerView extends PSCPObjectView {

    public PSCModuleListenerView(Context context) {
        super(context);
    }

    /**
     * Callback for the download a module
     */
    public static class PSCModuleProgressCallback {
        /**
         *
         * @param progressState Value between 0 and 100 that represents progress value of the download process
         */
        public void onProgress(float progressState) {

        }

    }

    //region Private Methods

    private boolean allModuleIdsDownloaded(ArrayList<String> moduleIds) {
        // Example: with persisted ids {a,b,c}, [a,c] gives true and [a,d] gives false; with no
        // project or an empty persisted set it gives false.
        PSCProject displayedProject = this.getDisplayedProject();
        if (displayedProject != null) {
            TreeSet<String> downloadedIds = PSCPersistence.getInstance().getModuleIds(displayedProject.getProjectId(), displayedProject.getProjectTimestamp());
            if (downloadedIds != null && downloadedIds.size() > 0) {
                return downloadedIds.containsAll(moduleIds);
            }
        }
        return false;
    }

    //endregion Private Methods

    //region Public Methods

    /**
     * Cancel download of module with "moduleIds"
     * @param moduleIds Array of module ids to cancel
     */
    public void cancel(final ArrayList<String> moduleIds) {
        // On the main thread the work is handed to a new thread that calls this method again,
        // where the else branch runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    PSCModuleListenerView.this.cancel(moduleIds);
                }
            });
            thread.start();
        } else {
            // Built with the same arguments as in download, so it finds the zip that download
            // registered; nothing happens if there is none.
            String uid = PSCDownloadZip.getUid(moduleIds, null, 0L);
            final PSCDownloadZip downloadZip = PSCDownloadZipManager.getInstance().getDownloadZip(uid);
            if (downloadZip != null) {
                downloadZip.cancel();
            }
        }
    }

    /**
     * Delete module with "moduleIds"
     * @param moduleIds Array of module ids to delete
     */
    public void delete(final ArrayList<String> moduleIds) {
        // A null or empty list yields null here, so delete then does nothing.
        final String moduleIdsString = this.toJson(moduleIds);

        if (moduleIdsString != null) {

            // JavaScript drops the ids, refreshes unit properties and is notified before the
            // persisted data is cleaned up in the callback below.
            manager.callJavascript("window.core.triggerFunction('" + proxyId + "', 'removeDownloadedModuleIds', [" + moduleIdsString + "])");
            manager.callJavascript("window.core.triggerFunction('" + proxyId + "', 'changeUnitsPropertiesByStatus')");
            manager.callJavascript("window.core.triggerFunction('" + proxyId + "', 'notifyModules', [" + moduleIdsString + "])");

            // call function
            manager.callJavascript("window.core.getAllResourceUrls()", new PSCManager.PSCManagerJavascriptCallback() {
                @Override
                public void onComplete(String value) {
                    // get current project
                    PSCProject project = PSCModuleListenerView.this.getDisplayedProject();
                    if (project != null) {
                        // REFRESH DB
                        TreeSet<String> spaceResources = PSCPersistence.getInstance().getAllResources();

                        // get project resources
                        TreeSet<String> projectResources = PSCResourcesWebServices.extractResourcesFromJSONString(value);

                        // What remains is every persisted resource url the current project no
                        // longer uses; those are removed, the project's resources are persisted
                        // again, and the module ids are dropped.
                        spaceResources.removeAll(projectResources);

                        PSCPersistence.getInstance().removeResourceUrls(spaceResources);
                        PSCPersistence.getInstance().persistResources(project.getProjectId(), project.getProjectTimestamp(), projectResources, true);
                        PSCPersistence.getInstance().removeModuleIds(project.getProjectId(), project.getProjectTimestamp(), new TreeSet<String>(moduleIds), true);
                    }
                }
            });
        }
    }

    /**
     * Download module "moduleIds"
     * @param moduleIds Array of module ids to download
     * @param callback Callback function called when download is complete
     * @param progressCallback Progress callback function
     * @param errorCallback Error callback function
     */
    public void download(final ArrayList<String> moduleIds, final Runnable callback, final PSCModuleProgressCallback progressCallback, final Runnable errorCallback) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    PSCModuleListenerView.this.download(moduleIds, callback, progressCallback, errorCallback);
                }
            });
            thread.start();
        } else {
            // callback and progressCallback are called without null checks, so callers must pass
            // both; only errorCallback may be null.
            final String moduleIdsString = this.toJson(moduleIds);
            if (moduleIdsString != null) {
                if (!this.allModuleIdsDownloaded(moduleIds)) {
                    String uid = PSCDownloadZip.getUid(moduleIds, null, 0L);
                    PSCDownloadZip downloadZip = PSCDownloadZipManager.getInstance().getDownloadZip(uid);
                    // If a zip with this uid already exists, that download carries on and the
                    // callbacks passed in this call are not attached to it.
                    if (downloadZip == null) {
                        PSCProject project = this.getDisplayedProject();
                        if (project != null) {
                            downloadZip = new PSCDownloadZip(uid, project.getProjectId(), project.getProjectTimestamp(), false);
                            PSCDownloadZipManager.getInstance().addDownloadZip(downloadZip);
                            downloadZip.downloadCallback = new PSCDownloadProjectCallBack() {
                                @Override
                                public void onProjectDownloadComplete() {
                                    progressCallback.onProgress(100.0f);
                                    // JavaScript records the ids and refreshes unit properties
                                    // before callback runs, and is notified afterwards.
                                    manager.callJavascript("window.core.triggerFunction('" + proxyId + "', 'addDownloadedModuleIds', [" + moduleIdsString + "])");
                                    manager.callJavascript("window.core.triggerFunction('" + proxyId + "', 'changeUnitsPropertiesByStatus')");
                                    callback.run();
                                    manager.callJavascript("window.core.triggerFunction('" + proxyId + "', 'notifyModules', [" + moduleIdsString + "])");
                                }

                                @Override
                                public void onProjectDownloadProgress(float progress) {
                                    progressCallback.onProgress(progress);
                                }

                                @Override
                                public void onProjectDownloadError(PSCException e) {
                                    // A user cancel skips errorCallback, but JavaScript is still
                                    // notified either way.
                                    if (e == null || e.getType() != PSCException.PSCExceptionType.CanceledByUser) {
                                        if (errorCallback != null) {
                                            errorCallback.run();
                                        }
                                    }
                                    manager.callJavascript("window.core.triggerFunction('" + proxyId + "', 'notifyModules', [" + moduleIdsString + "])");
                                }
                            };

                            project.download(moduleIds, downloadZip);
                        }
                    }
                } else {
                    // modules already downloaded
                    callback.run();
                    manager.callJavascript("window.core.triggerFunction('" + proxyId + "', 'notifyModules', [" + moduleIdsString + "])");
                }
            } else {
                // Reached for a null or empty id list.
                if (errorCallback != null) {
                    errorCallback.run();
                }
            }
        }
    }

    /**
     * Change property of units identified by "viewId"
     * @param viewId Id of the unit to change property
     * @param allocate Allocate unit property
     */
    public void unitChangeProperties(String viewId, boolean allocate) {
        // Only allocation is handled; with allocate false nothing happens.
        if (allocate) {
            IPSCPoolObject view = manager.getView(viewId);
            if (view != null) {
                view.alloc();
            }
        }
    }

    //endregion Public Methods

    //region overrides

    @Override
    public Promise initializePoolObject(IPSCManager manager, String viewId, HashMap propertyMap) {
        // Sends JavaScript the module ids already persisted for the displayed project, addressed
        // by the given viewId. Returns null rather than a promise.
        super.initializePoolObject(manager, viewId, propertyMap);

        // add already downloaded module ids
        PSCProject displayedProject = this.getDisplayedProject();
        if (displayedProject != null) {
            TreeSet moduleIdsTreeSet = PSCPersistence.getInstance().getModuleIds(displayedProject.getProjectId(), displayedProject.getProjectTimestamp());
            if (moduleIdsTreeSet != null && moduleIdsTreeSet.size() > 0) {
                String moduleIdsString = this.toJson(new ArrayList<String>(moduleIdsTreeSet));
                if (moduleIdsString != null) {
                    manager.callJavascript("window.core.triggerFunction('" + viewId + "', 'addDownloadedModuleIds', [" + moduleIdsString + "])");
                    manager.callJavascript("window.core.triggerFunction('" + viewId + "', 'changeUnitsPropertiesByStatus')");
                }

            }
        }

        return null;
    }

    //endregion overrides

    //region Privates

    private PSCProject getDisplayedProject() {
        // Uses the globally displayed project only when its manager is this view's manager;
        // otherwise it falls back to the project of the manager's project folder activity, else
        // null.
        PSCProject displayedProject = PSCProjectsManager.getInstance().getDisplayingProject();
        if (displayedProject != null && displayedProject.manager == this.getManager()) {
            return displayedProject;
        } else if (this.manager != null && this.manager.getProjectFolderActivity() != null) {
            return this.manager.getProjectFolderActivity().getProject();
        }

        return null;
    }

    private String toJson(ArrayList<String> moduleIds) {
        // Null for a null or empty list, which callers treat as nothing to send.
        String jsonString = null;
        if (moduleIds != null && moduleIds.size() > 0) {
            jsonString = PSCObjectMapperUtil.writeValueAsString(moduleIds);
        }
        return jsonString;
    }

    //endregion Privates

}

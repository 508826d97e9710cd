/*
 * Implements the public publication interface as a thin view over a PSCPublicationModel, which is
 * fetched lazily from PSCPublicationsManager and then cached. Download state and progress aren't
 * stored here. Each query rebuilds a uid from the model's project id and last-updated date and
 * looks up the matching PSCDownloadZip in PSCDownloadZipManager; when none is registered, the
 * model's own downloaded flag decides the state. download runs on a background thread: it
 * registers a zip, fetches folder metadata, starts the project download, and on completion updates
 * the model, reports the previous version for garbage collection and synchronizes the manager.
 * Delegate notifications and an optional caller callback are fanned out from one shared callback.
 */
package com.ixvazo.pandasuitesdk.core.publications;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.misc.PSCDelegate;
import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.misc.analytics.PSCAnalyticsManager;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.projects.PSCProject;
import com.ixvazo.pandasuitesdk.core.projects.PSCProjectsManager;
import com.ixvazo.pandasuitesdk.core.projects.download.PSCDownloadZipManager;
import com.ixvazo.pandasuitesdk.core.projects.download.callback.PSCDownloadProjectCallBack;
import com.ixvazo.pandasuitesdk.core.projects.download.zip.PSCDownloadZip;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.ixvazo.pandasuitesdk.core.ws.folders.PSCFoldersWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.PSCException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeSet;

public class PSCPublicationInternal implements IPSCPublication {
    /**
     * Cached by getModel; once set it is never refetched for this instance.
     */
    private PSCPublicationModel model;
    /**
     * Holds the icon id that iconUri was built from, so getIconUri only rebuilds the URI when the
     * model's id changes.
     */
    private String iconId;
    private Uri iconUri;

    /**
     * Static and shared by all instances, built on the first call with nine placeholder drawables;
     * getPlaceHolder picks one by index modulo its size.
     */
    private static ArrayList<Number> placeholderIcons;

    private static ArrayList<Number> getPlaceholderIcons() {
        if (placeholderIcons == null) {
            placeholderIcons = new ArrayList<>();

            placeholderIcons.add(R.drawable.psc_publication_placeholder_48c17b_70dp);
            placeholderIcons.add(R.drawable.psc_publication_placeholder_6485a0_70dp);
            placeholderIcons.add(R.drawable.psc_publication_placeholder_c6ada8_70dp);
            placeholderIcons.add(R.drawable.psc_publication_placeholder_f4635b_70dp);
            placeholderIcons.add(R.drawable.psc_publication_placeholder_9370d8_70dp);
            placeholderIcons.add(R.drawable.psc_publication_placeholder_f4b44d_70dp);
            placeholderIcons.add(R.drawable.psc_publication_placeholder_1690f5_70dp);
            placeholderIcons.add(R.drawable.psc_publication_placeholder_ff1d89_70dp);
            placeholderIcons.add(R.drawable.psc_publication_placeholder_1ed3a3_70dp);
        }

        return placeholderIcons;
    }

    public PSCPublicationInternal() {
    }

    /**
     * Uses the same uid as download, so it only cancels a download started for the model's current
     * project id and date, and does nothing when none is registered.
     */
    public void cancelDownload() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            String uid = PSCDownloadZip.getUid(null, model.getProjectId(), model.getLastUpdatedAtDate());
            PSCDownloadZip downloadZip = PSCDownloadZipManager.getInstance().getDownloadZip(uid);
            if (downloadZip != null) {
                downloadZip.cancel();
            }
        }
    }

    /**
     * Runs off the calling thread and passes true to the model's cleanCache; with no model it does
     * nothing.
     */
    public void cleanCache() {
        PSCThreadUtil.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                PSCPublicationModel model = PSCPublicationInternal.this.getModel();
                if (model != null) {
                    model.cleanCache(true);
                }
            }
        });
    }

    /**
     * No caller callback, and delegates are notified because silent is false.
     */
    public void download(){
        this.download(null, false);
    }
    /**
     * The silent flag only suppresses the PSCDelegate notifications; a non-null downloadCallback
     * is still called for progress, error and completion.
     */
    public void download(PSCPublicationDownloadCallback downloadCallback, Boolean silent) {
        final IPSCPublication publication = this;

        PSCThreadUtil.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Returns without firing any callback when a download is already in progress, or
                // when the content is downloaded and no update is waiting.
                if (publication.isDownloading() || (publication.isDownloaded() && !publication.isUpdateWaitingToDownload())) {
                    return;
                }

                final PSCPublicationModel model = PSCPublicationInternal.this.getModel();
                // Captured before downloading so the analytics event can tell a first "Download"
                // from an "Update".
                final Boolean downloaded = publication.isDownloaded();

                final String projectId = model != null ? model.getProjectId() : null;
                final LinkedHashMap lastUpdatedAt = model != null ? model.getLastUpdatedAt() : null;
                // Module ids come from the previously downloaded version, so an update fetches the
                // same set of modules; with no model it is null.
                final TreeSet<String> moduleIds = model != null ? PSCPersistence.getInstance().getModuleIds(model.getDownloadProjectId(), model.getDownloadedLastUpdatedAtDate()) : null;

                // One wrapper shared by every outcome: it notifies delegates unless silent, then
                // forwards to the caller's callback.
                final PSCPublicationDownloadCallback completionCallback = new PSCPublicationDownloadCallback() {
                    @Override
                    public void onProgress(IPSCPublication iPSCPublication) {
                        if (!silent) {
                            PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Progress, iPSCPublication, null);
                        }

                        if (downloadCallback != null) {
                            downloadCallback.onProgress(iPSCPublication);
                        }
                    }

                    @Override
                    public void onError(IPSCPublication iPSCPublication, PSCException error) {
                        PSCDebug.log().e(error);

                        if (!silent) {
                            PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Error, iPSCPublication, error);
                        }

                        if (downloadCallback != null) {
                            downloadCallback.onError(iPSCPublication, error);
                        }
                    }

                    @Override
                    public void onComplete(IPSCPublication iPSCPublication) {
                        PSCAnalyticsManager.getInstance().logEvent((downloaded) ? "Update" : "Download", PSCAnalyticsManager.PSCAnalyticsCategory.APPLICATION, iPSCPublication.getName());
                        // If the model still points to an older downloaded project id, that
                        // project goes to the garbage list before the model is switched to the new
                        // one.
                        String downloadProjectId = model.getDownloadProjectId();
                        if (downloadProjectId != null && !downloadProjectId.equals(projectId)) {
                            // New Downloaded Version ! - add to garbage old project
                            PSCPersistence.getInstance().addProjectInGarbage(downloadProjectId);
                        }
                        // update model
                        model.setDownloadProjectId(projectId);
                        // This must come before the size lookup, which reads
                        // getDownloadedLastUpdatedAtDate and so needs the new date.
                        model.setDownloadedLastUpdatedAt(lastUpdatedAt);
                        // Project size
                        long projectSize = PSCPersistence.getInstance().getResourcesLength(projectId, model.getDownloadedLastUpdatedAtDate());
                        model.setDownloadProjectSize(projectSize);

                        // Synchronized before the Finish delegate and the caller's onComplete, so
                        // both see the updated model.
                        PSCPublicationsManager.getInstance().synchronize();
                        if (!silent) {
                            PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Finish, iPSCPublication, null);
                        }

                        if (downloadCallback != null) {
                            downloadCallback.onComplete(iPSCPublication);
                        }
                    }
                };

                // Start is announced even when the model turns out to be invalid or a download for
                // the same uid already exists. In the second case this call reports nothing
                // further.
                if (!silent) {
                    PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Start, publication, null);
                }
                if (model != null && model.isValid()) {
                    String uid = PSCDownloadZip.getUid(null, model.getProjectId(), model.getLastUpdatedAtDate());

                    // A zip already registered under this uid means a download is under way, so no
                    // second one is started.
                    if (PSCDownloadZipManager.getInstance().getDownloadZip(uid) == null) {
                        final PSCDownloadZip downloadZip = new PSCDownloadZip(uid, model.getProjectId(), model.getLastUpdatedAtDate(), true);
                        // Registered before the asynchronous metadata call, so getDownloadState
                        // and isDownloading report the download right away.
                        PSCDownloadZipManager.getInstance().addDownloadZip(downloadZip);
                        downloadZip.downloadCallback = new PSCDownloadProjectCallBack() {
                            @Override
                            public void onProjectDownloadComplete() {
                                completionCallback.onComplete(publication);
                            }

                            @Override
                            public void onProjectDownloadError(PSCException error) {
                                completionCallback.onError(publication, error);
                            }

                            @Override
                            public void onProjectDownloadProgress(float progress) {
                                completionCallback.onProgress(publication);
                            }
                        };

                        // Sets the Preparing state with progress 0 while the folder metadata is
                        // fetched.
                        downloadZip.callDownloadProgress(PSCPublicationDownloadState.Preparing, 0.0f);
                        PSCFoldersWebServices.getProjectFolderMetadata(model.getProjectId(), model.getLastUpdatedAtDate(), new PSCFoldersWebServices.PSCGetProjectFolderCallback() {
                            @Override
                            public void onComplete() {
                                PSCProject project = PSCProjectsManager.getInstance().getProject(model.getProjectId(), model.getLastUpdatedAtDate(), true);
                                // An empty or missing module set becomes null rather than an empty
                                // list.
                                project.download(((moduleIds != null) && (moduleIds.size() > 0)) ? new ArrayList<>(moduleIds) : null, downloadZip);
                            }

                            @Override
                            public void onError(PSCException error) {
                                // Unregisters the zip so the state falls back to None or Finished
                                // and a later download call can start again.
                                PSCDownloadZip downloadZip = PSCDownloadZipManager.getInstance().getDownloadZip(uid);
                                PSCDownloadZipManager.getInstance().removeDownloadZip(downloadZip);
                                completionCallback.onError(publication, error);
                            }
                        });
                    }
                } else {
                    // A missing or invalid model is reported as NotAllowed through the same error
                    // path, after Start has already been announced.
                    PSCException error = new PSCException(PSCException.PSCExceptionType.NotAllowed);
                    completionCallback.onError(publication, error);
                }
            }
        });
    }

    /**
     * An active zip reports its own state. Without one, a downloaded model reports Finished and
     * everything else, including a missing model, reports None.
     */
    public PSCPublicationDownloadState getDownloadState() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            String uid = PSCDownloadZip.getUid(null, model.getProjectId(), model.getLastUpdatedAtDate());
            PSCDownloadZip downloadZip = PSCDownloadZipManager.getInstance().getDownloadZip(uid);
            if (downloadZip != null) {
                return downloadZip.downloadState;
            } else if (model.isDownloaded()) {
                return PSCPublicationDownloadState.Finished;
            }
        }

        return PSCPublicationDownloadState.None;
    }

    /**
     * Only an active zip has progress; otherwise the result is 0, even for a finished download.
     */
    public float getDownloadingProgress() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            String uid = PSCDownloadZip.getUid(null, model.getProjectId(), model.getLastUpdatedAtDate());
            PSCDownloadZip downloadZip = PSCDownloadZipManager.getInstance().getDownloadZip(uid);
            if (downloadZip != null) {
                return downloadZip.downloadProgress;
            }
        }

        return 0.0f;
    }

    /**
     * Rebuilds the URI only when the model's icon id is non-null and differs from the cached one.
     * A null icon id keeps whatever URI was built before, which may be null.
     */
    public Uri getIconUri() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            String newIconId = model.getIconId();
            if ((newIconId != null) && ((iconUri == null) || (iconId == null) || !newIconId.equals(iconId))) {
                iconId = newIconId;
                iconUri = Uri.parse(PSCWebServices.PSC_DATA_HOST() + "/resource/" + newIconId + "-2x_fill_200_200");
            }
        }
        return iconUri;
    }

    public String getName() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            return model.getName();
        }
        return null;
    }

    public int getOrientation() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            // The project is looked up with the latest last-updated date, and 0 is returned when
            // either the model or the project is missing.
            PSCProject project = PSCProjectsManager.getInstance().getProject(model.getProjectId(), model.getLastUpdatedAtDate(), true);
            if (project != null) {
                return project.getOrientation();
            }
        }
        return 0;
    }

    /**
     * Picks a stable placeholder from the sum of the id's last four character codes. Example: an
     * id ending "abcd" gives 97+98+99+100 = 394, and 394 % 9 = 7, the eighth drawable. With no
     * model or id, index 0 is used. An id shorter than four characters makes substring throw.
     */
    public Drawable getPlaceHolder() {
        int index = 0;
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            String id = model.getId();
            if (id != null) {
                id = id.substring(id.length() - 4);
                for (int i = 0; i < id.length(); i++) {
                    index += id.charAt(i);
                }

                index = index % getPlaceholderIcons().size();
            }
        }

        return DrawableCompat.wrap(AppCompatResources.getDrawable(PSCActivityUtil.getGlobalContext(), getPlaceholderIcons().get(index).intValue()));
    }

    /**
     * Returns the size stored when the last download completed, or 0 without a model.
     */
    public long getSize() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            return model.getDownloadProjectSize();
        }

        return 0;
    }

    public long getUpdatedDate() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            return model.getLastUpdatedAtDate();
        }

        return 0;
    }

    /**
     * Compares with the manager's currently displayed publication by model id, through isEqual.
     */
    public Boolean isDisplaying() {
        IPSCPublication currentDisplayingPublication = PSCPublicationsManager.getInstance().currentDisplayingPublication;
        if ((currentDisplayingPublication != null) && currentDisplayingPublication.isEqual(this)) {
            return true;
        }
        return false;
    }

    public Boolean isDownloaded() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            return model.isDownloaded();
        }
        return false;
    }

    /**
     * Any state other than None or Finished counts, including Preparing.
     */
    public Boolean isDownloading() {
        PSCPublicationDownloadState state = this.getDownloadState();
        if ((state == PSCPublicationDownloadState.None) || (state == PSCPublicationDownloadState.Finished)) {
            return false;
        }
        return true;
    }

    /**
     * Equality is by model id; it is false when either side has no model.
     */
    public Boolean isEqual(IPSCPublication compare) {
        if (compare != null) {
            PSCPublicationModel model = this.getModel();
            PSCPublicationModel compareModel = PSCPublicationsManager.getInstance().getModel(compare);
            if ((model != null) && (compareModel != null)) {
                return model.getId().equals(compareModel.getId());
            }
        }
        return false;
    }

    public Boolean isShared() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            return model.getShared();
        }

        return false;
    }

    /**
     * Only a publication that is currently displayed can have an update waiting to display.
     */
    public Boolean isUpdateWaitingToDisplay() {
        if (this.isDisplaying()) {
            PSCPublicationModel model = this.getModel();
            if (model != null) {
                return model.isUpdateWaitingToDisplay();
            }
        }
        return false;
    }

    public Boolean isUpdateWaitingToDownload() {
        PSCPublicationModel model = this.getModel();
        if (model != null) {
            return model.isUpdateWaitingToDownload();
        }

        return false;
    }

    // Private
    private PSCPublicationModel getModel() {
        if (model == null) {
            model = PSCPublicationsManager.getInstance().getModel(this);
        }

        return model;
    }
}

/*
 * Acts as the internal entry point of the viewer SDK: static setup from the Application, an
 * asynchronous two-stage initialization, Crouton notifications, delegate registration forwarded to
 * PSCDelegate, and requests to show, close or reload a publication. setApplication prepares
 * PSCThreadUtil and other helpers once, and initialize, showNotification and the display requests
 * then use PSCThreadUtil to switch threads. Display state lives in PSCPublicationsManager's
 * current-publication fields: askForDisplayingPublication writes them, while the close and reload
 * requests, the getter and getDebugData read them.
 */
package com.ixvazo.pandasuitesdk.core;

import android.app.Activity;
import android.app.Application;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.misc.PSCDelegate;
import com.ixvazo.pandasuitesdk.core.projects.PSCProject;
import com.ixvazo.pandasuitesdk.core.projects.PSCProjectsManager;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationModel;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.socketio.PSCSocketIO;
import com.ixvazo.pandasuitesdk.core.ui.activity.PSCProjectFolderActivity;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCColorUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCImageLoaderUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.IPSCViewer;
import com.ixvazo.pandasuitesdk.external.PSCException;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Locale;

public class PSCViewerInternal {
    /**
     * Data Members
     */
    private static Boolean initialized = false;
    /**
     * Takes the value initialized has at class load, which is false, and later assignments to
     * initialized do not change it. DeviceInitTask sets it to true once the second initialization
     * stage has run.
     */
    static Boolean ready = initialized;
    /**
     * Created lazily by getInstance.
     */
    private static PSCViewerInternal instance = null;

    /**
     * Returns null when not in the viewer app, when nothing is displayed, when no model is found,
     * or when any exception is thrown while reading; otherwise it returns a map of six
     * string-keyed entries.
     */
    public static HashMap<String, Object> getDebugData() {
        HashMap<String, Object> debugData = null;
        try {
            if (PSCApplicationUtil.isPandaViewer()) {
                IPSCPublication publication = PSCPublicationsManager.getInstance().currentDisplayingPublication;
                if (publication != null) {
                    PSCPublicationModel pubModel = PSCPublicationsManager.getInstance().getModel(publication);
                    if (pubModel != null) {
                        // The world index stays 0 unless the project folder activity is a
                        // PSCProjectFolderActivity.
                        int index = 0;
                        if (PSCActivityUtil.getProjectFolderActivity() != null && PSCActivityUtil.getProjectFolderActivity() instanceof PSCProjectFolderActivity) {
                            index = ((PSCProjectFolderActivity) PSCActivityUtil.getProjectFolderActivity()).getCurrentWorldIndex();
                        }
                        debugData = new HashMap<>();
                        debugData.put("pubName", pubModel.getName());
                        debugData.put("pubID", pubModel.getId());
                        debugData.put("pID", pubModel.getProjectId());
                        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so
                        // index 3 is stored as the string "3".
                        debugData.put("pIndex", String.format(Locale.ENGLISH, "%d", index));
                        // cPID and cPTime are the download project id and date that
                        // askForDisplayingPublication wrote, stored alongside the model's own
                        // project id under pID.
                        debugData.put("cPID", PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectID);
                        debugData.put("cPTime", String.format(Locale.ENGLISH, "%d",PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectDate));
                    }
                }
            }
        } catch (Exception ignore) {
        }

        return debugData;
    }

    /**
     * Singleton
     */
    public static PSCViewerInternal getInstance() {
        if (instance == null) {
            instance = new PSCViewerInternal();
        }
        return instance;
    }

    /**
     * False until DeviceInitTask finishes the second initialization stage.
     */
    public static Boolean isReady() {
        return ready;
    }

    /**
     * Only the first call has effect: it stores the application as global context, then
     * initializes the thread, image loader, socket and asset helpers in that order.
     */
    public static void setApplication(Application application) {
        if (!initialized) {
            initialized = true;

            // Initialize static properties
            PSCActivityUtil.setGlobalContext(application);

            // Initialize Thread Util
            PSCThreadUtil.init(application);

            // Initialize Image Loader Util
            PSCImageLoaderUtil.init();

            // Initialize SocketIO
            PSCSocketIO.init();

            // Initialize Assets
            PSCAssetsUtil.init();
        }
    }


    /**
     * Initialization
     */
    public void initialize(AppCompatActivity activity, Runnable callback) {
        // Returns at once. InitializeTask runs on a background thread, then DeviceInitTask on the
        // UI thread, and the callback runs last, on the UI thread, after isReady() has become
        // true.
        PSCThreadUtil.runOnBackgroundThread(new InitializeTask(activity, callback));
    }


    /**
     * Notifications
     */
    public void clearNotifications() {
        // Cancels every queued or shown Crouton, whatever its activity.
        Crouton.cancelAllCroutons();
    }

    public void clearNotifications(Activity activity) {
        Crouton.clearCroutonsForActivity(activity);
    }

    /**
     * Passes no view group and no click callback, so the Crouton goes to the activity's default
     * place and a click only hides it.
     */
    public void showNotification(Activity activity, IPSCViewer.PSCNotificationType notificationType, String text, int duration) {
        showNotification(activity, notificationType, text, duration, null, null);
    }

    public void showNotification(Activity activity, IPSCViewer.PSCNotificationType notificationType, String text, int duration, ViewGroup viewGroup) {
        showNotification(activity, notificationType, text, duration, viewGroup, null);
    }

    /**
     * A null activity falls back to the project folder activity, then to the main activity; if
     * both are null, nothing is shown and no error is raised.
     */
    public void showNotification(Activity activity, IPSCViewer.PSCNotificationType notificationType, String text, int duration, ViewGroup viewGroup, final View.OnClickListener callback) {
        if (activity == null) {
            activity = PSCActivityUtil.getProjectFolderActivity();
            if (activity == null) {
                activity = PSCActivityUtil.getMainActivity();
            }
        }
        if (activity != null) {
            // The Crouton is built on the calling thread; only show is posted to the UI thread.
            final Crouton crouton = createCrouton(activity, notificationType, text, duration, viewGroup);
            // A click hides the notification first and then runs the optional callback, so
            // infinite-duration notifications can be dismissed by tapping.
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    crouton.hide();

                    if (callback != null) {
                        callback.onClick(v);
                    }
                }
            });
            PSCThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    crouton.show();
                }
            });
        }
    }

    private Crouton createCrouton(Activity activity, IPSCViewer.PSCNotificationType notificationType, String text, int duration, ViewGroup viewGroup) {

        // A zero or negative duration becomes infinite, so the notification stays until tapped or
        // cleared.
        if(duration <= 0) {
            duration = Configuration.DURATION_INFINITE;
        }

        Configuration mConfiguration = new Configuration.Builder().setDuration(duration).build();
        // All four styles share text size 16, the Lato font, 12dp padding and 60dp height, and
        // differ only in icon and background color; at density 2.0 the padding is 24px and the
        // height 120px.
        Style mStyle;
        if (notificationType == IPSCViewer.PSCNotificationType.Success) {
            mStyle = new Style.Builder().setImageResource(R.drawable.psc_icon_success40dp).setTextSize(16).setFontName("fonts/Lato-Regular.ttf").setPaddingInPixels(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics()))).setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics()))).setBackgroundColorValue(PSCColorUtil.getSuccess()).setConfiguration(mConfiguration).build();
        } else if (notificationType == IPSCViewer.PSCNotificationType.Warning) {
            mStyle = new Style.Builder().setImageResource(R.drawable.psc_icon_warning40dp).setTextSize(16).setFontName("fonts/Lato-Regular.ttf").setPaddingInPixels(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics()))).setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics()))).setBackgroundColorValue(PSCColorUtil.getWarning()).setConfiguration(mConfiguration).build();
        } else if (notificationType == IPSCViewer.PSCNotificationType.Error) {
            mStyle = new Style.Builder().setImageResource(R.drawable.psc_icon_error40dp).setTextSize(16).setFontName("fonts/Lato-Regular.ttf").setPaddingInPixels(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics()))).setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics()))).setBackgroundColorValue(PSCColorUtil.getError()).setConfiguration(mConfiguration).build();
        } else {
            // Any other type, including null, gets the info style.
            mStyle = new Style.Builder().setImageResource(R.drawable.psc_icon_info40dp).setTextSize(16).setFontName("fonts/Lato-Regular.ttf").setPaddingInPixels(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics()))).setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics()))).setBackgroundColorValue(PSCColorUtil.getNotify()).setConfiguration(mConfiguration).build();
        }
        // With a view group the Crouton is shown inside it; otherwise Crouton places it in the
        // activity.
        return viewGroup != null ? Crouton.makeText(activity, text, mStyle, viewGroup) : Crouton.makeText(activity, text, mStyle);
    }


    /**
     * Delegates
     */
    public void addChannelDelegate(IPSCViewer.PSCChannelDelegate delegate) {
        // Forwarded unchanged to the PSCDelegate singleton; publication delegates are the ones
        // callPublicationDelegates later notifies with display errors and reloads.
        PSCDelegate.getInstance().addChannelDelegate(delegate);
    }

    public void removeChannelDelegate(IPSCViewer.PSCChannelDelegate delegate) {
        PSCDelegate.getInstance().removeChannelDelegate(delegate);
    }

    public void addPublicationDelegate(IPSCViewer.PSCPublicationDelegate delegate) {
        PSCDelegate.getInstance().addPublicationDelegate(delegate);
    }

    public void removePublicationDelegate(IPSCViewer.PSCPublicationDelegate delegate) {
        PSCDelegate.getInstance().removePublicationDelegate(delegate);
    }


    /**
     * Publication Display Control
     */
    public void askForDisplayingPublication(final IPSCPublication publication) {
        // Runs on a background thread and returns nothing to the caller; the outcome surfaces only
        // through publication delegates or the project being shown.
        PSCThreadUtil.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                PSCPublicationModel model = PSCPublicationsManager.getInstance().getModel(publication);
                // A missing or invalid model reports DisplayError with NotAllowed; a valid model
                // whose project cannot be obtained reports DisplayError with Unknown.
                if (model != null && model.isValid()) {
                    String projectId = model.getDownloadProjectId();
                    long projectDate = model.getDownloadedLastUpdatedAtDate();
                    // The project is looked up by the downloaded project id together with its
                    // last-updated date, which ties the display to that downloaded version.
                    PSCProject project = PSCProjectsManager.getInstance().getProject(projectId, projectDate, true);
                    if (project == null) {
                        PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.DisplayError, publication, new PSCException(PSCException.PSCExceptionType.Unknown));
                    } else {
                        // The three current-publication fields are written before prepareShow, so
                        // the getter, getDebugData and the close and reload requests see this
                        // publication. On either failure path above, the previous values stay.
                        PSCPublicationsManager.getInstance().currentDisplayingPublication = publication;
                        PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectID = projectId;
                        PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectDate = projectDate;
                        project.prepareShow(publication, projectId, projectDate, false);
                    }
                } else {
                    PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.DisplayError, publication, new PSCException(PSCException.PSCExceptionType.NotAllowed));
                }
            }
        });
    }

    /**
     * Runs on the UI thread. Each link from the current publication to the project, its manager
     * and the folder activity is null-checked, and a missing link makes the call a silent no-op.
     */
    public void askForClosingCurrentPublication() {
        PSCThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IPSCPublication publication = PSCPublicationsManager.getInstance().currentDisplayingPublication;
                if (publication != null) {
                    PSCProject project = PSCProjectsManager.getInstance().getDisplayingProject();
                    if (project != null) {
                        IPSCManager manager = project.manager;
                        if (manager != null) {
                            PSCProjectFolderActivity activity = manager.getProjectFolderActivity();
                            if (activity != null) {
                                // Passing false closes without reloading, unlike
                                // askForReloadCurrentPublication, which passes true.
                                activity.close(false);
                            }
                        }
                    }
                }
            }
        });
    }

    public void askForReloadCurrentPublication() {
        PSCThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IPSCPublication publication = PSCPublicationsManager.getInstance().currentDisplayingPublication;
                if (publication != null) {
                    PSCProject project = PSCProjectsManager.getInstance().getDisplayingProject();
                    if (project != null) {
                        IPSCManager manager = project.manager;
                        if (manager != null) {
                            PSCProjectFolderActivity activity = manager.getProjectFolderActivity();
                            if (activity != null) {
                                // Delegates are told Reloading, with no exception, before the
                                // activity closes, and only when an activity was found to close.
                                PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Reloading, publication, null);
                                activity.close(true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the field that askForDisplayingPublication sets after a successful project lookup; it
     * may be null.
     */
    public IPSCPublication getCurrentDisplayingPublication() {
        return PSCPublicationsManager.getInstance().currentDisplayingPublication;
    }
}

package com.ixvazo.pandasuitesdk.external;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Public contract for the publication viewer; PSCViewer takes its behaviour from
 * PSCViewerInternal.
 */
public interface IPSCViewer {

    /**
     * Kind of pop-up that showNotification displays, passed in as its type argument.
     */
    enum PSCNotificationType {
        Warning,
        Success,
        Notify,
        Error
    }

    /**
     * Listener for channel synchronization events, added and removed through addChannelDelegate
     * and removeChannelDelegate.
     */
    interface PSCChannelDelegate {
        /**
         * Start, Finish and Error are the three points at which a channel synchronization is
         * reported.
         */
        void onChannelSynchronizationStart(IPSCChannel channel);
        void onChannelSynchronizationFinish(IPSCChannel channel);
        void onChannelSynchronizationError(IPSCChannel channel, PSCException exception);
    }

    /**
     * Listener for the whole publication lifecycle, added and removed through
     * addPublicationDelegate and removePublicationDelegate.
     */
    interface PSCPublicationDelegate {
        /**
         * Every method must be implemented; the interface gives no empty defaults, unlike the
         * callback classes.
         */
        void onPublicationUpdated(IPSCPublication publication);
        void onPublicationDownloadStart(IPSCPublication publication);
        void onPublicationDownloadProgress(IPSCPublication publication);
        void onPublicationDownloadError(IPSCPublication publication, PSCException exception);
        void onPublicationDownloadFinish(IPSCPublication publication);
        void onPublicationDisplayed(IPSCPublication publication);
        /**
         * Reloading and Reloaded bracket a reload of the publication being shown, as requested by
         * askForReloadCurrentPublication.
         */
        void onPublicationReloading(IPSCPublication publication);
        void onPublicationReloaded(IPSCPublication publication);
        void onPublicationDisplayError(IPSCPublication publication, PSCException exception);
        void onPublicationBackPressed(IPSCPublication publication);
        void onPublicationClosed(IPSCPublication publication);
    }

    /**
     * Inicializa el activity como visor del SPP y establece el callback. Necesario para las aplicaciones de lectores de publicaciones del SPP.
     * @param activity AppCompatActivity
     * @param callback Runnable
     * @hide
     */
    void initialize(AppCompatActivity activity, Runnable callback);

    //UI

    /**
     * Borra todas las notificaciones pop-up de información que se muestran en pantalla al usuario.
     * @hide
     */
    void clearNotifications();

    /**
     * Borra todas las notificaciones pop-up de información que se muestran en pantalla al usuario.
     * @param activity
     * @hide
     */
    void clearNotifications(Activity activity);

    /**
     * Muestra una notificación informativa al usuario con un icono de color personalizado y un texto.
     * @param activity
     * @param type
     * @param message
     * @param duration
     * @hide
     */
    void showNotification(Activity activity, PSCNotificationType type, String message, int duration);

    /**
     * Muestra una notificación informativa al usuario con un icono de color personalizado y un texto.
     * @param activity
     * @param type
     * @param message
     * @param duration
     * @param parentView
     * @hide
     */
    void showNotification(Activity activity, PSCNotificationType type, String message, int duration, ViewGroup parentView);

    /**
     * Muestra una notificación informativa al usuario con un icono de color personalizado y un texto.
     * @param activity
     * @param type
     * @param message
     * @param duration
     * @param parentView
     * @param buttonListener
     * @hide
     */
    void showNotification(Activity activity, PSCNotificationType type, String message, int duration, ViewGroup parentView, View.OnClickListener buttonListener);

    //CHANNELS

    /**
     * Añade un PSCChannelDelegate.
     * @param delegate
     * @hide
     */
    void addChannelDelegate(PSCChannelDelegate delegate);

    /**
     * Elimina un PSCChannelDelegate.
     * @param delegate
     * @hide
     */
    void removeChannelDelegate(PSCChannelDelegate delegate);

    //PUBLICATIONS

    /**
     * Añade un PSCPublicationDelegate.
     * @param delegate
     * @hide
     */
    void addPublicationDelegate(PSCPublicationDelegate delegate);

    /**
     * Elimina un PSCPublicationDelegate.
     * @param delegate
     * @hide
     */
    void removePublicationDelegate(PSCPublicationDelegate delegate);

    /**
     * Pide al visor para mostrar una publicación.
     * @param publication
     * @hide
     */
    void askForDisplayingPublication(IPSCPublication publication);

    /**
     * Pide al visor que vuelva a cargar la publicación actual.
     * @hide
     */
    void askForReloadCurrentPublication();

    /**
     * Pide al visor que cierre la publicación actual.
     * @hide
     */
    void askForClosingCurrentPublication();

    /**
     * @return Publicación actual que el visor está mostrando.
     * @hide
     */
    IPSCPublication getCurrentDisplayingPublication();
}

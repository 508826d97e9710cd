package com.ixvazo.pandasuitesdk.external;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Public contract for a publication; PSCPublication takes its behaviour from
 * PSCPublicationInternal.
 */
public interface IPSCPublication{

    /**
     * Download lifecycle stages, listed in the order a download moves through them, from None to
     * Finished.
     */
    enum PSCPublicationDownloadState{
        /**
         * None is the state before any download begins.
         */
        None,
        Preparing,
        Downloading,
        /**
         * Caching sits between Downloading and Finished, so a download that has reached 100% may
         * still be unfinished.
         */
        Caching,
        Finished
    }

    /**
     * @return Nombre para mostrar de la publicación.
     * @hide
     */
    String getName();

    /**
     * @return URI a la carpeta de cache local de la imagen de previsualización.
     * @hide
     */
    Uri getIconUri();

    /**
     * @return Drawable genérico que no necesita recurso local.
     * @hide
     */
    Drawable getPlaceHolder();

    /**
     * @return Tamaño de la publicación.
     * @hide
     */
    long getSize();
    
    /**
     * @return Fecha de la última actualización de la publicación válida.
     * @hide
     */
    long getUpdatedDate();

    /**
     * @return Orientación de la publicación.
     * @hide
     */
    int getOrientation();

    /**
     * @return Indica si la publicación ha sido compartida.
     * @hide
     */
    Boolean isShared();

    /**
     * @return Estado actual de la descarga de la publicación.
     * @hide
     */
    PSCPublicationDownloadState getDownloadState();

    /**
     * @return Porcentaje de progreso de la descarga actual de la publicación entre 0 y 1.
     * @hide
     */
    float getDownloadingProgress();

    /**
     * @return Indica si se esta descargando la publicación en descarga o preparando para descargar.
     * @hide
     */
    Boolean isDownloading();

    /**
     * @return Indica si se esta mostrando actualmente la publicación.
     * @hide
     */
    Boolean isDisplaying();

    /**
     * @return Indica si la publicación está descargada.
     * @hide
     */
    Boolean isDownloaded();

    /**
     * @return Indica si la publicación tiene disponible una actualización lista para mostrar.
     * @hide
     */
    Boolean isUpdateWaitingToDisplay();

    /**
     * @return Indica si la publicación tiene disponible una actualización lista para descargar.
     * @hide
     */
    Boolean isUpdateWaitingToDownload();

    /**
     * Elimina el archivo y los datos en cache locales de la publicación.
     * @hide
     */
    void cleanCache();

    /**
     * Comienza una descarga de los archivos de la publicación de forma asíncrona.
     * @hide
     */
    void download();

    /**
     * Comienza una descarga de la publicación con el callback específico.
     * @param background
     * @param callback
     * @hide
     */
    void download(PSCPublicationDownloadCallback callback, Boolean background);

    /**
     * Cancela una descarga en curso.
     * @hide
     */
    void cancelDownload();

    /**
     * @param publication
     * @return Indica si una publicación es la misma a otra a través de su unique id del servidor.
     * @hide
     */
    Boolean isEqual(IPSCPublication publication);

    /**
     * Clase para las llamadas de descarga de publicación asíncrona.
     */
    class PSCPublicationDownloadCallback {
        /**
         * @param publication
         * @hide
         */
        public void onComplete(IPSCPublication publication) {
        }

        /**
         * @param publication
         * @param exception
         * @hide
         */
        public void onError(IPSCPublication publication, PSCException exception) {
        }

        /**
         * @param publication
         * @hide
         */
        public void onProgress(IPSCPublication publication) {
        }
    }
}

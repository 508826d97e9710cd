package com.ixvazo.pandasuitesdk.external;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Public contract for a channel; the concrete PSCChannel gets its behaviour from
 * PSCChannelInternal.
 */
public interface IPSCChannel {

    /**
     * How a channel is classed; Unknown is the first constant, so ordinal 0.
     */
    enum PSCChannelType{
        /**
         * Unknown comes first, so any code relying on ordinal order sees it as 0.
         */
        Unknown,
        Single,
        Multiple
    }

    /**
     * @return Nombre único del canal.
     * @hide
     */
    String getUniqueID();

    /**
     * @return Nombre para mostrar del canal.
     * @hide
     */
    String getName();

    /**
     * @return Enlace al icono para mostrar del canal.
     * @hide
     */
    String getIconUrl();

    /**
     * @return Mapa de colores utilizado para mostrar el canal.
     * @hide
     */
    LinkedHashMap getColors();

    /**
     * @return Mapa con opciones adicionales al diseño del canal.
     * @hide
     */
    LinkedHashMap getStyles();

    /**
     * @return Lista de publicaciones del canal válidas.
     * @hide
     */
    ArrayList<IPSCPublication> getPublications();

    /**
     * @return Lista de publicaciones del canal en el momento de la última sincronización correcta del mismo.
     * @hide
     */
    ArrayList<IPSCPublication> getPublicationsCached();

    /**
     * @return Primera publicación del canal
     * @hide
     */
    IPSCPublication getFirstPublication();

    /**
     * @return Tipo del canal.
     * @hide
     */
    PSCChannelType getType();

    /**
     * @return Indica si el canal ha sido creado en esta sesión.
     * @hide
     */
    Boolean isNew();

    /**
     * @return Indica si el canal es default y distribuye los contenidos de la aplicación contenedora.
     * @hide
     */
    Boolean isDefault();

    /**
     * @return Indica si el canal está correctamente definido con todos sus datos y listo para funcionar correctamente
     * @hide
     */
    Boolean isValid();

    /**
     * Limpia la caché de las publicaciones haciendo que se vuelvan a obtener de nuevo a partir del canal
     * @hide
     */
    void cleanPublicationsCache();

    /**
     * Sincroniza las publicaciones del canal en background de forma asíncrona.
     * @hide
     */
    void synchronize();

    /**
     * Sincroniza las publicaciones del canal según el modo elegido.
     * @param callback
     * @param background
     * @hide
     */
    void synchronize(PSCChannelSynchronizeCallback callback, Boolean background);

    /**
     * @param channel
     * @return Indica si un canal es el mismo a otro a través de su unique id del servidor.
     * @hide
     */
    Boolean isEqual(IPSCChannel channel);

    /**
     * Elimina el canal del objeto de usuario que lo contiene.
     * @hide
     */
    void remove();

    /**
     * Clase para las llamadas de sincronización de canal asíncrona.
     */
    class PSCChannelSynchronizeCallback {
        /**
         * @hide
         */
        public void onComplete() {
        }

        /**
         * @hide
         */
        public void onError(PSCException exception) {
        }
    }
}

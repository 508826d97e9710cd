package com.ixvazo.pandasuitesdk.external;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Public contract for the signed-in user; PSCUser takes its behaviour from PSCUserInternal.
 */
public interface IPSCUser {

    /**
     * Account plan; only two values exist, so a switch over it needs just two cases.
     */
    enum PSCUserPlanType {
        Free,
        Pro
    }

    /**
     * @return Identificador único del usuario.
     * @hide
     */
    String getId();

    /**
     * @return Email único del usuario utilizado para autenticarse.
     * @hide
     */
    String getEmail();

    /**
     * @return Plan de la cuenta del usuario.
     * @hide
     */
    PSCUserPlanType getPlanType();

    /**
     * @return Lista de publicaciones válidas del usuario.
     * @hide
     */
    ArrayList<IPSCPublication> getPublications();

    /**
     * @return Lista de publicaciones del usuario en el momento de la última sincronización correcta del mismo.
     * @hide
     */
    ArrayList<IPSCPublication> getPublicationsCached();

    /**
     * Limpia la caché de las publicaciones haciendo que se vuelvan a obtener de nuevo a partir de los canales.
     * @hide
     */
    void cleanPublicationsCache();

    /**
     * Sincroniza las publicaciones del usuario en background de forma asíncrona.
     * @hide
     */
    void synchronize();

    /**
     * Sincroniza las publicaciones del usuario según el modo elegido.
     * @param callback
     * @param background
     * @hide
     */
    void synchronize(PSCUserSynchronizeCallback callback, Boolean background);

    /**
     * Refresca los datos del usuario, incluyendo el plan de su cuenta y la lista de canales donde contiene las publicaciones.
     * @param callback
     * @hide
     */
    void refreshUserData(PSCUserCallback callback);

    /**
     * Valida el código de compartir.
     * @param data
     * @return
     * @hide
     */
    Boolean isSharingValid(JSONObject data);

    /**
     * Confirma el código de compartir y asocia dentro de uno de los canales del usuario el nuevo contenido compartido.
     * @param data
     * @param callback
     * @hide
     */
    void confirmSharing(JSONObject data, PSCUserCallback callback);

    /**
     * Desautentica al usuario actual.
     * @hide
     */
    void signOut(PSCUserCallback callback);

    /**
     * Clase para las llamadas de sincronización de usuario asíncrona.
     */
    class PSCUserSynchronizeCallback {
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

    /**
     * Clase para las llamadas de usuario asíncronas.
     */
    class PSCUserCallback {
        /**
         * @hide
         */
        public void onComplete(IPSCUser user) {
        }

        /**
         * @hide
         */
        public void onError(PSCException exception) {
        }
    }
}

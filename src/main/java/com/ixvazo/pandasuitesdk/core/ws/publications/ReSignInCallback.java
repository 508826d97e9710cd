/*
 * Continues a user-publications run after a 401. On a successful sign-in it clears the
 * synchronizing flag and restarts the run with reSigned true. On failure it reports through the
 * wrapper callback, which also clears the flag.
 */
package com.ixvazo.pandasuitesdk.core.ws.publications;

import com.ixvazo.pandasuitesdk.external.IPSCUser;
import com.ixvazo.pandasuitesdk.external.PSCException;

class ReSignInCallback extends IPSCUser.PSCUserCallback {

    final PublicationsResponseHandler handler;

    ReSignInCallback(PublicationsResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onComplete(IPSCUser user) {
        // This must be cleared first, or the guard at the start of synchronizeUserPublications
        // would drop the restart.
        PSCPublicationsWebServices.synchronizing = false;

        PSCPublicationsWebServices.synchronizeUserPublications(user, handler.responseCallback.userCallback, handler.responseCallback.silent, true);
    }

    @Override
    public void onError(PSCException exception) {
        handler.responseCallback.synchronizeCallback.onError(exception);
    }

}

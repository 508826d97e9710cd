/*
 * Carries the context of one user-publications request to its response. It keeps the user, the
 * flag-clearing wrapper callback, the caller's own callback and the silent and reSigned options.
 * When the HTTP client reports completion, it hands everything to a PublicationsResponseHandler on
 * a new thread.
 */
package com.ixvazo.pandasuitesdk.core.ws.publications;

import com.ixvazo.pandasuitesdk.external.IPSCUser;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

final class PublicationsResponseCallback extends AsyncHttpClient.StringCallback {

    final IPSCUser user;
    final IPSCUser.PSCUserSynchronizeCallback synchronizeCallback;
    final Boolean reSigned;
    /**
     * The caller's original callback is kept apart from the wrapper so that a retry after
     * re-sign-in can pass it to a new synchronizeUserPublications call.
     */
    final IPSCUser.PSCUserSynchronizeCallback userCallback;
    final Boolean silent;

    PublicationsResponseCallback(IPSCUser user, IPSCUser.PSCUserSynchronizeCallback synchronizeCallback, Boolean reSigned, IPSCUser.PSCUserSynchronizeCallback userCallback, Boolean silent) {
        this.user = user;
        this.synchronizeCallback = synchronizeCallback;
        this.reSigned = reSigned;
        this.userCallback = userCallback;
        this.silent = silent;
    }

    @Override
    public void onCompleted(Exception exception, AsyncHttpResponse response, String body) {
        new Thread(new PublicationsResponseHandler(this, exception, response, body)).start();
    }

}

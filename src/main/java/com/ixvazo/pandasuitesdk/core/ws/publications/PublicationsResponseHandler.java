/*
 * Decides the outcome of one user-publications response, based on the exception and the HTTP
 * status. A 2xx or 3xx body is parsed and merged: publications that are downloading are not
 * overwritten, and those no longer listed are removed unless they are downloading or displaying.
 * The managers are then persisted and completion is reported. A 401 triggers one sign-in with the
 * stored credentials through ReSignInCallback. All other cases end in an error on the wrapper
 * callback.
 */
package com.ixvazo.pandasuitesdk.core.ws.publications;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationModel;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.ws.users.PSCUsersWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.github.underscore.U;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.ArrayList;

class PublicationsResponseHandler implements Runnable {

    final PublicationsResponseCallback responseCallback;
    final Exception exception;
    final AsyncHttpResponse response;
    final String body;

    PublicationsResponseHandler(PublicationsResponseCallback responseCallback, Exception exception, AsyncHttpResponse response, String body) {
        this.responseCallback = responseCallback;
        this.exception = exception;
        this.response = response;
        this.body = body;
    }

    @Override
    public void run() {
        // This stays 0 when the request failed, so a failed request skips both status branches and
        // lands in the final error branch.
        int responseCode = 0;

        if (exception == null) {
            responseCode = response.code();
        }

        // Any status from 200 to 399 counts as success, so a 304 reply is also parsed as a
        // publication list.
        if (exception == null && responseCode >= 200 && responseCode < 400) {
            ArrayList<PSCPublicationModel> models = PSCPublicationsWebServices.parsePublications(body);

            // A null list means the body was not JSON.
            if (models != null) {
                ArrayList<IPSCPublication> publicationsByUser = responseCallback.user.getPublications();
                ArrayList<IPSCPublication> publicationsToKeep = new ArrayList<>();
                PSCPublicationsManager publicationsManager = PSCPublicationsManager.getInstance();

                for (PSCPublicationModel model : models) {
                    IPSCPublication publication = publicationsManager.getPublication(model.getId());

                    if (publication == null) {
                        publicationsManager.addOrMergePublicationByModel(model);
                    }
                    else if (!publication.isDownloading()) {
                        publicationsManager.addOrMergePublicationByModel(model);
                    }

                    // The manager's instance is collected after the merge so that U.difference
                    // compares the same objects the user's list holds.
                    publication = publicationsManager.getPublication(model.getId());

                    if (publication != null) {
                        publicationsToKeep.add(publication);
                    }
                }

                if (publicationsByUser != null) {
                    // If the user held X, Y and Z and the response lists only X and Z, then Y is
                    // removed unless it is downloading or displaying.
                    ArrayList<IPSCPublication> publicationsToDelete = (ArrayList<IPSCPublication>)U.difference(publicationsByUser, publicationsToKeep);

                    for (IPSCPublication publicationToDelete : publicationsToDelete) {
                        if (!publicationToDelete.isDownloading() && !publicationToDelete.isDisplaying()) {
                            publicationsManager.removePublication(publicationToDelete);
                        }
                    }
                }

                publicationsManager.synchronize();

                responseCallback.synchronizeCallback.onComplete();
            }
            else {
                responseCallback.synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
            }
        }
        else if (exception == null && responseCode == 401) {
            // Sign in again once, then retry the synchronization
            if (!responseCallback.reSigned) {
                PSCPersistence persistence = PSCPersistence.getInstance();

                // The wrapper callback is not called here, so the synchronizing flag stays set
                // until ReSignInCallback either restarts the run or reports an error.
                PSCUsersWebServices.signIn(responseCallback.user.getEmail(), persistence.getUserPassword(), new ReSignInCallback(this));
            }
            else {
                // A 401 on the retried run is not retried again, which stops a loop of sign-ins.
                responseCallback.synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
            }
        }
        else {
            // This covers transport failures and other statuses such as 500. In the second case
            // the exception passed on is null.
            responseCallback.synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, exception));
        }
    }
}
